package mx.gob.renvarex.ieesspp.campus.ui.credential

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import mx.gob.renvarex.ieesspp.campus.data.AuthException
import mx.gob.renvarex.ieesspp.campus.data.Profile
import mx.gob.renvarex.ieesspp.campus.data.Repository
import mx.gob.renvarex.ieesspp.campus.data.userMessage
import mx.gob.renvarex.ieesspp.campus.ui.UiState
import mx.gob.renvarex.ieesspp.campus.ui.loadFrom

class CredentialViewModel(private val repo: Repository) : ViewModel() {

    // Perfil del usuario, se carga una vez al crear el ViewModel.
    private val _profile = MutableStateFlow(UiState<Profile>())
    val profile: StateFlow<UiState<Profile>> = _profile.asStateFlow()

    // Pase: solo si el gestor está configurado.
    private val _pass = MutableStateFlow<PassState>(
        if (repo.gestorEnabled) PassState.Loading else PassState.Disabled
    )
    val pass: StateFlow<PassState> = _pass.asStateFlow()

    init {
        viewModelScope.launch { loadFrom(_profile) { repo.profile() } }
    }

    /** Pide una credencial nueva al Gestor. Devuelve ms hasta la renovación. */
    suspend fun refreshPass(): Long {
        // Without the Gestor the pass stays Disabled, so this only sets the next poll delay.
        if (!repo.gestorEnabled) return 60_000L
        try {
            // 1) Pide al Gestor una credencial nueva.
            val cred = repo.accessCredential()
            // 2) Pase listo con su vencimiento.
            val expiresAtMs = System.currentTimeMillis() + cred.expiraEn * 1000L
            _pass.value = PassState.Ready(cred, expiresAtMs)
            // Renews 3 s before expiry, never sooner than 3 s from now. For example, expiraEn 30
            // gives 27,000 ms, while expiraEn 5 or less gives 3,000 ms.
            return (cred.expiraEn * 1000L - 3_000L).coerceAtLeast(3_000L) // margen de 3 s antes del vencimiento
        } catch (ce: CancellationException) {
            // Rethrown so that cancelling the caller is not shown as a failed pass.
            throw ce
        } catch (ae: AuthException) {
            // El Gestor rechazó la sesión: se evita que la credencial quede en “cargando” y se reintenta más tarde.
            _pass.value = PassState.Failed("El Gestor Académico no pudo validar tu sesión. Cierra sesión y vuelve a entrar.")
            // Waits longer than for other errors, since retrying a rejected session soon is
            // unlikely to succeed.
            return 15_000L
        } catch (e: Exception) {
            // Otra falla → muestra un mensaje para el usuario y reintenta pronto.
            _pass.value = PassState.Failed(e.userMessage())
            return 8_000L
        }
    }

    /** Reintento manual cuando el usuario toca "Reintentar" sobre la tarjeta de error. */
    fun retry() {
        // Only resets the state and does not request a credential itself.
        _pass.value = PassState.Loading
    }

    fun logout() {
        viewModelScope.launch { repo.logout() }
    }
}

/*
 * Runs the login screen's flow and exposes it as a read-only StateFlow of LoginState. A login call
 * moves the state to loading, then back to the default state on success, or to an error message
 * built by userMessage on failure.
 */
package mx.gob.renvarex.ieesspp.campus.ui.login

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import mx.gob.renvarex.ieesspp.campus.data.Repository
import mx.gob.renvarex.ieesspp.campus.data.userMessage

class LoginViewModel(private val repo: Repository) : ViewModel() {
    private val _state = MutableStateFlow(LoginState())
    val state: StateFlow<LoginState> = _state.asStateFlow()

    fun login(user: String, pass: String) {
        // Input is checked before the busy check. A blank user name or an empty password only sets
        // an error.
        if (user.isBlank() || pass.isEmpty()) {
            _state.value = LoginState(error = "Escribe tu usuario y contraseña.")
            return
        }
        // This keeps a second tap from starting a parallel repository login.
        if (_state.value.loading) return
        _state.value = LoginState(loading = true)
        viewModelScope.launch {
            try {
                repo.login(user, pass)
                _state.value = LoginState()
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that it is never shown as a login error.
                throw e
            } catch (e: Exception) {
                _state.update { it.copy(loading = false, error = e.userMessage()) }
            }
        }
    }
}

package mx.gob.renvarex.ieesspp.campus.ui

import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import mx.gob.renvarex.ieesspp.campus.data.Loaded
import mx.gob.renvarex.ieesspp.campus.data.userMessage

/**
 * Llena [state] con el resultado de [load]. Si falla, conserva los datos que ya se mostraban y
 * agrega el mensaje de error; una cancelación se deja pasar.
 */
suspend fun <T> loadFrom(state: MutableStateFlow<UiState<T>>, load: suspend () -> Loaded<T>) {
    state.update { it.copy(loading = true, error = null) }
    try {
        val r = load()
        state.value = UiState(loading = false, data = r.data, fromCache = r.fromCache)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        state.update { it.copy(loading = false, error = e.userMessage()) }
    }
}

/*
 * Loads one conversation's messages into a StateFlow of UiState through loadFrom, and sends new
 * ones through the repository. The busy flag and the last send error live in their own flows, so a
 * failed send leaves the loaded messages as they were.
 */
package mx.gob.renvarex.ieesspp.campus.ui.messages

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import mx.gob.renvarex.ieesspp.campus.data.ConversationMessages
import mx.gob.renvarex.ieesspp.campus.data.Repository
import mx.gob.renvarex.ieesspp.campus.data.userMessage
import mx.gob.renvarex.ieesspp.campus.ui.UiState
import mx.gob.renvarex.ieesspp.campus.ui.loadFrom

/** Carga los mensajes de una conversación y permite enviar. */
class ChatViewModel(private val repo: Repository, private val convId: Long) : ViewModel() {
    private val _state = MutableStateFlow(UiState<ConversationMessages>())
    val state: StateFlow<UiState<ConversationMessages>> = _state.asStateFlow()

    private val _sending = MutableStateFlow(false)
    val sending: StateFlow<Boolean> = _sending.asStateFlow()

    private val _sendError = MutableStateFlow<String?>(null)
    val sendError: StateFlow<String?> = _sendError.asStateFlow()

    /**
     * Loading starts on construction, so observers get data without calling refresh.
     */
    init { refresh() }

    fun refresh() {
        viewModelScope.launch { loadFrom(_state) { repo.messages(convId) } }
    }

    fun send(text: String, onSent: () -> Unit) {
        val t = text.trim()
        // Text that is empty after trimming, such as "  ", is ignored. A send that is already
        // running blocks another one.
        if (t.isEmpty() || _sending.value) return
        _sending.value = true
        _sendError.value = null
        viewModelScope.launch {
            try {
                repo.send(convId, t)
                onSent()
                // refresh launches its own coroutine, so the sending flag clears without waiting
                // for the reload.
                refresh()
            } catch (e: CancellationException) {
                // Rethrown so that cancellation does not become a send error.
                throw e
            } catch (e: Exception) {
                _sendError.value = e.userMessage()
            } finally {
                // The flag is cleared on success, on failure and on cancellation.
                _sending.value = false
            }
        }
    }
}

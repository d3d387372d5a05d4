/*
 * Keeps the student's conversation list as a read-only state flow and fills it by passing the
 * repository's conversations call to loadFrom, once at construction and again on each refresh.
 */
package mx.gob.renvarex.ieesspp.campus.ui.messages

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import mx.gob.renvarex.ieesspp.campus.data.Conversations
import mx.gob.renvarex.ieesspp.campus.data.Repository
import mx.gob.renvarex.ieesspp.campus.ui.UiState
import mx.gob.renvarex.ieesspp.campus.ui.loadFrom

/** Carga la lista de conversaciones del alumno desde el repositorio. */
class ConversationsViewModel(private val repo: Repository) : ViewModel() {
    private val _state = MutableStateFlow(UiState<Conversations>())
    val state: StateFlow<UiState<Conversations>> = _state.asStateFlow()

    /**
     * Loading starts on creation, so observers need not call refresh first.
     */
    init { refresh() }

    fun refresh() {
        // Each call launches its own coroutine in the ViewModel's scope, and earlier loads are not
        // cancelled.
        viewModelScope.launch {
            loadFrom(_state) { repo.conversations() }
        }
    }
}

/*
 * Loads calendar events from the repository into a state flow that screens read but cannot write.
 * A load starts on construction and again on each refresh call, in viewModelScope.
 */
package mx.gob.renvarex.ieesspp.campus.ui.tasks

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

import mx.gob.renvarex.ieesspp.campus.data.CalEvents
import mx.gob.renvarex.ieesspp.campus.data.Repository
import mx.gob.renvarex.ieesspp.campus.ui.UiState
import mx.gob.renvarex.ieesspp.campus.ui.loadFrom

class TasksViewModel(private val repo: Repository) : ViewModel() {
    private val _state = MutableStateFlow(UiState<CalEvents>())
    val state: StateFlow<UiState<CalEvents>> = _state.asStateFlow()

    /**
     * This runs after _state is initialized, because init blocks follow declaration order; placed
     * above it, refresh would reach a null flow.
     */
    init {
        refresh()
    }

    fun refresh() {
        viewModelScope.launch { loadFrom(_state) { repo.events() } }
    }
}

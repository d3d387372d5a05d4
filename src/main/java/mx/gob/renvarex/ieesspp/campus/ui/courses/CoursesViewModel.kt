/*
 * Keeps the course list in a StateFlow and loads it from the repository when created; refresh
 * reloads through loadFrom.
 */
package mx.gob.renvarex.ieesspp.campus.ui.courses

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

import mx.gob.renvarex.ieesspp.campus.data.CourseItem
import mx.gob.renvarex.ieesspp.campus.data.Repository
import mx.gob.renvarex.ieesspp.campus.ui.UiState
import mx.gob.renvarex.ieesspp.campus.ui.loadFrom

class CoursesViewModel(
    private val repo: Repository,
) : ViewModel() {

    /**
     * Begins at the default UiState, loading with no data, until the first load writes to it.
     */
    private val _state = MutableStateFlow(UiState<List<CourseItem>>())

    val state: StateFlow<UiState<List<CourseItem>>> = _state.asStateFlow()

    init {
        refresh()
    }

    fun refresh() {
        viewModelScope.launch { loadFrom(_state) { repo.courses() } }
    }
}

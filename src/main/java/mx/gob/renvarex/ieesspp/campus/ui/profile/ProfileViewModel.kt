/*
 * Exposes the user's profile to the screen as a read-only state flow that is filled from the
 * repository, and passes logout on to the repository.
 */
package mx.gob.renvarex.ieesspp.campus.ui.profile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import mx.gob.renvarex.ieesspp.campus.data.Profile
import mx.gob.renvarex.ieesspp.campus.data.Repository
import mx.gob.renvarex.ieesspp.campus.ui.UiState
import mx.gob.renvarex.ieesspp.campus.ui.loadFrom

class ProfileViewModel(private val repo: Repository) : ViewModel() {

    private val _state = MutableStateFlow(UiState<Profile>())
    val state: StateFlow<UiState<Profile>> = _state.asStateFlow()

    /**
     * Loading starts as soon as the model is created, so the screen needs no first call to
     * refresh.
     */
    init { refresh() }

    fun refresh() {
        viewModelScope.launch { loadFrom(_state) { repo.profile() } }
    }

    fun logout() {
        // The call runs in viewModelScope, so it is cancelled if the model is cleared before it
        // finishes.
        viewModelScope.launch { repo.logout() }
    }
}

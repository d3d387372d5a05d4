/*
 * Holds one state flow per portal section and fills each one from the repository. Each private
 * mutable flow is written only through loadFrom, while the screen observes the read-only flow
 * declared beside it. Collectors start from a default-constructed UiState until a load writes to
 * it.
 */
package mx.gob.renvarex.ieesspp.campus.ui.portal

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import mx.gob.renvarex.ieesspp.campus.data.CalEvents
import mx.gob.renvarex.ieesspp.campus.data.Conversations
import mx.gob.renvarex.ieesspp.campus.data.Discussions
import mx.gob.renvarex.ieesspp.campus.data.Profile
import mx.gob.renvarex.ieesspp.campus.data.Repository
import mx.gob.renvarex.ieesspp.campus.ui.UiState
import mx.gob.renvarex.ieesspp.campus.ui.loadFrom

/**
 * ViewModel del portal: carga en paralelo y de forma independiente las
 * secciones del portal (cada una expone su propio [UiState]).
 */
class PortalViewModel(private val repo: Repository) : ViewModel() {

    /**
     * Keeping the mutable flow private means only this ViewModel writes the news state;
     * asStateFlow gives observers a read-only view of the same value.
     */
    private val _news = MutableStateFlow(UiState<Discussions>())
    val news: StateFlow<UiState<Discussions>> = _news.asStateFlow()

    private val _events = MutableStateFlow(UiState<CalEvents>())
    val events: StateFlow<UiState<CalEvents>> = _events.asStateFlow()

    private val _profile = MutableStateFlow(UiState<Profile>())
    val profile: StateFlow<UiState<Profile>> = _profile.asStateFlow()

    private val _convs = MutableStateFlow(UiState<Conversations>())
    val convs: StateFlow<UiState<Conversations>> = _convs.asStateFlow()

    /** Recarga todas las secciones del portal en paralelo. */
    fun refresh() {
        // Each section gets its own coroutine, so a slow call does not delay the other three. All
        // four are cancelled when viewModelScope is cleared.
        viewModelScope.launch { loadFrom(_news) { repo.news() } }
        viewModelScope.launch { loadFrom(_events) { repo.events() } }
        viewModelScope.launch { loadFrom(_profile) { repo.profile() } }
        viewModelScope.launch { loadFrom(_convs) { repo.conversations() } }
    }

    /**
     * This block comes after the flow properties because Kotlin runs initializers in declaration
     * order; calling refresh earlier would touch flows that are not yet created.
     */
    init {
        refresh()
    }
}

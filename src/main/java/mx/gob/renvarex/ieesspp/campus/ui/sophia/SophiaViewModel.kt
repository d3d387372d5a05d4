/*
 * Holds the state of the SophIA assistant chat screen in one StateFlow of SophiaUi and updates it
 * from repository calls launched in viewModelScope. Construction loads the context, which carries
 * the user's name, tickets and unread count, and seeds the chat with a greeting. send posts a
 * question, then polls until an answer arrives or the attempts run out. createTicket files a
 * ticket and then reloads the ticket list, and markSeen reports each new ticket once and lowers
 * the unread count. Every call rethrows cancellation, shows no message for AuthException and turns
 * other failures into a user-facing message.
 */
package mx.gob.renvarex.ieesspp.campus.ui.sophia

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import mx.gob.renvarex.ieesspp.campus.data.AuthException
import mx.gob.renvarex.ieesspp.campus.data.Repository
import mx.gob.renvarex.ieesspp.campus.data.SophiaContext
import mx.gob.renvarex.ieesspp.campus.data.SophiaTicket
import mx.gob.renvarex.ieesspp.campus.data.SophiaTurn
import mx.gob.renvarex.ieesspp.campus.data.userMessage

class SophiaViewModel(private val repo: Repository) : ViewModel() {
    private val _ui = MutableStateFlow(SophiaUi())
    val ui: StateFlow<SophiaUi> = _ui.asStateFlow()
    /**
     * Ids already passed to markSeen during this ViewModel's life; it stops repeat server calls
     * and a double decrement of sinLeer.
     */
    private val seen = HashSet<Long>()

    init { loadContext() }

    fun loadContext() {
        // Set synchronously so the loading state shows before the coroutine runs.
        _ui.update { it.copy(loading = true, error = null) }
        viewModelScope.launch {
            try {
                val c = repo.sophiaContext()
                _ui.update {
                    it.copy(
                        loading = false, ctx = c, error = null,
                        turns = it.turns.ifEmpty {
                            // For nombre "Ana" this gives " Ana" and "Hola Ana, soy…"; a blank
                            // name gives "" and "Hola, soy…".
                            val n = c.nombre.takeIf { x -> x.isNotBlank() }?.let { " $it" } ?: ""
                            listOf(
                                SophiaTurn(
                                    false,
                                    "Hola$n, soy SophIA, la asistente del Campus Virtual del " +
                                        "IEESSPP. Cuéntame qué necesitas o elige una opción.",
                                )
                            )
                        },
                        tickets = c.tickets, sinLeer = c.sinLeer,
                    )
                }
            } catch (e: CancellationException) {
                // Rethrown so that coroutine cancellation stops the job instead of being shown as
                // an error.
                throw e
            } catch (e: AuthException) {
                // An auth failure only clears loading and sets no error message.
                _ui.update { it.copy(loading = false) }
            } catch (e: Exception) {
                _ui.update { it.copy(loading = false, error = e.userMessage()) }
            }
        }
    }

    fun refreshTickets() {
        viewModelScope.launch {
            try {
                val r = repo.sophiaTickets()
                _ui.update { it.copy(tickets = r.tickets, sinLeer = r.sinLeer) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _ui.update {
                    // The banner is null for AuthException, so the banner is cleared without a
                    // message.
                    it.copy(banner = e.takeIf { x -> x !is AuthException }?.userMessage())
                }
            }
        }
    }

    fun send(text: String) {
        // Input is trimmed and capped at 400 characters; whitespace-only text is ignored.
        val q = text.trim().take(400)
        // A second send while one is in flight is dropped.
        if (q.isEmpty() || _ui.value.sending) return
        // Captured before the user's turn is appended, so the history sent with the question does
        // not include the question itself.
        val prev = _ui.value.turns
        _ui.update { it.copy(turns = it.turns + SophiaTurn(true, q), chips = emptyList(), sending = true, banner = null, toastCreated = null) }
        viewModelScope.launch {
            try {
                var r = repo.sophiaChat(q, prev)
                val id = r.id
                // Hasta 30 sondeos cada 2 s.
                var tries = 0
                // Polling stops once an answer exists, the server no longer marks it pending, no
                // id was returned, or after 30 polls (about 60 seconds).
                while (r.respuesta == null && r.pendiente && id != null && tries < 30) {
                    delay(2_000)
                    r = repo.sophiaPoll(id)
                    tries++
                }
                val resp = r.respuesta
                // No answer after polling shows a timeout banner and offers only the ticket chip.
                if (resp == null) {
                    _ui.update {
                        it.copy(
                            sending = false,
                            banner = "SophIA está tardando más de lo normal." +
                                " Inténtalo de nuevo en un momento o levanta un ticket.",
                            chips = listOf(TICKET_CHIP),
                        )
                    }
                    return@launch
                }
                // The ticket chip is the fallback only when the server sends no chips but suggests
                // a ticket.
                val chips = if (r.chips.isEmpty() && r.sugerirTicket) listOf(TICKET_CHIP) else r.chips
                // The "**" markers are removed so the bubble does not show bold markup as literal
                // text.
                _ui.update {
                    it.copy(
                        sending = false, chips = chips,
                        turns = it.turns + SophiaTurn(false, resp.replace("**", "")),
                    )
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _ui.update {
                    it.copy(
                        sending = false, chips = listOf(TICKET_CHIP),
                        banner = e.takeIf { x -> x !is AuthException }?.userMessage(),
                    )
                }
            }
        }
    }

    /**
     * A blank category opens the form as "OTRO"; any earlier creation toast is cleared.
     */
    fun openForm(cat: String) = _ui.update { it.copy(showForm = cat.ifBlank { "OTRO" }, formError = null, toastCreated = null) }

    fun closeForm() = _ui.update { it.copy(showForm = null, formError = null) }

    fun dismissCreated() = _ui.update { it.copy(toastCreated = null) }

    fun createTicket(
        cat: String, titulo: String, desc: String, courseId: Long?, includeConv: Boolean, onDone: () -> Unit,
    ) {
        // Guards against double submission while a ticket is being created.
        if (_ui.value.creating) return
        _ui.update { it.copy(creating = true, formError = null) }
        // The conversation is snapshotted when the form is submitted, so turns added later are not
        // attached.
        val turns = _ui.value.turns
        viewModelScope.launch {
            try {
                val t = repo.sophiaCreateTicket(
                    cat, titulo.trim(), desc.trim(), courseId, includeConv, turns,
                )
                // With no ticket in the response, the folio is empty in the toast text.
                val folio = t.ticket?.folio ?: ""
                _ui.update {
                    it.copy(
                        creating = false, showForm = null,
                        toastCreated = if (t.duplicado)
                            "Ya tenías un ticket similar abierto ($folio). Coordinación le dará seguimiento."
                        else "Ticket $folio registrado. Aquí verás la respuesta de Coordinación.",
                    )
                }
                // The list reload runs in its own coroutine; onDone is called only on success.
                refreshTickets()
                onDone()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _ui.update {
                    it.copy(creating = false, formError = e.takeIf { x -> x !is AuthException }?.userMessage())
                }
            }
        }
    }

    /** Marca como leído (una vez por id) y descuenta sinLeer. */
    fun markSeen(t: SophiaTicket) {
        // Only tickets flagged nuevo are reported, and the id is recorded before the call, so a
        // failed call is not retried for that id.
        if (!t.nuevo || !seen.add(t.id)) return
        viewModelScope.launch {
            try {
                repo.sophiaMarkSeen(t.id)
                // Clamped so the unread count never goes below 0.
                _ui.update { it.copy(sinLeer = (it.sinLeer - 1).coerceAtLeast(0)) }
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) { /* best-effort */ }
        }
    }
}

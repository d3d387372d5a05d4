package mx.gob.renvarex.ieesspp.campus.ui.sophia

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import mx.gob.renvarex.ieesspp.campus.data.SophiaTicket

/** Contenido de cada ítem de la lista de tickets. */
class TicketItemContent(private val items: List<SophiaTicket>, private val model: SophiaViewModel) {
    @Composable
    operator fun LazyItemScope.invoke(i: Int) {
        // The effect is keyed on id and nuevo, so markSeen runs again whenever either one changes
        // for this item.
        val t = items[i]
        // Si ya tiene respuesta, marcarla como vista.
        LaunchedEffect(t.id, t.nuevo) { if (t.respuesta.isNotBlank()) model.markSeen(t) }
        TicketCard(t)
    }
}

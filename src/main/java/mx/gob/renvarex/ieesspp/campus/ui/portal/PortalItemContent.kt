/*
 * Renders one discussion as a tappable card inside a lazy list item, with a shared state holding
 * the id of the one expanded discussion. Tapping a card stores its id in that state, or clears it
 * if it was already open, so opening one card collapses whichever was open before. Every card
 * reading the state recomposes when it changes.
 */
package mx.gob.renvarex.ieesspp.campus.ui.portal

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import mx.gob.renvarex.ieesspp.campus.data.Discussion
import mx.gob.renvarex.ieesspp.campus.ui.formatDate
import mx.gob.renvarex.ieesspp.campus.ui.htmlToText

// Tarjeta de una discusión; al tocarla se expande o contrae el mensaje.
internal class PortalItemContent(
    private val items: List<Discussion>,
    private val expanded: MutableState<Long?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the list access throws.
        val d = items[index]
        val exp = expanded.value == d.id
        Card(
            onClick = { expanded.value = if (exp) null else d.id },
            shape = RoundedCornerShape(20.dp),
            colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.surface,
            ),
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
        ) {
            Column(modifier = Modifier.padding(16.dp)) {
                Text(
                    text = formatDate(d.timemodified).uppercase(),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.secondary,
                )
                // A subject that is empty or only spaces, such as "  ", falls back to the
                // discussion name.
                Text(
                    text = d.subject.takeIf { it.isNotBlank() } ?: d.name,
                    style = MaterialTheme.typography.titleMedium,
                    modifier = Modifier.padding(top = 4.dp),
                )
                // Collapsed cards cut the converted message to three lines with an ellipsis, while
                // the expanded card has no line limit.
                Text(
                    text = htmlToText(d.message),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = if (exp) Int.MAX_VALUE else 3,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.padding(top = 6.dp),
                )
            }
        }
    }
}

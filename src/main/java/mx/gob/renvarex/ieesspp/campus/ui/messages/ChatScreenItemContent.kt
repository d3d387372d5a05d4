/*
 * Draws one chat message as a bubble in a lazy list. The instance holds the message list and the
 * current user's id. Each call takes the message at the given index and checks whether that user
 * sent it, which sets both its alignment and its colors.
 */
package mx.gob.renvarex.ieesspp.campus.ui.messages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import mx.gob.renvarex.ieesspp.campus.data.Msg
import mx.gob.renvarex.ieesspp.campus.ui.formatTime
import mx.gob.renvarex.ieesspp.campus.ui.htmlToText

internal class ChatScreenItemContent(
    private val items: List<Msg>,
    private val me: Long,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be in 0 until items.size, or the list lookup throws
        // IndexOutOfBoundsException.
        val msg = items[index]
        // A message is the user's own only when its sender id equals me. With me = 42, a message
        // from 42 goes to the end and one from 7 stays at the start.
        val mine = msg.useridfrom == me
        Row(Modifier.fillMaxWidth(),
            horizontalArrangement = if (mine) Arrangement.End else Arrangement.Start,
            verticalAlignment = Alignment.Top) {
            // The 300dp cap makes long text wrap instead of filling the row. Clip comes before
            // background so the fill follows the rounded corners.
            Column(
                Modifier.widthIn(max = 300.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .background(if (mine) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surfaceVariant)
                    .padding(horizontal = 14.dp, vertical = 10.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start) {
                Text(htmlToText(msg.text),
                    color = if (mine) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.bodyLarge)
                Text(formatTime(msg.timecreated),
                    modifier = Modifier.fillMaxWidth().padding(top = 2.dp),
                    color = (if (mine) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurfaceVariant).copy(alpha = 0.75f),
                    style = MaterialTheme.typography.bodySmall, textAlign = TextAlign.End)
            }
        }
    }

}

/*
 * Renders one conversation row of a lazy list as a bordered, clickable card. It looks up the
 * conversation by index, finds its newest message and an avatar, and passes these with `me` and
 * `token` to ConversationCardContent; a click hands the conversation to onOpen.
 */
package mx.gob.renvarex.ieesspp.campus.ui.messages

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import mx.gob.renvarex.ieesspp.campus.data.Conversation

@Composable
fun LazyItemScope.ConversationItem(
    index: Int,
    items: List<Conversation>,
    onOpen: (Conversation) -> Unit,
    me: Long,
    token: String
) {
    // Index must be within items, or this throws.
    val conv    = items[index]
    // Null when the conversation has no messages.
    val lastMsg = conv.messages.maxByOrNull { it.timecreated }

    // Preferir el avatar del grupo; si es nulo, usar el del primer miembro que no sea yo
    val receiverAvatar = conv.imageurl
        ?: conv.members.firstOrNull { it.id != me }?.profileimageurl

    Card(
        onClick = { onOpen(conv) },
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline)
    ) {
        ConversationCardContent(
            receiverAvatar = receiverAvatar,
            conv = conv,
            me = me,
            token = token,
            lastMsg = lastMsg
        )
    }
}

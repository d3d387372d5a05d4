package mx.gob.renvarex.ieesspp.campus.ui.messages

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Badge
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import mx.gob.renvarex.ieesspp.campus.AppContainer
import mx.gob.renvarex.ieesspp.campus.data.Conversation
import mx.gob.renvarex.ieesspp.campus.data.Msg
import mx.gob.renvarex.ieesspp.campus.ui.Notice
import mx.gob.renvarex.ieesspp.campus.ui.ProfileAvatar
import mx.gob.renvarex.ieesspp.campus.ui.Screen
import mx.gob.renvarex.ieesspp.campus.ui.formatTime
import mx.gob.renvarex.ieesspp.campus.ui.htmlToText
import mx.gob.renvarex.ieesspp.campus.ui.withToken
import mx.gob.renvarex.ieesspp.campus.ui.messages.ComposableSingletonsMessagesScreen as Singletons

/** Nombre de la conversación o, si no tiene, el del otro miembro. */
private fun Conversation.title(me: Long): String =
    name?.takeIf { it.isNotBlank() } ?: members.firstOrNull { it.id != me }?.fullname.orEmpty()

/** Conversaciones del alumno; al abrir una, sus mensajes y el envío. */
@Composable
fun MessagesScreen(c: AppContainer) {
    val vm = viewModel<ConversationsViewModel>(factory = object : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = ConversationsViewModel(c.repository) as T
    })
    val state by vm.state.collectAsStateWithLifecycle()
    var openId by rememberSaveable { mutableStateOf<Long?>(null) }
    val me = c.session.userId()
    val token = c.session.token().orEmpty()
    val convs = state.data?.conversations.orEmpty()

    val id = openId
    if (id != null) {
        val close = { openId = null; vm.refresh() }
        BackHandler(onBack = close)
        ChatPane(c, id, convs.firstOrNull { it.id == id }?.title(me).orEmpty(), me, close)
        return
    }
    Screen(state, vm::refresh) {
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 20.dp, end = 20.dp, top = 12.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item(content = Singletons.header)
            if (state.fromCache) item(content = Singletons.offlineNotice)
            if (convs.isEmpty()) item(content = Singletons.noConversations)
            items(convs.size, key = { convs[it].id }) { i ->
                ConversationItem(i, convs, { conv -> openId = conv.id }, me, token)
            }
        }
    }
}

/** Contenido de la tarjeta de una conversación: avatar, nombre, último mensaje y no leídos. */
@Composable
fun ConversationCardContent(receiverAvatar: String?, conv: Conversation, me: Long, token: String, lastMsg: Msg?) {
    val title = conv.title(me)
    Row(Modifier.fillMaxWidth().padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
        ProfileAvatar(receiverAvatar?.withToken(token), title, 48.dp)
        Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
            Text(title, style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            lastMsg?.let {
                Text(
                    htmlToText(it.text),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        Column(horizontalAlignment = Alignment.End) {
            lastMsg?.let { Text(formatTime(it.timecreated), style = MaterialTheme.typography.bodySmall) }
            val unread = conv.unreadcount ?: 0
            if (unread > 0) Badge(Modifier.padding(top = 4.dp)) { Text("$unread") }
        }
    }
}

/** Mensajes de una conversación, el más reciente abajo, y el campo para enviar. */
@Composable
private fun ChatPane(c: AppContainer, convId: Long, title: String, me: Long, onBack: () -> Unit) {
    val vm = viewModel<ChatViewModel>(key = "chat-$convId", factory = object : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = ChatViewModel(c.repository, convId) as T
    })
    val state by vm.state.collectAsStateWithLifecycle()
    val sending by vm.sending.collectAsStateWithLifecycle()
    val sendError by vm.sendError.collectAsStateWithLifecycle()
    var text by rememberSaveable(convId) { mutableStateOf("") }
    // Newest first in a reversed list: the newest message sits at the bottom.
    val msgs = state.data?.messages.orEmpty().sortedByDescending { it.timecreated }

    Column(Modifier.fillMaxSize()) {
        Row(Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack, content = Singletons.backIcon)
            Text(title, style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            if (state.fromCache) Notice("Mostrando la última información sincronizada (sin conexión).")
            state.error?.let { Notice(it, isError = true) }
            sendError?.let { Notice(it, isError = true) }
        }
        Box(Modifier.weight(1f)) {
            LazyColumn(
                Modifier.fillMaxSize(),
                reverseLayout = true,
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                val content = ChatScreenItemContent(msgs, me)
                items(
                    msgs.size,
                    key = ChatScreenItemsKeyFn({ it.id }, msgs),
                    contentType = ChatScreenItemsContentTypeFn(ChatScreenItemsDefaultContentType, msgs),
                ) { i -> content(this, i) }
            }
        }
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = text,
                onValueChange = { text = it },
                placeholder = Singletons.messagePlaceholder,
                modifier = Modifier.weight(1f),
            )
            IconButton(
                onClick = { vm.send(text) { text = "" } },
                enabled = !sending,
                content = Singletons.sendIcon,
            )
        }
    }
}

/*
 * Binds one conversation to onOpen, giving a no-argument action that opens it.
 */
package mx.gob.renvarex.ieesspp.campus.ui.messages

import mx.gob.renvarex.ieesspp.campus.data.Conversation

internal class ConversationListOpenAction(
    private val onOpen: (Conversation) -> Unit,
    private val conv: Conversation,
) : () -> Unit {
    override fun invoke() { onOpen(conv) }
}

/*
 * Turns a per-message content-type function into the index-based form, applying it to
 * items[index].
 */
package mx.gob.renvarex.ieesspp.campus.ui.messages

import mx.gob.renvarex.ieesspp.campus.data.Msg

internal class ChatScreenItemsContentTypeFn(
    private val contentType: (Msg) -> Any?,
    private val items: List<Msg>,
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}

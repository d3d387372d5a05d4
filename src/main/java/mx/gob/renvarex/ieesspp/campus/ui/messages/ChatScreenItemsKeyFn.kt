/*
 * Turns a per-message key function into an index-based one over items[index].
 */
package mx.gob.renvarex.ieesspp.campus.ui.messages

import mx.gob.renvarex.ieesspp.campus.data.Msg

internal class ChatScreenItemsKeyFn(
    private val key: (Msg) -> Any,
    private val items: List<Msg>,
) : (Int) -> Any {
    override operator fun invoke(index: Int): Any = key(items[index])
}

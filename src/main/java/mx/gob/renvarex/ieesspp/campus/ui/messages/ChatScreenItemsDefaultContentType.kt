package mx.gob.renvarex.ieesspp.campus.ui.messages

/**
 * Returns null for every item, so all messages share one content type.
 */
internal object ChatScreenItemsDefaultContentType : (Any?) -> Any? {
    override operator fun invoke(item: Any?): Any? = null
}

package mx.gob.renvarex.ieesspp.campus.ui.messages

/**
 * Returns null for every item, so the lazy list keys rows by position.
 */
internal object ChatScreenItemsDefaultKey : (Any?) -> Any? {
    override operator fun invoke(item: Any?): Any? = null
}

package mx.gob.renvarex.ieesspp.campus.ui.portal

// Content type por defecto de items(): siempre null.
internal object PortalItemsDefaultContentType : (Any?) -> Nothing? {
    /**
     * Every item gets null, so all items share one content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}

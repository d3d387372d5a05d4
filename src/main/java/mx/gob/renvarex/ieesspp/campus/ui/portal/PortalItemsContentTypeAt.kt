package mx.gob.renvarex.ieesspp.campus.ui.portal

// Obtiene el content type del elemento en la posición indicada.
internal class PortalItemsContentTypeAt(
    private val contentType: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * An index outside items throws; the type comes from the item itself.
     */
    override fun invoke(index: Int): Any = contentType(items[index])
}

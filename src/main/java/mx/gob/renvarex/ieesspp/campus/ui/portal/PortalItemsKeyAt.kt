package mx.gob.renvarex.ieesspp.campus.ui.portal

// Obtiene la key del elemento en la posición indicada.
internal class PortalItemsKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * An index outside items throws; the key comes from the item itself.
     */
    override fun invoke(index: Int): Any = key(items[index])
}

package mx.gob.renvarex.ieesspp.campus.ui.sophia

class ItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
): (Any?) -> Any? {
    /**
     * The index must be a Number; any other argument throws ClassCastException.
     */
    override fun invoke(i: Any?): Any? = invoke((i as Number).toInt())

    // Recibe el índice del elemento y devuelve la clave de ese elemento.
    operator fun invoke(i: Int): Any? = key(items[i])
}

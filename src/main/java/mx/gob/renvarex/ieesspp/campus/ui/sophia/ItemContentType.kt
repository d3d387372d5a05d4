/*
 * Turns a list index into the content type that contentType assigns to the item at that position.
 */
package mx.gob.renvarex.ieesspp.campus.ui.sophia

class ItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
): (Any?) -> Any? {
    /**
     * Any Number index works and is truncated to Int, so 2.7 reads items[2]; other values fail the
     * cast.
     */
    override fun invoke(i: Any?): Any? = invoke((i as Number).toInt())

    operator fun invoke(i: Int): Any? = contentType(items[i])
}

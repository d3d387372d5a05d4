package mx.gob.renvarex.ieesspp.campus.ui.sophia

/** Tipo de contenido por defecto de la lista: null para cualquier elemento. */
object NullContentType: (Any?) -> Any? {
    /**
     * Ignores its argument, so every item gets the same null result.
     */
    override fun invoke(i: Any?): Any? = null
}

package mx.gob.renvarex.ieesspp.campus.ui.sophia

/** Función por defecto de la lista: devuelve null para cualquier elemento. */
object NullKey: (Any?) -> Any? {
    /**
     * Ignores its argument, so every item gets the same null result.
     */
    override fun invoke(i: Any?): Any? = null
}

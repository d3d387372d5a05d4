package mx.gob.renvarex.ieesspp.campus.data

/** Resultado de una carga: el dato y si se sirvió desde caché. */
data class Loaded<T>(val data: T, val fromCache: Boolean)

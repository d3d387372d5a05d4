package mx.gob.renvarex.ieesspp.campus.data

/** Un turno del chat con SophIA. [mine] = lo escribió el alumno; si no, es de SophIA. */
data class SophiaTurn(val mine: Boolean, val text: String)

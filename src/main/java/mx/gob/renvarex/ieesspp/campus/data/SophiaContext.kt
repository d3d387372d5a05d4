package mx.gob.renvarex.ieesspp.campus.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Contexto inicial de SophIA: el alumno, las categorías y cursos del formulario y sus tickets. */
@Serializable
data class SophiaContext(
    override val ok: Boolean = false,
    override val error: String? = null,
    val nombre: String = "",
    val categorias: List<SophiaCategoria> = emptyList(),
    val cursos: List<EventCourse> = emptyList(),
    val tickets: List<SophiaTicket> = emptyList(),
    @SerialName("sin_leer") val sinLeer: Int = 0,
) : SophiaResp

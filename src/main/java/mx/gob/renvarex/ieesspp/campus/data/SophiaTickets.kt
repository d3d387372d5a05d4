package mx.gob.renvarex.ieesspp.campus.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Bandeja de tickets con el número de no leídos. */
@Serializable
data class SophiaTickets(
    override val ok: Boolean = false,
    override val error: String? = null,
    val tickets: List<SophiaTicket> = emptyList(),
    @SerialName("sin_leer") val sinLeer: Int = 0,
) : SophiaResp

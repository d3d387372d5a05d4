package mx.gob.renvarex.ieesspp.campus.data

import kotlinx.serialization.Serializable

/** Resultado de un ticket: si fue duplicado (ya existía) y el ticket devuelto. */
@Serializable
data class SophiaTicketResult(
    override val ok: Boolean = false,
    override val error: String? = null,
    val duplicado: Boolean = false,
    val ticket: SophiaTicket? = null,
) : SophiaResp

package mx.gob.renvarex.ieesspp.campus.data

import kotlinx.serialization.Serializable

/** Respuesta de Sophia sin más datos que `ok` y `error`. */
@Serializable
data class SophiaSimple(
    override val ok: Boolean = false,
    override val error: String? = null,
) : SophiaResp

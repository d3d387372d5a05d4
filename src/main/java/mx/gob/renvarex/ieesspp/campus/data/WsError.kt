package mx.gob.renvarex.ieesspp.campus.data

import kotlinx.serialization.Serializable

/** Error devuelto por el servicio web. */
@Serializable
data class WsError(
    val exception: String? = null,
    val errorcode: String? = null,
    val message: String? = null
)

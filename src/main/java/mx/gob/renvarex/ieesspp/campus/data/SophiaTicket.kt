/*
 * Holds one ticket record for kotlinx.serialization; every field has a default, so decoding still
 * succeeds when a key is absent.
 */
package mx.gob.renvarex.ieesspp.campus.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * fechaRespuesta uses the key fecha_respuesta, and estado falls back to PENDIENTE.
 */
@Serializable
data class SophiaTicket(
    val id: Long = 0,
    val folio: String = "",
    val titulo: String = "",
    val categoria: String = "",
    val curso: String = "",
    val estado: String = "PENDIENTE",
    val creado: String = "",
    val respuesta: String = "",
    @SerialName("fecha_respuesta") val fechaRespuesta: String = "",
    val nuevo: Boolean = false
)

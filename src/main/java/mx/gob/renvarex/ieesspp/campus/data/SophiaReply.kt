/*
 * Holds a decoded Sophia reply that satisfies SophiaResp; every property has a default, so absent
 * JSON keys decode as false, null or empty.
 */
package mx.gob.renvarex.ieesspp.campus.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The JSON key sugerir_ticket maps to sugerirTicket.
 */
@Serializable
data class SophiaReply(
    override val ok: Boolean = false,
    override val error: String? = null,
    val respuesta: String? = null,
    val chips: List<SophiaChip> = emptyList(),
    val pendiente: Boolean = false,
    val id: String? = null,
    val modo: String? = null,
    @SerialName("sugerir_ticket") val sugerirTicket: Boolean = false,
) : SophiaResp

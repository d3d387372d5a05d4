package mx.gob.renvarex.ieesspp.campus.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Respuesta de credencial que sirve al Gestor: el QR vigente y la ventana
 * en segundos.
 */
@Serializable
data class GestorCredential(
    val ok: Boolean = false,
    val nombre: String = "",
    val matricula: String = "",
    val programa: String = "",
    val cuatrimestre: String = "",
    val estado: String = "",
    val qr: String? = null,
    @SerialName("expira_en") val expiraEn: Int = 30,
    @SerialName("ventana_seg") val ventanaSeg: Int = 30,
    val codigo: String? = null,
    val error: String? = null,
)

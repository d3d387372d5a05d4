package mx.gob.renvarex.ieesspp.campus.data

import kotlinx.serialization.Serializable

/** Respuesta de login/token.php: el token, o el error y su código. */
@Serializable
data class TokenResponse(
    val token: String? = null,
    val error: String? = null,
    val errorcode: String? = null,
)

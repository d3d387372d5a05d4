package mx.gob.renvarex.ieesspp.campus.data

import kotlinx.serialization.Serializable

/**
 * Datos del perfil del usuario.
 */
@Serializable
data class UserDetail(
    val id: Long = 0L,
    val fullname: String = "",
    val email: String = "",
    val department: String = "",
    val institution: String = "",
    val phone1: String = "",
    val idnumber: String = "",
    val profileimageurl: String = ""
)

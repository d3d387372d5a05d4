package mx.gob.renvarex.ieesspp.campus.data

import kotlinx.serialization.Serializable

/** Perfil del alumno: la información del sitio y, si se obtuvo, el detalle del usuario. */
@Serializable
data class Profile(
    val site: SiteInfo,
    val detail: UserDetail? = null,
)

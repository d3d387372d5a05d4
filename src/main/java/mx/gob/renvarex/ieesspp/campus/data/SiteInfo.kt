/*
 * Serializable record of a user's id, names, picture URL and site name.
 */
package mx.gob.renvarex.ieesspp.campus.data

import kotlinx.serialization.Serializable

/**
 * Defaults make every key optional when decoding.
 */
@Serializable
data class SiteInfo(
    val userid: Long = 0,
    val fullname: String = "",
    val firstname: String = "",
    val lastname: String = "",
    val username: String = "",
    val userpictureurl: String = "",
    val sitename: String = "",
)

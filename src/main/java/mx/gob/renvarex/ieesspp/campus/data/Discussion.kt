/*
 * Serializable value for one discussion; every field defaults to zero or empty, so absent keys
 * still decode.
 */
package mx.gob.renvarex.ieesspp.campus.data

import kotlinx.serialization.Serializable

@Serializable
data class Discussion(
    val id: Long = 0,
    val name: String = "",
    val subject: String = "",
    val message: String = "",
    val timemodified: Long = 0,
    val userfullname: String = ""
)

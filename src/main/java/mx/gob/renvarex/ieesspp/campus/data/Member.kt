/*
 * Serializable member record; fields missing from decoded JSON take these defaults.
 */
package mx.gob.renvarex.ieesspp.campus.data

import kotlinx.serialization.Serializable

@Serializable
data class Member(
    val id: Long = 0,
    val fullname: String = "",
    val profileimageurl: String? = null,
)

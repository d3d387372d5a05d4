/*
 * Serializable holder for a single file URL, left empty when input omits it.
 */
package mx.gob.renvarex.ieesspp.campus.data

import kotlinx.serialization.Serializable

@Serializable
data class CourseFile(
    val fileurl: String = "",
)

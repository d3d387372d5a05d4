/*
 * Holds one course entry as a serializable record; every property has a default, so fields absent
 * from decoded input take zero, empty, false or null.
 */
package mx.gob.renvarex.ieesspp.campus.data

import kotlinx.serialization.Serializable

/**
 * Only progress is nullable, which keeps a missing progress distinct from zero; serializing
 * overviewfiles requires CourseFile to be serializable too.
 */
@Serializable
data class CourseItem(
    val id: Long = 0,
    val fullname: String = "",
    val shortname: String = "",
    val progress: Double? = null,
    val completed: Boolean = false,
    val enddate: Long = 0,
    val hidden: Boolean = false,
    val overviewfiles: List<CourseFile> = emptyList(),
    val cycle: String = "",
    val unit: String = "",
    val professor: String = "",
    val professorTitle: String = "",
    val schedule: String = "",
    val modality: String = "",
)

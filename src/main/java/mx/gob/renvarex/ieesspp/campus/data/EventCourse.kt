package mx.gob.renvarex.ieesspp.campus.data

import kotlinx.serialization.Serializable

/** Curso asociado a un evento. */
@Serializable
data class EventCourse(
    val id: Long = 0,
    val fullname: String = "",
    val shortname: String = "",
)

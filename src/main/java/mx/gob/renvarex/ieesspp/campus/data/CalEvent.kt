/*
 * Holds one event record for kotlinx serialization; every field has a default, so decoding still
 * succeeds when keys are absent.
 */
package mx.gob.renvarex.ieesspp.campus.data

import kotlinx.serialization.Serializable

@Serializable
data class CalEvent(
    val id: Long = 0,
    val name: String = "",
    val timestart: Long = 0,
    val timesort: Long = 0,
    val course: EventCourse? = null,
    val url: String = "",
    val modulename: String? = null,
)

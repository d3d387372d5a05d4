/*
 * Wraps a list of decoded events; a missing events key yields an empty list.
 */
package mx.gob.renvarex.ieesspp.campus.data

import kotlinx.serialization.Serializable

@Serializable
data class CalEvents(
    val events: List<CalEvent> = emptyList(),
)

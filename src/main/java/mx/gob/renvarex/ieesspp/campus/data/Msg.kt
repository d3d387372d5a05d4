package mx.gob.renvarex.ieesspp.campus.data

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so a message missing any key still decodes.
 */
@Serializable
data class Msg(
    val id: Long = 0,
    val useridfrom: Long = 0,
    val text: String = "",
    val timecreated: Long = 0,
)

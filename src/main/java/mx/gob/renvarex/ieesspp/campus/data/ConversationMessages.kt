/*
 * Serializable conversation record whose defaults let decoding accept input missing any field.
 */
package mx.gob.renvarex.ieesspp.campus.data

import kotlinx.serialization.Serializable

@Serializable data class ConversationMessages(val id: Long = 0, val members: List<Member> = emptyList(), val messages: List<Msg> = emptyList())

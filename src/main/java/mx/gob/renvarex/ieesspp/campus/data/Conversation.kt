/*
 * Holds a conversation's id, name, image URL, type, unread count, members and messages as a
 * serializable value.
 */
package mx.gob.renvarex.ieesspp.campus.data

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so kotlinx.serialization can decode input that leaves any of them
 * out.
 */
@Serializable
data class Conversation(
    val id: Long = 0,
    val name: String? = null,
    val imageurl: String? = null,
    val type: Int = 1,
    val unreadcount: Int? = null,
    val members: List<Member> = emptyList(),
    val messages: List<Msg> = emptyList()
)

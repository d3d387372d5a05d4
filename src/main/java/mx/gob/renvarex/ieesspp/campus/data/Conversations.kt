/*
 * Serializable wrapper for a conversation list, decoding to an empty list when absent.
 */
package mx.gob.renvarex.ieesspp.campus.data

import kotlinx.serialization.Serializable

@Serializable data class Conversations(val conversations: List<Conversation> = emptyList())

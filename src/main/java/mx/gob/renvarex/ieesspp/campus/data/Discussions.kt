/*
 * Serializable wrapper whose discussions list defaults to empty when its key is missing.
 */
package mx.gob.renvarex.ieesspp.campus.data

import kotlinx.serialization.Serializable

@Serializable
data class Discussions(
    val discussions: List<Discussion> = emptyList()
)

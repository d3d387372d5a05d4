/*
 * Serializable id-label pair; both default empty, so missing keys still decode.
 */
package mx.gob.renvarex.ieesspp.campus.data

import kotlinx.serialization.Serializable

@Serializable
data class SophiaCategoria(
    val id: String = "",
    val label: String = "",
)

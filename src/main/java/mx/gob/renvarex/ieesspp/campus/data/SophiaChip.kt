package mx.gob.renvarex.ieesspp.campus.data

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so a chip with missing keys still decodes.
 */
@Serializable data class SophiaChip(val l: String = "", val m: String? = null, val a: String? = null, val c: String? = null)

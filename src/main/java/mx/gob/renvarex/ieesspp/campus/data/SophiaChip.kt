/*
 * Defines a serializable SophIA suggestion chip whose JSON keys are single letters and whose
 * fields all have defaults.
 */
package mx.gob.renvarex.ieesspp.campus.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable data class SophiaChip(
    @SerialName("l") val label: String = "",
    @SerialName("m") val message: String? = null,
    @SerialName("a") val action: String? = null,
    @SerialName("c") val category: String? = null,
)

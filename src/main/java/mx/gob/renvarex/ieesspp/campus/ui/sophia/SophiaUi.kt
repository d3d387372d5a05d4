package mx.gob.renvarex.ieesspp.campus.ui.sophia

import mx.gob.renvarex.ieesspp.campus.data.SophiaChip
import mx.gob.renvarex.ieesspp.campus.data.SophiaContext
import mx.gob.renvarex.ieesspp.campus.data.SophiaTicket
import mx.gob.renvarex.ieesspp.campus.data.SophiaTurn

/** Estado de la pantalla. */
data class SophiaUi(
    val loading: Boolean = true,
    val ctx: SophiaContext? = null,
    val ctxError: String? = null,
    val turns: List<SophiaTurn> = emptyList(),
    val chips: List<SophiaChip> = START_CHIPS,
    val sending: Boolean = false,
    val error: String? = null,
    val tickets: List<SophiaTicket> = emptyList(),
    val sinLeer: Int = 0,
    val formCat: String? = null,
    val creating: Boolean = false,
    val formError: String? = null,
    val created: String? = null,
)

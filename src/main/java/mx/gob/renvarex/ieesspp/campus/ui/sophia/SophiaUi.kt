package mx.gob.renvarex.ieesspp.campus.ui.sophia

import mx.gob.renvarex.ieesspp.campus.data.SophiaChip
import mx.gob.renvarex.ieesspp.campus.data.SophiaContext
import mx.gob.renvarex.ieesspp.campus.data.SophiaTicket
import mx.gob.renvarex.ieesspp.campus.data.SophiaTurn

/** Estado de la pantalla. */
data class SophiaUi(
    val loading: Boolean = true,
    val ctx: SophiaContext? = null,
    val error: String? = null,
    val turns: List<SophiaTurn> = emptyList(),
    val chips: List<SophiaChip> = START_CHIPS,
    val sending: Boolean = false,
    val banner: String? = null,
    val tickets: List<SophiaTicket> = emptyList(),
    val sinLeer: Int = 0,
    /** Categoría del formulario de ticket a mostrar; null = cerrado. */
    val showForm: String? = null,
    val creating: Boolean = false,
    /** Error al crear el ticket desde el formulario. */
    val formError: String? = null,
    /** Mensaje del ticket recién creado; null = nada que mostrar. */
    val toastCreated: String? = null,
)

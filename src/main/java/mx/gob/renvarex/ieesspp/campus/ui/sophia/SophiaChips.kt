package mx.gob.renvarex.ieesspp.campus.ui.sophia

import mx.gob.renvarex.ieesspp.campus.data.SophiaChip

/** Acción de un chip que abre el formulario de ticket (con la categoría del chip, si trae). */
const val TICKET_ACTION = "ticket"

/** Chip que abre el formulario de ticket a Coordinación. */
val TICKET_CHIP = SophiaChip(l = "Levantar un ticket", a = TICKET_ACTION)

/** Chips de inicio, antes de la primera pregunta. */
val START_CHIPS = listOf(
    SophiaChip(l = "Recuperar contraseña", m = "¿Cómo recupero mi contraseña?"),
    SophiaChip(l = "Calificaciones", m = "¿Dónde consulto mis calificaciones?"),
    SophiaChip(l = "Constancia", m = "¿Cómo solicito una constancia de estudios?"),
    TICKET_CHIP,
)

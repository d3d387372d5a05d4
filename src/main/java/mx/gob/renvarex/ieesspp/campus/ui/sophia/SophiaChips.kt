package mx.gob.renvarex.ieesspp.campus.ui.sophia

import mx.gob.renvarex.ieesspp.campus.data.SophiaChip

/** Acción de un chip que abre el formulario de ticket (con la categoría del chip, si trae). */
const val TICKET_ACTION = "ticket"

/** Chip que abre el formulario de ticket a Coordinación. */
val TICKET_CHIP = SophiaChip(label = "Levantar un ticket", action = TICKET_ACTION)

/** Chips de inicio, antes de la primera pregunta. */
val START_CHIPS = listOf(
    SophiaChip(label = "Recuperar contraseña", message = "¿Cómo recupero mi contraseña?"),
    SophiaChip(label = "Calificaciones", message = "¿Dónde consulto mis calificaciones?"),
    SophiaChip(label = "Constancia", message = "¿Cómo solicito una constancia de estudios?"),
    TICKET_CHIP,
)

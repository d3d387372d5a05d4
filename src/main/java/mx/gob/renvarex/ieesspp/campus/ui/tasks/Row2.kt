package mx.gob.renvarex.ieesspp.campus.ui.tasks

import mx.gob.renvarex.ieesspp.campus.data.CalEvent

/**
 * Sealed, so a when over Row2 must cover Header and Item.
 */
internal sealed interface Row2 {
    data class Header(val label: String, val overdue: Boolean) : Row2
    data class Item(val event: CalEvent) : Row2
}

package mx.gob.renvarex.ieesspp.campus.ui.tasks

import mx.gob.renvarex.ieesspp.campus.data.CalEvent

/**
 * Sealed, so a when over TaskRow must cover Header and Item.
 */
internal sealed interface TaskRow {
    data class Header(val label: String, val overdue: Boolean) : TaskRow
    data class Item(val event: CalEvent) : TaskRow
}

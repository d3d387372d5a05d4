/*
 * Three task-list filters, each carrying the Spanish label shown for it.
 */
package mx.gob.renvarex.ieesspp.campus.ui.tasks

internal enum class Filter(val label: String) { Urgent("Urgentes"), Week("Esta semana"), All("Todas") }

/*
 * Lays out one subject as a clickable outlined card. It shows an optional uppercase unit label,
 * the title, a professor line and a detail line, and adds a progress bar with its value when a
 * percentage is given.
 */
package mx.gob.renvarex.ieesspp.campus.ui.courses

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

/** Tarjeta de una asignatura; los datos en blanco no se muestran, ni el avance si no hay. */
@Composable
fun CourseCard(
    title: String,
    unit: String,
    professor: String,
    professorTitle: String,
    schedule: String,
    modality: String,
    overallPercentage: Double?,
    onClick: () -> Unit,
) {
    Card(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
    ) {
        Column(Modifier.padding(16.dp)) {
            if (unit.isNotBlank()) {
                Text(unit.uppercase(), style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.secondary)
            }
            Text(title, style = MaterialTheme.typography.titleMedium)
            if (professor.isNotBlank()) {
                // The professor title appears only alongside a professor: "Dra." and "Ana Ruiz"
                // give "Dra. Ana Ruiz", while a blank title leaves just the name.
                Text(
                    listOf(professorTitle, professor).filter { it.isNotBlank() }.joinToString(" "),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // Schedule and modality share one line joined by " · "; if one is blank, only the
            // other shows.
            val details = listOf(schedule, modality).filter { it.isNotBlank() }
            if (details.isNotEmpty()) {
                Text(
                    details.joinToString(" · "),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            overallPercentage?.let { p ->
                Row(Modifier.padding(top = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The percentage is on a 0–100 scale, so 85.5 gives 0.855. Values outside that
                    // range, like 120 or -5, are clamped to 1 or 0.
                    LinearProgressIndicator(
                        progress = { (p / 100).toFloat().coerceIn(0f, 1f) },
                        modifier = Modifier.weight(1f).height(6.dp).clip(RoundedCornerShape(3.dp)),
                    )
                    // toInt truncates, so 85.9 shows as "85 %" while the bar uses the exact value.
                    Text(
                        "${p.toInt()} %",
                        style = MaterialTheme.typography.labelMedium,
                        modifier = Modifier.padding(start = 10.dp),
                    )
                }
            }
        }
    }
}

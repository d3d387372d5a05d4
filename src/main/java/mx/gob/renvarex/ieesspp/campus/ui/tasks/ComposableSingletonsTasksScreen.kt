/*
 * Keeps two list-item composables as fields of one object, so each lambda is built once and reused
 * wherever the task list places it in a lazy column. The header stacks a section label over a
 * large title, and the notice item wraps one fixed offline message.
 */
package mx.gob.renvarex.ieesspp.campus.ui.tasks

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import mx.gob.renvarex.ieesspp.campus.ui.Notice
import mx.gob.renvarex.ieesspp.campus.ui.SectionLabel

internal object ComposableSingletonsTasksScreen {
    // Heading item at the top of the task list.
    val header: @Composable LazyItemScope.() -> Unit = {
        Column {
            SectionLabel("Entregas y actividades")
            // The top padding spaces the title 8dp below the section label inside the column.
            Text(
                "Tablero",
                modifier = Modifier.padding(top = 8.dp),
                style = MaterialTheme.typography.headlineMedium
            )
        }
    }

    // Item shown when the list comes from the last synced data.
    val offlineNotice: @Composable LazyItemScope.() -> Unit = {
        Notice("Mostrando la \u00faltima informaci\u00f3n sincronizada (sin conexi\u00f3n).")
    }
}

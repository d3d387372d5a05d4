/*
 * Keeps fixed pieces of Spanish-language UI as composable lambdas in object fields, so each one is
 * built once and the same instance is passed wherever it is used. The receiver type of each lambda
 * decides where it fits. Plain lambdas suit label, placeholder and icon slots. RowScope ones suit
 * content slots laid out in a row. LazyItemScope ones are emitted as items of a lazy list. None of
 * them takes parameters, so a text change here applies to every place that uses that value.
 */
package mx.gob.renvarex.ieesspp.campus.ui.sophia

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import mx.gob.renvarex.ieesspp.campus.ui.EmptyState
import mx.gob.renvarex.ieesspp.campus.ui.Notice

// Shared, non-capturing composable content used by the SophIA chat and ticket screens.
internal object ComposableSingletonsSophiaScreen {
  internal val chatTabLabel: @Composable () -> Unit = {
    Text("Chat")
  }

  /**
   * Typed with a RowScope receiver so it can be passed as row-scoped content, such as a Material3
   * button body.
   */
  internal val retryLabel: @Composable RowScope.() -> Unit = {
    Text("Reintentar")
  }

  internal val safetyNotice: @Composable LazyItemScope.() -> Unit = {
    Notice("SophIA es un asistente automático. Nunca compartas tu contraseña ni datos bancarios en el chat.")
  }

  /**
   * Shows a small spinner beside a muted caption, packaged as a lazy list item so it can be added
   * as one more row of the list.
   */
  internal val typingIndicator: @Composable LazyItemScope.() -> Unit = {
    Row(verticalAlignment = Alignment.CenterVertically) {
      // The end padding leaves a 10 dp gap before the caption, and the 2 dp stroke keeps the
      // spinner slim next to bodySmall text.
      CircularProgressIndicator(modifier = Modifier.padding(end = 10.dp), strokeWidth = 2.dp)
      Text(
        "SophIA está escribiendo…",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall
      )
    }
  }

  internal val questionPlaceholder: @Composable () -> Unit = {
    Text("Escribe tu duda…")
  }

  internal val sendIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "Enviar")
  }

  internal val newTicketLabel: @Composable RowScope.() -> Unit = {
    Text("Levantar un ticket a Coordinación")
  }

  /**
   * Built as a list item so the ticket list can show it in place of entries when it has none.
   */
  internal val noTickets: @Composable LazyItemScope.() -> Unit = {
    EmptyState("Sin tickets", "Cuando levantes un ticket, aquí verás su estado y la respuesta de Coordinación.")
  }

  internal val noCourseLabel: @Composable () -> Unit = {
    Text("Sin asignatura específica")
  }

  internal val subjectLabel: @Composable () -> Unit = {
    Text("Asunto")
  }

  internal val descriptionLabel: @Composable () -> Unit = {
    Text("Describe el problema")
  }

  internal val cancelLabel: @Composable RowScope.() -> Unit = {
    Text("Cancelar")
  }
}

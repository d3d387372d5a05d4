package mx.gob.renvarex.ieesspp.campus.ui.messages

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import mx.gob.renvarex.ieesspp.campus.ui.EmptyState
import mx.gob.renvarex.ieesspp.campus.ui.Notice
import mx.gob.renvarex.ieesspp.campus.ui.SectionLabel

/** Contenidos fijos de la pantalla de mensajes, reutilizados entre recomposiciones. */
object ComposableSingletonsMessagesScreen {
  // Encabezado de la lista de conversaciones.
  internal val header: @Composable LazyItemScope.() -> Unit = {
    Column {
      // Column stacks children in call order, so the section label shows above the title; swapping
      // these two calls would put the title first.
      SectionLabel("Campus Virtual")
      // The 8 dp top padding is the only gap between label and title. The style comes from
      // MaterialTheme, so the title follows the active theme's typography.
      Text(text = "Mensajes", modifier = Modifier.padding(top = 8.dp), style = MaterialTheme.typography.headlineMedium)
    }
  }

  // Aviso de datos sin conexión.
  internal val offlineNotice: @Composable LazyItemScope.() -> Unit = {
    Notice("Mostrando la última información sincronizada (sin conexión).")
  }

  // Estado vacío cuando no hay conversaciones.
  internal val noConversations: @Composable LazyItemScope.() -> Unit = {
    EmptyState("Sin conversaciones", "Tus mensajes con docentes y compañeros aparecerán aquí.")
  }

  // Icono del botón de regreso.
  internal val backIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Volver")
  }

  // Texto de ayuda del campo de mensaje.
  internal val messagePlaceholder: @Composable () -> Unit = {
    Text(text = "Escribe un mensaje")
  }

  // Icono del botón de envío.
  internal val sendIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.AutoMirrored.Filled.Send, contentDescription = "Enviar", tint = MaterialTheme.colorScheme.secondary)
  }
}

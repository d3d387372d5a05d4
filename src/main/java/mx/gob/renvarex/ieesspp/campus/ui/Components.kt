/*
 * Shared Compose building blocks for the app's screens. Screen drives a pull-to-refresh page from
 * a UiState, choosing between content, a first-load spinner and an error page, and uses Notice to
 * show errors. The other functions are stateless pieces for headers, empty lists and avatars.
 */
package mx.gob.renvarex.ieesspp.campus.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

/**
 * Pantalla con carga: indicador mientras no hay datos, error con "Reintentar", o el contenido con
 * los datos (y el error encima si la última recarga falló). Se recarga al jalar hacia abajo.
 */
@Composable
fun <T> Screen(state: UiState<T>, onRefresh: () -> Unit, content: @Composable (T) -> Unit) {
    // The refresh indicator shows only while reloading data already on screen; a first load with
    // no data uses the centered spinner instead.
    PullToRefreshBox(
        isRefreshing = state.loading && state.data != null,
        onRefresh = onRefresh,
        modifier = Modifier.fillMaxSize(),
    ) {
        val data = state.data
        // Checking data first keeps the content on screen during a reload instead of swapping it
        // for the spinner.
        when {
            data != null -> Column(Modifier.fillMaxSize()) {
                state.error?.let { Box(Modifier.padding(16.dp)) { Notice(it, isError = true) } }
                content(data)
            }
            state.loading -> Box(Modifier.fillMaxSize(), Alignment.Center) { CircularProgressIndicator() }
            else -> Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Reached with no data and no load running; the fallback text covers a state with
                // neither data nor error.
                Notice(state.error ?: "No hay información.", isError = true)
                Button(onClick = onRefresh) { Text("Reintentar") }
            }
        }
    }
}

/** Aviso breve; en rojo si es un error. */
@Composable
fun Notice(text: String, isError: Boolean = false) {
    // The same color tints the icon and the text. Errors get an 8% wash of it as background, while
    // info notes use primaryContainer.
    val color = if (isError) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onPrimaryContainer
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(if (isError) color.copy(alpha = 0.08f) else MaterialTheme.colorScheme.primaryContainer)
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null content description marks the icon as decorative, since the text carries the
        // meaning.
        Icon(if (isError) Icons.Outlined.ErrorOutline else Icons.Outlined.Info, null, tint = color)
        Text(text, style = MaterialTheme.typography.bodyMedium, color = color, modifier = Modifier.padding(start = 10.dp))
    }
}

/**
 * Centered title and message for an empty list; both are shown even when blank.
 */
@Composable
fun EmptyState(title: String, message: String) {
    Column(
        Modifier.fillMaxWidth().padding(vertical = 32.dp, horizontal = 16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(title, style = MaterialTheme.typography.titleMedium, textAlign = TextAlign.Center)
        Text(
            message,
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(top = 6.dp),
        )
    }
}

/** Rótulo pequeño en mayúsculas sobre un título. */
@Composable
fun SectionLabel(text: String) {
    Text(text.uppercase(), style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.secondary)
}

/** Título de sección con acciones a la derecha. */
@Composable
fun SectionHeader(title: String, trailing: @Composable RowScope.() -> Unit = {}) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) gives the title all the leftover width, which pushes the trailing actions to
        // the right edge.
        Text(title, style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
        trailing()
    }
}

/** Foto de perfil en círculo; sin foto, las iniciales del nombre. */
@Composable
fun ProfileAvatar(url: String?, name: String, size: Dp) {
    // Takes the first letter of the first two non-blank words: "ana  maría lópez" gives "AM", and
    // a blank name gives no initials.
    val initials = name.split(' ').filter { it.isNotBlank() }.take(2).joinToString("") { it.take(1) }.uppercase()
    Box(
        Modifier.size(size).clip(CircleShape).background(MaterialTheme.colorScheme.primaryContainer),
        contentAlignment = Alignment.Center,
    ) {
        // The font scales with the avatar: 0.36 × 40 dp gives 14.4 sp.
        Text(initials, color = MaterialTheme.colorScheme.onPrimaryContainer, fontSize = (size.value * 0.36f).sp)
        // The photo is stacked over the initials and fills the circle, so the initials show until
        // it draws.
        if (!url.isNullOrBlank()) {
            AsyncImage(url, contentDescription = name, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
        }
    }
}

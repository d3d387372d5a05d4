/*
 * Holds two fixed composable lambdas for RowScope content, so callers reuse the same instances
 * across recompositions. One shows a plain retry label; the other lays out a logout icon, an 8 dp
 * gap and a label in the row.
 */
package mx.gob.renvarex.ieesspp.campus.ui.credential

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Logout
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Composable lambdas are singletons to ensure they are not re-created on each recomposition.
 */
internal object ComposableSingletonsCredentialScreen {
  internal val retryLabel: @Composable RowScope.() -> Unit = @Composable() {
      Text(text = "Reintentar")
  }

  internal val logoutContent: @Composable RowScope.() -> Unit = @Composable() {
      // A null contentDescription marks the icon as decorative, so accessibility relies on the
      // label text beside it.
      Icon(imageVector = Icons.AutoMirrored.Outlined.Logout, contentDescription = null)
      Spacer(modifier = Modifier.width(8.dp))
      Text(text = "Cerrar sesión", style = MaterialTheme.typography.labelLarge)
  }
}

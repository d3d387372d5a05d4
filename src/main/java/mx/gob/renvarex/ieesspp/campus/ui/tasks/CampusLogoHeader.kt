/*
 * Draws the Tablero header as a single row, with a 40 dp logo on the left and, 12 dp to its right,
 * the header content from ComposableSingletonsTasksScreen, both centred vertically. As a
 * LazyItemScope extension, it can only be placed inside a lazy list item.
 */
package mx.gob.renvarex.ieesspp.campus.ui.tasks

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import mx.gob.renvarex.ieesspp.campus.R

/** Encabezado del Tablero: el logotipo institucional junto al título. */
@Composable
fun LazyItemScope.CampusLogoHeader() {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Image(painterResource(R.drawable.logo_ieesspp), contentDescription = "IEESSPP", modifier = Modifier.size(40.dp))
        // Inside Box the receiver is BoxScope, so the labelled this is what hands the lazy item's
        // scope on to header.
        Box(Modifier.padding(start = 12.dp)) { ComposableSingletonsTasksScreen.header(this@CampusLogoHeader) }
    }
}

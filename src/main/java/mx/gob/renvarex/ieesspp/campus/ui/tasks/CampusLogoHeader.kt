package mx.gob.renvarex.ieesspp.campus.ui.tasks

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import mx.gob.renvarex.ieesspp.campus.R
import mx.gob.renvarex.ieesspp.campus.ui.SectionLabel

/** Encabezado con el logotipo institucional (Tablero). */
@Composable
fun CampusLogoHeader() {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Image(painterResource(R.drawable.logo_ieesspp), contentDescription = "IEESSPP", modifier = Modifier.size(40.dp))
        Column(Modifier.padding(start = 12.dp)) {
            SectionLabel("Entregas y actividades")
            Text("Tablero", style = MaterialTheme.typography.headlineMedium)
        }
    }
}

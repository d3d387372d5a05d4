/*
 * Builds a student ID card screen from two view model streams, profile data and a QR access pass,
 * and falls back to session values when fields are missing. A loop keyed on refreshKey calls
 * refreshPass() again and again, sleeping for whatever interval it returns. The retry button bumps
 * that key to restart the loop. While the screen is visible the window brightness is forced to
 * full and the previous value is restored on dispose. A Ready pass's QR string becomes a bitmap
 * through qrBitmap, which is cached per string, and Countdown samples the clock every 250 ms to
 * show how long the code stays valid.
 */
package mx.gob.renvarex.ieesspp.campus.ui.credential

import android.app.Activity
import android.graphics.Bitmap
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import kotlinx.coroutines.delay
import mx.gob.renvarex.ieesspp.campus.AppContainer
import mx.gob.renvarex.ieesspp.campus.ui.Notice
import mx.gob.renvarex.ieesspp.campus.ui.ProfileAvatar
import mx.gob.renvarex.ieesspp.campus.ui.SectionLabel
import mx.gob.renvarex.ieesspp.campus.ui.withToken
import mx.gob.renvarex.ieesspp.campus.ui.theme.Gold as gold
import mx.gob.renvarex.ieesspp.campus.ui.theme.Navy as navy
import mx.gob.renvarex.ieesspp.campus.ui.theme.NavyDeep as navyDeep

/**
 * Encodes content into a size×size bit matrix with no quiet-zone margin, then copies it pixel by
 * pixel into an ARGB_8888 bitmap: set modules are navy, unset ones white. At the default 720 that
 * is 518,400 setPixel calls, which is why the caller keeps the result with remember(qr). The white
 * border comes from the 6.dp white padding the caller draws around the image.
 */
private fun qrBitmap(content: String, size: Int = 720): Bitmap {
    val bits = QRCodeWriter().encode(
        content, BarcodeFormat.QR_CODE, size, size,
        mapOf(EncodeHintType.MARGIN to 0)
    )
    val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    val dark = navy.toArgb()
    val light = Color.White.toArgb()
    for (x in 0 until size) for (y in 0 until size) {
        bmp.setPixel(x, y, if (bits[x, y]) dark else light)
    }
    return bmp
}

/**
 * Credencial institucional con el pase de acceso QR.
 * El código no se genera aquí: lo entrega el view model y solo se dibuja.
 */
@Composable
fun CredentialScreen(c: AppContainer) {
    // viewModel() reuses the existing instance for this owner, so the factory only runs when none
    // exists yet. The unchecked cast holds because CredentialViewModel is the only class requested
    // here.
    val vm = viewModel<CredentialViewModel>(factory = object : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            CredentialViewModel(c.repository) as T
    })
    val profileState by vm.profile.collectAsStateWithLifecycle()
    val passState by vm.pass.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // Read on every recomposition and handed to withToken together with the avatar URL.
    val token = c.session.token()
    // Any change cancels the refresh LaunchedEffect below and relaunches it; only the retry button
    // increments it.
    var refreshKey by remember { mutableIntStateOf(0) }

    // Refresco secuencial del pase: espera el intervalo que devuelve refreshPass().
    LaunchedEffect(refreshKey) {
        // Never exits on its own; it stops when the screen leaves composition or refreshKey
        // changes. The next refreshPass() call starts only after the delay returned by the
        // previous one has elapsed, so calls never overlap.
        while (true) {
            delay(vm.refreshPass())
        }
    }

    // Brillo al máximo mientras la pantalla está visible; al salir se restaura.
    DisposableEffect(Unit) {
        // A context that is not an Activity yields a null window, and brightness is then left
        // untouched. The -1f fallback is the Android value for no override, meaning the system
        // brightness setting applies.
        val window = (context as? Activity)?.window
        val prev = window?.attributes?.screenBrightness ?: -1f
        window?.run {
            // The layout params are assigned back to the window so the change takes effect;
            // changing the returned object alone is not enough.
            attributes = attributes.also { it.screenBrightness = 1f }
        }
        onDispose {
            window?.run { attributes = attributes.also { it.screenBrightness = prev } }
        }
    }

    val data = profileState.data
    // Non-null only in the Ready state; during Loading, Failed or Disabled every field below falls
    // back to profile or session data.
    val pass = (passState as? PassState.Ready)?.cred
    // Nombre: primero el del gestor, luego el del perfil y por último el de la sesión.
    val name = pass?.nombre?.takeIf { it.isNotBlank() }
        ?: data?.detail?.fullname?.takeIf { it.isNotBlank() }
        ?: data?.site?.fullname
        ?: c.session.fullName()
    // Trimmed idnumber, dropped when blank or when it starts with "ADM-" in any letter case. For
    // example " adm-12 " trims to "adm-12" and is rejected, so with no matrícula from the pass the
    // placeholder text is shown.
    val moodleId = data?.detail?.idnumber?.trim()
        ?.takeIf { id -> id.isNotBlank() && !id.startsWith("ADM-", ignoreCase = true) }
    // Matrícula del gestor; si falta, el idnumber del perfil.
    val matricula = pass?.matricula?.takeIf { it.isNotBlank() } ?: moodleId
    // Null when missing or blank, which hides the whole email block.
    val email = data?.detail?.email?.trim()?.takeIf { it.isNotBlank() }
    // Never null: it ends in institution or an empty string, and the isNotBlank check further down
    // hides the section when nothing useful is left.
    val programa = pass?.programa?.takeIf { it.isNotBlank() }
        ?: data?.detail?.department?.takeIf { it.isNotBlank() }
        ?: data?.detail?.institution.orEmpty()
    // Comes only from the pass, so it stays empty (and hidden) until the pass is Ready.
    val cuatrimestre = pass?.cuatrimestre.orEmpty()
    val rawAvatar = data?.detail?.profileimageurl?.takeIf { it.isNotBlank() }
        ?: data?.site?.userpictureurl
    // Las imágenes genéricas (/u/f1, /u/f2…) se descartan.
    val avatar = rawAvatar?.takeUnless { "/u/f\\d".toRegex().containsMatchIn(it) }
        ?.withToken(token)

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(start = 20.dp, end = 20.dp, top = 12.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Column {
            SectionLabel("Identidad institucional")
            Text("Credencial", style = MaterialTheme.typography.headlineMedium, modifier = Modifier.padding(top = 8.dp))
        }
        // The cache notice and the error notice are independent, so both can show at once.
        if (profileState.fromCache) {
            Notice("Datos guardados en el dispositivo (sin conexión).")
        }
        profileState.error?.let { Notice(it, isError = true) }

        // ── Identificación (degradado navy) ──
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(28.dp))
                .background(
                    Brush.linearGradient(listOf(navyDeep, navy, Color(0xFF16397A)))
                )
                .padding(22.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("IEESSPP", color = Color.White, style = MaterialTheme.typography.titleLarge)
                    Text("CAMPUS VIRTUAL", color = gold, style = MaterialTheme.typography.labelSmall)
                }
                Text("ALUMNO", color = gold, style = MaterialTheme.typography.labelSmall)
            }
            // A 1dp-high box filled with translucent gold serves as the divider line.
            Box(
                Modifier
                    .padding(vertical = 16.dp)
                    .fillMaxWidth()
                    .height(1.dp)
                    .background(gold.copy(alpha = 0.7f))
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                ProfileAvatar(avatar, name, 80.dp)
                Column(Modifier.weight(1f).padding(start = 16.dp)) {
                    Text(
                        name.uppercase(),
                        color = Color.White,
                        style = MaterialTheme.typography.titleMedium
                    )
                    Text("MATRÍCULA", color = gold, style = MaterialTheme.typography.labelSmall, modifier = Modifier.padding(top = 8.dp))
                    // A null matrícula (none from the pass and no usable idnumber) shows the
                    // pending-assignment message instead.
                    if (matricula != null)
                        Text(matricula, color = Color.White, style = MaterialTheme.typography.bodyLarge)
                    else
                        Text(
                            "En asignación por la Coordinación de Educación Superior",
                            color = Color.White.copy(alpha = 0.75f),
                            style = MaterialTheme.typography.bodyMedium
                        )
                }
            }
            if (programa.isNotBlank()) {
                Text("PROGRAMA ACADÉMICO", color = gold, style = MaterialTheme.typography.labelSmall, modifier = Modifier.padding(top = 16.dp))
                Text(programa, color = Color.White, style = MaterialTheme.typography.bodyLarge)
            }
            if (cuatrimestre.isNotBlank()) {
                Text("CUATRIMESTRE", color = gold, style = MaterialTheme.typography.labelSmall, modifier = Modifier.padding(top = 12.dp))
                Text(cuatrimestre, color = Color.White, style = MaterialTheme.typography.bodyLarge)
            }
            if (email != null) {
                Text("CORREO INSTITUCIONAL", color = gold, style = MaterialTheme.typography.labelSmall, modifier = Modifier.padding(top = 12.dp))
                Text(email, color = Color.White, style = MaterialTheme.typography.bodyMedium)
            }
        }

        // ── Pase de acceso QR ──
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(28.dp))
                .background(MaterialTheme.colorScheme.surface)
                .padding(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text("PASE DE ACCESO", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.secondary)
            Spacer(Modifier.height(14.dp))
            // Exhaustive over the pass states; each branch fills the same centered card.
            when (val p = passState) {
                is PassState.Disabled -> PassMessage(
                    title = "Pase QR en configuración",
                    text = "Estará disponible en cuanto el Gestor Académico quede enlazado con la app."
                )
                is PassState.Loading -> Box(Modifier.size(200.dp), Alignment.Center) {
                    CircularProgressIndicator()
                }
                is PassState.Failed -> {
                    PassMessage("No se pudo obtener tu pase", p.message)
                    // Bumping refreshKey cancels any pending delay in the refresh loop and starts
                    // a fresh one, so the first refreshPass() after retry runs right away.
                    TextButton(onClick = { vm.retry(); refreshKey++ }) { Text("Reintentar") }
                }
                is PassState.Ready -> {
                    val qr = p.cred.qr
                    // A Ready pass can still carry no QR code; its estado is then shown in lower
                    // case, e.g. "SUSPENDIDO" becomes "suspendido".
                    if (qr == null) {
                        PassMessage(
                            "Pase no disponible",
                            "Tu pase de acceso está ${p.cred.estado.lowercase()}. Acude a la Coordinación de Educación Superior."
                        )
                    } else {
                        // Regenerated only when the QR string changes; a refresh that returns the
                        // same string reuses the bitmap.
                        val bmp = remember(qr) { qrBitmap(qr).asImageBitmap() }
                        Box(
                            modifier = Modifier
                                .clip(RoundedCornerShape(20.dp))
                                .background(Color.White)
                                .padding(6.dp)
                        ) {
                            Image(
                                bitmap = bmp,
                                contentDescription = "Código QR de acceso, cambia cada 30 segundos",
                                modifier = Modifier.size(232.dp)
                            )
                        }
                        // Reset whenever a new expiresAtMs arrives, because Countdown's ticker is
                        // keyed on it.
                        Countdown(p.expiresAtMs, p.cred.ventanaSeg)
                        Text(
                            "Muestra este código en la caseta. Se renueva solo: una captura de pantalla no sirve.",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            modifier = Modifier.padding(top = 10.dp)
                        )
                    }
                }
            }
        }

        // The button's only action is vm.logout(); this screen does nothing else on tap.
        OutlinedButton(
            onClick = { vm.logout() },
            modifier = Modifier.fillMaxWidth().height(48.dp),
            shape = RoundedCornerShape(14.dp),
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline)
        ) { Text("Salir de mi cuenta") }
    }
}

/**
 * Centered title and secondary text, used for the Disabled and Failed states and for a Ready pass
 * that has no QR.
 */
@Composable
private fun PassMessage(title: String, text: String) {
    Column(
        modifier = Modifier.padding(vertical = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(title, style = MaterialTheme.typography.titleMedium)
        Text(
            text,
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(top = 4.dp)
        )
    }
}

/** Temporizador visual: hasta que el código se renueva. */
@Composable
private fun Countdown(expiresAtMs: Long, windowSec: Int) {
    // The last sampled wall-clock time; the remaining time is worked out from it below.
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Keyed on expiresAtMs, so a new pass restarts the ticker. Sampling every 250 ms moves the bar
    // smoothly and keeps the whole-second label within a quarter second of the real value.
    LaunchedEffect(expiresAtMs) {
        while (true) {
            now = System.currentTimeMillis()
            delay(250)
        }
    }
    // Clamped at zero so that once the code expires, and before the next pass arrives, the bar
    // sits empty instead of going negative.
    val remaining = (expiresAtMs - now).coerceAtLeast(0)
    // windowSec is raised to at least 1 so the divisor is never zero. For example 12,000 ms left
    // in a 30 s window gives 0.4. An expiry further away than the window is capped at 1.
    val fraction = (remaining / (windowSec.coerceAtLeast(1) * 1000f)).coerceIn(0f, 1f)
    Column(Modifier.padding(top = 16.dp).fillMaxWidth(0.8f)) {
        // Turns gold below a fifth of the window, e.g. under 6 s when the window is 30 s.
        LinearProgressIndicator(
            progress = { fraction },
            modifier = Modifier.fillMaxWidth().height(6.dp).clip(RoundedCornerShape(3.dp)),
            color = if (fraction < 0.2f) gold else MaterialTheme.colorScheme.primary,
            trackColor = MaterialTheme.colorScheme.primaryContainer
        )
        Row(
            Modifier.fillMaxWidth().padding(top = 6.dp),
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            Text(
                "Código vigente",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            // Integer division plus one rounds up: 12,400 ms shows "13 s", 999 ms shows "1 s", and
            // the clamped 0 also shows "1 s".
            Text(
                "${remaining / 1000 + 1} s",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}

package mx.gob.renvarex.ieesspp.campus.ui.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import mx.gob.renvarex.ieesspp.campus.AppContainer
import mx.gob.renvarex.ieesspp.campus.ui.Notice
import mx.gob.renvarex.ieesspp.campus.ui.ProfileAvatar
import mx.gob.renvarex.ieesspp.campus.ui.SectionLabel
import mx.gob.renvarex.ieesspp.campus.ui.openUrl
import mx.gob.renvarex.ieesspp.campus.ui.withToken
import mx.gob.renvarex.ieesspp.campus.ui.profile.ComposableSingletonsProfileScreen as Singletons

/** Datos del alumno, acceso a la credencial y cierre de sesión. */
@Composable
fun ProfileScreen(c: AppContainer, onOpenCredential: () -> Unit) {
    val vm = viewModel<ProfileViewModel>(factory = object : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = ProfileViewModel(c.repository) as T
    })
    val state by vm.state.collectAsStateWithLifecycle()
    val ctx = LocalContext.current
    var confirm by rememberSaveable { mutableStateOf(false) }

    val site = state.data?.site
    val detail = state.data?.detail
    val name = detail?.fullname?.takeIf { it.isNotBlank() } ?: site?.fullname ?: c.session.fullName()
    val avatar = (detail?.profileimageurl?.takeIf { it.isNotBlank() } ?: site?.userpictureurl)
        ?.withToken(c.session.token())

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        SectionLabel("Mi cuenta")
        Text("Perfil", style = MaterialTheme.typography.headlineMedium)
        if (state.fromCache) Notice("Mostrando la última información guardada.")
        state.error?.let { Notice(it, isError = true) }
        Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
            ProfileAvatar(avatar, name, 96.dp)
            Text(name, style = MaterialTheme.typography.titleLarge, modifier = Modifier.padding(top = 10.dp))
            site?.username?.takeIf { it.isNotBlank() }?.let {
                Text(it, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
        Field("Correo", detail?.email)
        Field("Matrícula", detail?.idnumber)
        Field("Programa", detail?.department)
        Field("Institución", detail?.institution)
        Field("Teléfono", detail?.phone1)

        Button(onClick = onOpenCredential, modifier = Modifier.fillMaxWidth()) { Text("Ver mi credencial") }
        OutlinedButton(
            onClick = { openUrl(ctx, "https://aulavirtual.example/moodle/") },
            modifier = Modifier.fillMaxWidth(),
            content = Singletons.openCampusLabel,
        )
        OutlinedButton(
            onClick = { confirm = true },
            modifier = Modifier.fillMaxWidth(),
            content = Singletons.logoutLabel,
        )
    }

    if (confirm) {
        AlertDialog(
            onDismissRequest = { confirm = false },
            title = Singletons.logoutDialogTitle,
            text = Singletons.logoutDialogText,
            confirmButton = {
                TextButton(onClick = { confirm = false; vm.logout() }, content = Singletons.confirmLogoutLabel)
            },
            dismissButton = {
                TextButton(onClick = { confirm = false }, content = Singletons.cancelLabel)
            },
        )
    }
}

/** Un dato del perfil; no se muestra si está vacío. */
@Composable
private fun Field(label: String, value: String?) {
    if (value.isNullOrBlank()) return
    Column {
        SectionLabel(label)
        Text(value, style = MaterialTheme.typography.bodyLarge)
    }
}

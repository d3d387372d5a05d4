/*
 * Shows either the login screen or the main tabbed app, depending on the session's loggedIn flow,
 * and wires the tabbed app's navigation. MainScaffold owns one nav controller that both the
 * floating bottom bar and the NavHost use. The bar derives its highlighted item from the current
 * back stack entry. All bar clicks and most screen callbacks go through goTo. A course id kept in
 * saveable state carries a choice from the Courses screen into the SophIA screen.
 */
package mx.gob.renvarex.ieesspp.campus.ui

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import mx.gob.renvarex.ieesspp.campus.AppContainer
import mx.gob.renvarex.ieesspp.campus.ui.courses.CoursesScreen
import mx.gob.renvarex.ieesspp.campus.ui.credential.CredentialScreen
import mx.gob.renvarex.ieesspp.campus.ui.login.LoginScreen
import mx.gob.renvarex.ieesspp.campus.ui.messages.MessagesScreen
import mx.gob.renvarex.ieesspp.campus.ui.portal.PortalScreen
import mx.gob.renvarex.ieesspp.campus.ui.profile.ProfileScreen
import mx.gob.renvarex.ieesspp.campus.ui.sophia.SophiaScreen
import mx.gob.renvarex.ieesspp.campus.ui.tasks.TasksScreen
import mx.gob.renvarex.ieesspp.campus.ui.theme.Gold as gold

/**
 * Tasks has no bar item; it is reached from the portal, and while it shows, the bar highlights
 * Portal.
 */
private const val TASKS_ROUTE = "tasks"

/** Credencial: se abre desde Perfil, sin botón propio en la barra. */
private const val CREDENTIAL_ROUTE = "credential"

/**
 * Pops back to Portal and saves the state of the popped screens, skips a duplicate copy at the
 * top, and restores any saved state of the target; e.g. from Portal → Courses, goTo(Sophia) leaves
 * Portal → Sophia with Courses' state kept for later.
 */
private fun NavHostController.goTo(route: String) =
    navigate(route) {
        popUpTo(Tab.Portal.route) { saveState = true }
        launchSingleTop = true
        restoreState = true
    }

/** Raíz: si hay sesión muestra las pestañas; si no, el login. */
@Composable
fun AppRoot(c: AppContainer) {
    // Collection runs only while the lifecycle is at least STARTED; a change in loggedIn swaps the
    // whole subtree, so a new login gets a fresh MainScaffold with its own nav controller.
    val loggedIn by c.session.loggedIn.collectAsStateWithLifecycle()
    if (loggedIn) MainScaffold(c) else LoginScreen(c)
}

@Composable
private fun MainScaffold(c: AppContainer) {
    val nav = rememberNavController()
    // Reading the entry as state makes the bar recompose after every navigation, so the highlight
    // follows back presses as well as clicks.
    val entry by nav.currentBackStackEntryAsState()
    val currentRoute = entry?.destination?.route
    // Curso elegido en Cursos: SophIA lo preselecciona en el formulario de ticket.
    var sophiaCourse by rememberSaveable { mutableStateOf<Long?>(null) }

    Scaffold(
        // Barra flotante: redondeada, con borde y el destino activo
        // resaltado con su etiqueta.
        bottomBar = {
            Box(
                Modifier
                    .fillMaxWidth()
                    .navigationBarsPadding()
                    .padding(horizontal = 20.dp, vertical = 10.dp)
            ) {
            Surface(
                shape = RoundedCornerShape(32.dp),
                color = MaterialTheme.colorScheme.surface,
                border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
                shadowElevation = 10.dp,
            ) {
                Row(
                    Modifier.fillMaxWidth().padding(6.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                // A tab is selected for its own route or for a child route it owns; e.g. on
                // "credential" the Profile item is highlighted, and on "tasks" the Portal item is.
                Tab.entries.forEach { tab ->
                    val selected = currentRoute == tab.route ||
                        (tab == Tab.Portal && currentRoute == TASKS_ROUTE) ||
                        (tab == Tab.Profile && currentRoute == CREDENTIAL_ROUTE)
                    // Using goTo here means tapping the already active tab does not stack another
                    // copy of it.
                    NavItem(tab, selected, onClick = { nav.goTo(tab.route) })
                }
            }}
            }
        },
        containerColor = MaterialTheme.colorScheme.background,
    ) { padding ->
        NavHost(
            navController = nav,
            startDestination = Tab.Portal.route,
            modifier = Modifier.padding(padding),
        ) {
            composable(Tab.Portal.route) {
                PortalScreen(
                    c = c,
                    onGoTasks = { nav.goTo(TASKS_ROUTE) },
                    onGoMessages = { nav.goTo(Tab.Messages.route) },
                )
            }
            composable(Tab.Courses.route) {
                // The id is stored before navigating, so SophiaScreen composes with the new course
                // already set.
                CoursesScreen(c) { id -> sophiaCourse = id; nav.goTo(Tab.Sophia.route) }
            }
            // sophiaCourse keeps its last value after leaving SophIA, so a later visit from the
            // bar gets the same preselected course.
            composable(Tab.Sophia.route) { SophiaScreen(c, sophiaCourse) }
            composable(Tab.Messages.route) { MessagesScreen(c) }
            // Plain navigate, not goTo: the credential screen is pushed on top of Profile, and
            // back returns to Profile.
            composable(Tab.Profile.route) { ProfileScreen(c) { nav.navigate(CREDENTIAL_ROUTE) } }
            composable(TASKS_ROUTE) { TasksScreen(c) } // acceso desde el portal
            composable(CREDENTIAL_ROUTE) { CredentialScreen(c) }
        }
    }
}

@Composable
private fun NavItem(tab: Tab, selected: Boolean, onClick: () -> Unit) {
    // Animates the fill between primary and transparent when selection changes, rather than
    // switching it at once.
    val bg by animateColorAsState(
        if (selected) MaterialTheme.colorScheme.primary else Color.Transparent,
        label = "tabBg",
    )
    val content = if (selected) {
        MaterialTheme.colorScheme.onPrimary
    } else {
        MaterialTheme.colorScheme.onSurfaceVariant
    }
    // animateContentSize smooths the width change when the label appears and the horizontal
    // padding grows from 14 to 18 dp.
    Row(
        modifier = Modifier
            .animateContentSize()
            .clip(RoundedCornerShape(26.dp))
            .background(bg)
            .clickable(role = Role.Tab, onClick = onClick)
            .semantics { this.selected = selected; role = Role.Tab }
            .padding(
                horizontal = if (selected) 18.dp else 14.dp,
                vertical = 12.dp,
            ),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = tab.icon,
            contentDescription = tab.label,
            tint = if (selected) gold else MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // Only the selected item shows its label; unselected items are icon only and rely on the
        // icon's content description for their name.
        if (selected) {
            Text(
                tab.label,
                style = MaterialTheme.typography.labelLarge,
                color = content,
                modifier = Modifier.padding(start = 8.dp),
            )
        }
    }
}

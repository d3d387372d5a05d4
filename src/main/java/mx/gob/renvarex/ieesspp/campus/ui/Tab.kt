/*
 * Enum listing five bottom-navigation destinations, each pairing a route string with a visible
 * label and an outlined Material icon; declaration order puts Sophia third of five, index 2 in
 * entries, with Portal and Courses before it and Messages and Profile after.
 */
package mx.gob.renvarex.ieesspp.campus.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.MenuBook
import androidx.compose.material.icons.outlined.Person
import androidx.compose.ui.graphics.vector.ImageVector

/** Destinos de la navegación inferior: Home + SophIA al centro + resto. */
enum class Tab(val route: String, val label: String, val icon: ImageVector) {
    Portal("portal", "Inicio", Icons.Outlined.Home),
    Courses("courses", "Cursos", Icons.Outlined.MenuBook),
    Sophia("sophia", "SophIA", Icons.Outlined.AutoAwesome),
    Messages("messages", "Mensajes", Icons.Outlined.ChatBubbleOutline),
    Profile("profile", "Perfil", Icons.Outlined.Person),
}

/*
 * Holds the fixed Spanish texts for the profile screen as composable lambdas. Because they are
 * vals of an object, each lambda is created once and every caller gets the same instance. The ones
 * with a RowScope receiver fit button content slots. The plain ones fit the logout dialog's title
 * and body.
 */
package mx.gob.renvarex.ieesspp.campus.ui.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Shared composable content for the profile screen's buttons and logout dialog.
 */
object ComposableSingletonsProfileScreen {
    /**
     * The same text also appears in confirmLogoutLabel and logoutDialogTitle, so a wording change
     * has to be made in all three.
     */
    internal val logoutLabel: @Composable (RowScope.() -> Unit) = {
        Text(
            text = "Cerrar sesi\u00f3n",
        )
    }

    internal val confirmLogoutLabel: @Composable (RowScope.() -> Unit) = {
        Text(
            text = "Cerrar sesi\u00f3n",
        )
    }

    internal val cancelLabel: @Composable (RowScope.() -> Unit) = {
        Text(
            text = "Cancelar",
        )
    }

    internal val logoutDialogText: @Composable () -> Unit = {
        Text(
            text = "Se borrar\u00e1 la informaci\u00f3n guardada en este tel\u00e9fono. Podr\u00e1s volver a entrar con tu usuario y contrase\u00f1a.",
        )
    }

    internal val logoutDialogTitle: @Composable () -> Unit = {
        Text(
            text = "Cerrar sesi\u00f3n",
        )
    }

    internal val openCampusLabel: @Composable (RowScope.() -> Unit) = {
        Text(
            text = "Abrir el Campus Virtual en el navegador",
        )
    }
}

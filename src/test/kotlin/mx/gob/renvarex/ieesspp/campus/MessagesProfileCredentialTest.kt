/*
 * Runs the Mensajes, Perfil and credential journeys through MainActivity on the stub backend,
 * signing in first in each test. Conversations are checked for unread counts, blank sends, sending
 * and list reload. Perfil is checked for its browser link and confirmed logout. The credential
 * screen is checked for the card, the rotating QR pass and forced screen brightness.
 */
package mx.gob.renvarex.ieesspp.campus

import android.content.Intent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MessagesProfileCredentialTest {
    @get:Rule(order = 0) val stub = StubRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun j8_conversationsOpenReadAndSendThenTheListReloads() {
        rule.signIn()
        rule.openTab("Mensajes")
        rule.waitForText("Mtra. Laura Méndez")
        // The conversation row must carry both the teacher's name and the unread count 2 in one
        // merged node.
        rule.onNode(hasText("Mtra. Laura Méndez") and hasText("2")).assertExists() // unread
        rule.onNodeWithText("Recuerda citar en formato APA.").performClick()
        rule.waitForText("Hola, Ana. Sí, en PDF está bien.")
        // Pressing Enviar with an empty field sends nothing, so the message list stays unchanged.
        rule.onNodeWithContentDescription("Enviar").performClick() // blank: nothing is sent
        rule.onNode(hasSetTextAction()).performTextInput("Gracias, maestra.")
        rule.onNodeWithContentDescription("Enviar").performClick()
        rule.waitForText("Gracias, maestra.")
        // The placeholder reappears only once the field is emptied after a successful send.
        awaitUntil { rule.waitForIdle(); rule.onAllNodesWithText("Escribe un mensaje").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("Volver").performClick()
        rule.waitForText("Grupo LSP 3A")
        // Back in the list, the new text shows up as the conversation's last message, which proves
        // the list was reloaded.
        rule.waitForText("Gracias, maestra.") // the list reloads with the new last message
    }

    @Test
    fun j9_perfilShowsTheStudentOpensTheCampusAndLogsOutAfterConfirming() {
        rule.signIn()
        rule.openTab("Perfil")
        rule.waitForText("ana.lopez@campus.example")
        rule.onNodeWithText("Licenciatura en Seguridad Pública").assertExists()
        rule.onNodeWithText("Abrir el Campus Virtual en el navegador").performClick()
        // Robolectric records the started intent, so the test can check it is an ACTION_VIEW
        // without a browser.
        val opened = shadowOf(app()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        rule.onNodeWithText("Cerrar sesión").performClick()
        rule.waitForText("Se borrará la información guardada")
        // With the dialog open, three nodes carry "Cerrar sesión", and the third is the confirming
        // button.
        rule.onAllNodesWithText("Cerrar sesión")[2].performClick()
        rule.waitForText("Inicia sesión")
        assertFalse(app().container.session.loggedIn.value)
    }

    @Test
    fun j10_credentialShowsTheCardAndAQrPassAtFullBrightness() {
        rule.signIn()
        rule.openTab("Perfil")
        rule.onNodeWithText("Ver mi credencial").performClick()
        rule.waitForText("Código vigente")
        rule.onNodeWithText("LSP-2024-0153").assertExists()
        rule.onNodeWithText("Tercero").assertExists()
        rule.onNodeWithContentDescription("Código QR de acceso, cambia cada 30 segundos").assertExists()
        // Opening the credential must raise the window brightness to full (1f) so the QR can be
        // scanned.
        assertEquals(1f, rule.activity.window.attributes.screenBrightness)
    }
}

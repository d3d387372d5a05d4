/*
 * Runs the Inicio, Tablero and offline journeys through MainActivity on the stub backend. Links
 * are checked through the VIEW intents the app starts. The offline test stops the stub mid-session
 * to reach the saved-data path, then checks that logout leaves nothing behind for the same user.
 */
package mx.gob.renvarex.ieesspp.campus

import android.content.Intent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PortalAndTasksTest {
    @get:Rule(order = 0) val stub = StubRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Consumes the next started activity and returns its URL only when it is an ACTION_VIEW,
     * otherwise null.
     */
    private fun openedUrl(): String? = shadowOf(app()).nextStartedActivity?.takeIf { it.action == Intent.ACTION_VIEW }?.dataString

    @Test
    fun j3_inicioGreetsShowsTheNextDeliveryMetricsAndNotices() {
        rule.signIn()
        rule.waitForText("Foro: Participación semana 6")
        rule.onNodeWithText("Ana").assertExists()
        rule.onNodeWithText("PRÓXIMA ENTREGA").assertExists()
        rule.onNode(hasText("6") and hasText("Pendientes")).assertExists()
        rule.onNodeWithText("Bienvenida al curso").assertDoesNotExist()
        rule.onNodeWithText("Ver todos").performClick()
        rule.onNodeWithText("Bienvenida al curso").assertExists()
        rule.onNodeWithText("Ver menos").assertExists()
        rule.onNodeWithText("Aviso: entrega del ensayo").performClick()
        rule.waitForText("Entreguen el ensayo en PDF.")
        rule.onNodeWithText("Ir al campus virtual").performClick()
        assertEquals("https://aulavirtual.example/moodle/", openedUrl())
        // The unread badge is found by its content description and leads to the Mensajes
        // conversation list.
        rule.onNodeWithContentDescription("Mensajes sin leer: 2").performClick()
        rule.waitForText("Recuerda citar en formato APA.")
    }

    @Test
    fun j4_tableroFiltersGroupsAndOpensAnEvent() {
        rule.signIn()
        rule.onNodeWithText("Ver tablero").performClick()
        rule.waitForText("Urgentes · 4")
        rule.onNodeWithText("Esta semana · 5").assertExists()
        rule.onNodeWithText("VENCIDAS").assertExists()
        // Tablero opens on the Urgentes filter, so a later exam is hidden until "Todas · 6" is
        // chosen.
        rule.onNodeWithText("Examen parcial de Criminología").assertDoesNotExist()
        rule.onNodeWithText("Todas · 6").performClick()
        rule.onNodeWithText("Proyecto final: Protocolo de investigación").assertExists()
        rule.onNodeWithText("Foro: Participación semana 6").performClick()
        assertEquals("https://campus.example/moodle/mod/forum/view.php?id=305", openedUrl())
    }

    @Test
    fun j11_offlineShowsThisUsersSavedDataAndLogoutClearsIt() {
        rule.signIn()
        rule.waitForText("Foro: Participación semana 6")
        // With the stub stopped, the next load fails and the screen falls back to the saved data
        // under the offline banner.
        stub.stop()
        rule.onNodeWithText("Ver tablero").performClick()
        rule.waitForText("Se muestra información guardada en tu dispositivo.")
        rule.onNodeWithText("Foro: Participación semana 6").assertExists()
        // After logout, the same user and a token are restored, yet events must throw IOException,
        // which shows logout erased the cache.
        val c = app().container
        runBlocking { c.repository.logout() }
        c.session.saveToken("t")
        c.session.saveUser(101, "Ana López Ramírez")
        assertThrows(java.io.IOException::class.java) { runBlocking { c.repository.events() } }
    }
}

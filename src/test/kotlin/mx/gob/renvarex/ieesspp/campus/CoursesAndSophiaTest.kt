/*
 * Runs three student journeys through MainActivity against the stub backend: Cursos and opening
 * SophIA from a course, SophIA's polled answers with its ticket fallback, and the ticket list with
 * seen-marking and duplicate detection. StubRule has the lower order, so it wraps the compose rule
 * and is set up before the activity launches. Each test signs in first, so it starts from the main
 * tabs.
 */
package mx.gob.renvarex.ieesspp.campus

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CoursesAndSophiaTest {
    @get:Rule(order = 0) val stub = StubRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun j5_coursesAreGroupedByCycleAndOneOpensSophiaWithIt() {
        rule.signIn()
        rule.openTab("Cursos")
        rule.waitForText("Derecho Penal II")
        rule.onNodeWithText("Primer cuatrimestre").assertExists()
        rule.onNodeWithText("Sin ciclo").assertExists()
        // The archived course from the stub must stay off the list, while cycle groups and a
        // blank-cycle group ("Sin ciclo") are shown.
        rule.onNodeWithText("Taller de Ética Profesional (archivo)").assertDoesNotExist()
        rule.onNodeWithText("62 %").assertExists()
        // Tapping a course opens SophIA for it, and the ticket form opened afterwards still
        // carries Criminología as its course.
        rule.onNodeWithText("Criminología").performClick()
        rule.waitForText("Hola Ana, soy SophIA")
        rule.onNodeWithText("Mis tickets").performClick()
        rule.onNodeWithText("Levantar un ticket a Coordinación").performClick()
        rule.onNodeWithText("Criminología").assertExists()
    }

    @Test
    fun j6_sophiaAnswersAfterPollingAndOffersTheTicketChipWithoutAMatch() {
        rule.signIn()
        rule.openTab("SophIA")
        rule.waitForText("Hola Ana, soy SophIA")
        rule.onNodeWithText("Escribe tu duda…").performTextInput("  Olvidé mi contraseña  ")
        rule.onNodeWithContentDescription("Enviar").performClick()
        rule.waitForText("Usa «¿Olvidaste tu contraseña?»")
        rule.onNodeWithText("Olvidé mi contraseña").assertExists()
        rule.onNodeWithText("No me llega el correo").assertExists()
        // A question the stub has no answer for yields the no-match reply plus a "Levantar un
        // ticket" chip that opens the Coordinación ticket form.
        rule.onNodeWithText("Escribe tu duda…").performTextInput("¿Hay estacionamiento?")
        rule.onNodeWithContentDescription("Enviar").performClick()
        rule.waitForText("No encontré una respuesta")
        rule.onNodeWithText("Levantar un ticket").performClick()
        rule.onNodeWithText("Ticket a Coordinación").assertExists()
    }

    @Test
    fun j7_ticketsAreMarkedSeenCreatedAndDuplicatesReported() {
        rule.signIn()
        rule.openTab("SophIA")
        rule.waitForText("Hola Ana")
        rule.onNodeWithText("Mis tickets").performClick()
        rule.waitForText("No aparece mi calificación del primer parcial")
        // The answered new ticket is marked seen once: the unread count "1" leaves the tab.
        awaitUntil { rule.waitForIdle(); rule.onAllNodesWithText("1").fetchSemanticsNodes().isEmpty() }
        // The check goes past the UI to the repository, so it proves the seen mark reached the
        // stub and not just the badge.
        assertEquals(0, runBlocking { app().container.repository.sophiaTickets().sinLeer })
        // The same ticket is sent twice. The second send must be reported as a duplicate of
        // SOP-00048 and must not add a second "Duda de horario" row.
        repeat(2) {
            rule.onNodeWithText("Levantar un ticket a Coordinación").performClick()
            rule.onNodeWithText("Académico").performClick()
            rule.onNodeWithText("Asunto").performTextInput("Duda de horario")
            rule.onNodeWithText("Describe el problema").performTextInput("No veo el horario del parcial.")
            rule.onNodeWithText("Enviar ticket").performClick()
            rule.waitForText("SOP-00048")
        }
        rule.onNodeWithText("Ya tenías un ticket similar abierto (SOP-00048). Coordinación le dará seguimiento.").assertExists()
        assertEquals(1, rule.onAllNodesWithText("Duda de horario").fetchSemanticsNodes().size)
    }
}

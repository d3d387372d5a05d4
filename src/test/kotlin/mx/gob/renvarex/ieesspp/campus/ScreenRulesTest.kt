/*
 * Checks the date and grouping rules of Inicio, Tablero and Cursos on canned data. signInWith
 * makes FakeServer answer the calendar call with given events and every other call with one
 * user-and-token object, then logs in. Event times come from nowSec and midnight, so the filters
 * are tested around local day boundaries.
 */
package mx.gob.renvarex.ieesspp.campus

import androidx.activity.compose.setContent
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.time.LocalDate
import java.time.ZoneId
import mx.gob.renvarex.ieesspp.campus.data.CourseItem
import mx.gob.renvarex.ieesspp.campus.ui.UiState
import mx.gob.renvarex.ieesspp.campus.ui.courses.CoursesScreen
import mx.gob.renvarex.ieesspp.campus.ui.nowSec
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The screens' own rules (Inicio, Tablero, Cursos) on canned data. */
@RunWith(RobolectricTestRunner::class)
class ScreenRulesTest {
    @get:Rule(order = 0) val server = FakeServer { _, _ -> 200 to "{}" }
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Epoch seconds of local midnight plusDays from today, for example midnight(2) is the start of
     * the day after tomorrow.
     */
    private fun midnight(plusDays: Long) =
        LocalDate.now().plusDays(plusDays).atStartOfDay(ZoneId.systemDefault()).toEpochSecond()

    /** Signs in and serves [events] (name to timesort) from the calendar. */
    private fun signInWith(vararg events: Pair<String, Long>) {
        // Each event gets its index as id and an empty url.
        val json = events.mapIndexed { i, (name, t) -> """{"id":$i,"name":"$name","timesort":$t,"url":""}""" }
        server.answer = { _, f ->
            200 to when (f["wsfunction"]) {
                "core_calendar_get_action_events_by_timesort" -> """{"events":$json}"""
                else -> """{"userid":7,"fullname":"Eva Ruiz","token":"t"}"""
            }
        }
        loginAsStudent()
        rule.waitForText("Avisos institucionales")
    }

    @Test
    fun inicioFallsBackToTheOverdueDeliveryAndCountsItThisWeek() {
        // Both events are overdue. Inicio shows the older "Antiguo" as ENTREGA VENCIDA, and both
        // count as pending and this week.
        signInWith("Reciente" to nowSec() - 3_600, "Antiguo" to nowSec() - 86_400 * 3)
        rule.waitForText("ENTREGA VENCIDA")
        rule.onNodeWithText("Antiguo").assertExists()
        rule.onNodeWithText("Reciente").assertDoesNotExist()
        rule.onNode(hasText("2") and hasText("Pendientes")).assertExists()
        rule.onNode(hasText("2") and hasText("Esta semana")).assertExists()
    }

    @Test
    fun tableroFiltersStopAtLocalMidnights() {
        // Around the midnights, Urgentes holds "Vencida" and "Mañana tarde" (2), "Esta semana"
        // adds "Pasado" and "Sexto día" (4), and "Séptimo día" falls one minute after midnight(7),
        // so only "Todas" (5) includes it.
        signInWith(
            "Vencida" to nowSec() - 60,
            "Mañana tarde" to midnight(2) - 60,
            "Pasado" to midnight(2) + 60,
            "Sexto día" to midnight(7) - 60,
            "Séptimo día" to midnight(7) + 60,
        )
        rule.onNodeWithText("Ver tablero").performClick()
        rule.waitForText("Urgentes · 2")
        rule.onNodeWithText("Esta semana · 4").assertExists()
        rule.onNodeWithText("Todas · 5").assertExists()
        rule.onNodeWithText("MAÑANA").assertExists()
        rule.onNodeWithText("Pasado").assertDoesNotExist()
        rule.onNodeWithText("Esta semana · 4").performClick()
        rule.onNodeWithText("Sexto día").assertExists()
        rule.onNodeWithText("Séptimo día").assertDoesNotExist()
        rule.onNodeWithText("VENCIDAS").assertExists()
    }

    @Test
    fun coursesGroupByCycleInOrderOfFirstAppearanceWithBlankCyclesApart() {
        // The blank cycle "  " forms a "Sin ciclo" group after "Primero", even though Biología
        // comes before Cálculo.
        val courses = listOf(
            CourseItem(id = 1, fullname = "Álgebra", cycle = "Primero"),
            CourseItem(id = 2, fullname = "Biología", cycle = "  "),
            CourseItem(id = 3, fullname = "Cálculo", cycle = "Primero"),
        )
        // CoursesScreen is drawn directly with a loaded UiState, so no server call affects the
        // order.
        rule.activity.setContent { CoursesScreen(UiState(loading = false, data = courses), {}, {}) }
        // Vertical order is read from each node's top edge.
        fun top(text: String) = rule.onNodeWithText(text).getUnclippedBoundsInRoot().top
        assertTrue(top("Primero") < top("Cálculo"))
        assertTrue(top("Cálculo") < top("Sin ciclo"))
        assertTrue(top("Sin ciclo") < top("Biología"))
    }
}

/*
 * Runs the start, login and navigation journeys through MainActivity on the stub backend. The
 * tests cover login validation and error mapping, a suspended account, session persistence across
 * a fresh AppContainer, logout on an expired token, bottom-bar selection with back navigation, and
 * loading of compiled resources. assertTabLit identifies the lit tab as the bottom-bar node that
 * has the label as content description and is selected.
 */
package mx.gob.renvarex.ieesspp.campus

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartAndLoginTest {
    @get:Rule(order = 0) val stub = StubRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    private fun assertTabLit(label: String) =
        rule.onNode(hasContentDescription(label) and isSelected()).assertExists()

    @Test
    fun j1_startShowsLoginThenTabsAndTheSessionOutlivesARestart() {
        rule.onNodeWithText("Inicia sesión").assertExists()
        rule.signIn()
        assertTabLit("Inicio")
        // A new AppContainer reads the stored session, so it must still be logged in as user 101.
        val restarted = AppContainer(app()).session
        assertTrue(restarted.loggedIn.value)
        assertEquals(101L, restarted.userId())
    }

    @Test
    fun theAppsResourcesLoadFromTheCompiledTable() {
        assertEquals("IEESSPP Campus", app().getString(R.string.app_name))
        // Looking up a font resource as a string yields its file path in the compiled table.
        assertEquals("res/font/gibson_semibold.ttf", app().resources.getString(R.font.gibson_semibold))
    }

    @Test
    fun j2_loginValidatesMapsErrorsAndSignsIn() {
        // An empty form is rejected locally with a prompt, and a wrong password then gets the
        // mapped credentials error.
        rule.onNodeWithText("Entrar").performClick()
        rule.onNodeWithText("Escribe tu usuario y contraseña.").assertExists()
        rule.onNodeWithText("Usuario").performTextInput(USER)
        rule.onNodeWithText("Contraseña").performTextInput("mala")
        rule.onNodeWithText("Entrar").performClick()
        rule.waitForText("Usuario o contraseña incorrectos.")
        rule.onNodeWithText("Contraseña").performTextClearance()
        rule.onNodeWithText("Contraseña").performTextInput(PASS)
        rule.onNodeWithText("Entrar").performClick()
        rule.waitForText("Avisos institucionales")
        assertTrue(app().container.session.loggedIn.value)
    }

    @Test
    fun j2_suspendedAccountGetsItsMessage() {
        // jorge.ruiz is the stub's inactive account, whose login maps to the not-active message.
        rule.onNodeWithText("Usuario").performTextInput("jorge.ruiz")
        rule.onNodeWithText("Contraseña").performTextInput(PASS)
        rule.onNodeWithText("Entrar").performClick()
        rule.waitForText("Tu cuenta no está activa.")
    }

    @Test
    fun j12_anExpiredTokenReturnsToTheLoginScreen() {
        rule.signIn()
        // Replacing the token with a stale one makes the next Cursos load fail on the session and
        // return to login.
        app().container.session.saveToken("caducado")
        rule.openTab("Cursos")
        rule.waitForText("Inicia sesión")
        assertFalse(app().container.session.loggedIn.value)
    }

    @Test
    fun j13_bottomBarLightsTheCurrentTabAndBackReturnsToInicio() {
        rule.signIn()
        listOf("Inicio", "Cursos", "SophIA", "Mensajes", "Perfil").forEach {
            rule.onNode(hasContentDescription(it)).assertExists()
        }
        rule.openTab("Cursos")
        assertTabLit("Cursos")
        // Back from Cursos lands on Inicio, and opening Tablero from there keeps Inicio lit.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.waitForIdle()
        assertTabLit("Inicio")
        rule.onNodeWithText("Ver tablero").performClick()
        rule.waitForText("Urgentes")
        assertTabLit("Inicio")
    }
}

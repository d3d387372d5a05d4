/*
 * Checks the repository and session rules against a FakeServer whose answer lambda each test
 * swaps, so every assertion pins one server reply to the exception, message, sent form or session
 * state it produces. The fails helper runs a suspend call under runBlocking and returns the
 * expected exception so its message can be compared. repo and session are getters that read
 * app().container on every use.
 */
package mx.gob.renvarex.ieesspp.campus

import java.io.IOException
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import mx.gob.renvarex.ieesspp.campus.data.AuthException
import mx.gob.renvarex.ieesspp.campus.data.MoodleException
import mx.gob.renvarex.ieesspp.campus.data.SophiaTurn
import mx.gob.renvarex.ieesspp.campus.data.userMessage
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.HttpException
import retrofit2.Response

/** The data layer's rules against a canned server. */
@RunWith(RobolectricTestRunner::class)
class DataRulesTest {
    @get:Rule val server = FakeServer { _, _ -> 200 to "{}" }
    private val repo get() = app().container.repository
    private val session get() = app().container.session

    /**
     * reified lets E::class.java be resolved at the call site, and block is noinline because it is
     * captured inside the lambda passed to assertThrows.
     */
    private inline fun <reified E : Throwable> fails(noinline block: suspend () -> Unit): E =
        assertThrows(E::class.java) { runBlocking { block() } }

    @Test
    fun loginErrorCodesBecomeMessagesAndAFailedSiteInfoLeavesNoSession() {
        // Only the "largo" row uses this 140-character error text, and its expected result is the
        // generic login message rather than that text.
        val long = "x".repeat(140)
        // Each known errorcode maps to its fixed message whatever the error text. The unmapped
        // code "otro" keeps the server's short text as is.
        mapOf(
            "usernotconfirmed" to "Tu cuenta no está activa. Comunícate con Coordinación Académica.",
            "forcepasswordchangenotice" to "Debes actualizar tu contraseña en el Campus Virtual (desde el navegador) antes de usar la app.",
            "sitemaintenance" to "El Campus Virtual está en mantenimiento. Inténtalo más tarde.",
            "enablewsdescription" to "El acceso desde la app no está disponible por el momento.",
            "otro" to "Mensaje breve",
            "largo" to "No fue posible iniciar sesión. Verifica tus datos e inténtalo de nuevo.",
        ).forEach { (code, message) ->
            val raw = if (code == "largo") long else "Mensaje breve"
            server.answer = { _, _ -> 200 to """{"error":"$raw","errorcode":"$code"}""" }
            assertEquals(message, fails<MoodleException> { repo.login(" eva ", " clave ") }.message)
        }
        // The username is sent trimmed, while the password keeps its surrounding spaces.
        assertEquals("eva", server.forms.last()["username"])
        assertEquals(" clave ", server.forms.last()["password"])

        server.answer = { path, _ -> if (path.endsWith("token.php")) 200 to """{"token":"t"}""" else 500 to "" }
        fails<HttpException> { repo.login("eva", "clave") }
        assertNull(session.token())
        assertFalse(session.loggedIn.value)
    }

    @Test
    fun wsTurnsMoodleExceptionsIntoMessagesAndAnInvalidTokenIntoALogout() {
        fakeSession()
        server.answer = { _, _ -> 200 to """{"exception":"moodle_exception","errorcode":"nopermissions","message":"Sin permiso"}""" }
        assertEquals("Sin permiso", fails<MoodleException> { repo.events() }.message)
        server.answer = { _, _ -> 200 to """{"exception":"moodle_exception","errorcode":"x"}""" }
        assertEquals("El Campus Virtual no pudo atender la solicitud.", fails<MoodleException> { repo.news() }.message)
        // Ordinary Moodle errors leave the session logged in. Only invalidtoken, below, logs out.
        assertTrue(session.loggedIn.value)

        server.answer = { _, _ -> 200 to """{"exception":"moodle_exception","errorcode":"invalidtoken","message":"m"}""" }
        fails<AuthException> { repo.courses() }
        assertFalse(session.loggedIn.value)
        // After the logout no token remains, so the next call must fail before sending any form.
        val sent = server.forms.size
        fails<AuthException> { repo.courses() } // no token: nothing is sent
        assertEquals(sent, server.forms.size)
    }

    @Test
    fun cachedServesTheNetworkFirstThenThisUsersCacheButNeverOnSessionErrors() {
        fakeSession()
        // The hidden course 6 is dropped and the rest come back ordered by fullname ("A" before
        // "b").
        server.answer = { _, _ -> 200 to """[{"id":5,"fullname":"b"},{"id":6,"fullname":"Z","hidden":true},{"id":7,"fullname":"A"}]""" }
        val fresh = runBlocking { repo.courses() }
        assertFalse(fresh.fromCache)
        assertEquals(listOf("A", "b"), fresh.data.map { it.fullname })

        // A 500 after a successful load is answered from the cache, which is flagged fromCache and
        // holds identical data.
        server.answer = { _, _ -> 500 to "" }
        val saved = runBlocking { repo.courses() }
        assertTrue(saved.fromCache)
        assertEquals(fresh.data, saved.data)

        // The cache belongs to user 7, so user 8 gets the network error instead of the saved list.
        session.saveUser(8, "Otro") // another account on the same phone sees none of it
        fails<HttpException> { repo.courses() }

        session.saveUser(7, "Eva Ruiz")
        // Even for the cached user, an invalidtoken reply throws AuthException instead of falling
        // back to the cache.
        server.answer = { _, _ -> 200 to """{"exception":"e","errorcode":"invalidtoken"}""" }
        fails<AuthException> { repo.courses() }
    }

    @Test
    fun sophiaRefusalsAndWhatChatAndTicketsSend() {
        fakeSession()
        // SophIA refusals: an error text is passed through, a bare ok:false gets the generic text,
        // and a non-JSON body gets the unavailable message.
        server.answer = { _, _ -> 200 to """{"ok":false,"error":"Fuera de servicio"}""" }
        assertEquals("Fuera de servicio", fails<MoodleException> { repo.sophiaTickets() }.message)
        server.answer = { _, _ -> 200 to """{"ok":false}""" }
        assertEquals("SophIA no pudo atender la solicitud.", fails<MoodleException> { repo.sophiaContext() }.message)
        server.answer = { _, _ -> 200 to "<html>" }
        assertEquals("SophIA no está disponible por el momento.", fails<MoodleException> { repo.sophiaPoll("q") }.message)

        server.answer = { _, _ -> 200 to """{"ok":true,"pendiente":true,"id":"q"}""" }
        // Ten alternating turns of 351 characters each, odd numbers being the user's. Only turns 5
        // to 10 are sent (6 entries), starting with user turn 5 ("u"), each cut to 300 characters,
        // while the 450-character message is cut to 400.
        val turns = (1..10).map { SophiaTurn(it % 2 == 1, "$it" + "y".repeat(350)) }
        runBlocking { repo.sophiaChat("m".repeat(450), turns) }
        val form = server.forms.last()
        assertEquals(400, form["mensaje"]!!.length)
        val hist = Json.parseToJsonElement(form["historial"]!!).jsonArray.map { it.jsonObject }
        assertEquals(6, hist.size)
        assertEquals("u", hist[0]["r"]!!.jsonPrimitive.content)
        assertTrue(hist[0]["t"]!!.jsonPrimitive.content.startsWith("5y"))
        assertEquals(300, hist[0]["t"]!!.jsonPrimitive.content.length)

        server.answer = { _, _ -> 200 to """{"ok":true,"ticket":{"folio":"F"}}""" }
        // A courseId of null or 0 sends no course_id, and 5 sends "5".
        listOf(null, 0L, 5L).forEach { runBlocking { repo.sophiaCreateTicket("OTRO", "t", "d", it, false, turns) } }
        assertEquals(listOf(null, null, "5"), server.forms.takeLast(3).map { it["course_id"] })

        // HTTP 401 means AuthException and logout even though the body says ok:true.
        server.answer = { _, _ -> 401 to """{"ok":true}""" }
        fails<AuthException> { repo.sophiaMarkSeen(1) }
        assertFalse(session.loggedIn.value)
    }

    @Test
    fun gestorTellsASessionRefusalFromOtherRefusals() {
        fakeSession()
        // Gestor replies: 401 becomes AuthException, an error text is passed through, a 500
        // without text gets the pass message, and a non-JSON body gets the unexpected-reply
        // message.
        server.answer = { _, _ -> 401 to """{"ok":false,"error":"Sesión no válida"}""" }
        fails<AuthException> { repo.accessCredential() }
        server.answer = { _, _ -> 200 to """{"ok":false,"error":"Pase suspendido"}""" }
        assertEquals("Pase suspendido", fails<MoodleException> { repo.accessCredential() }.message)
        server.answer = { _, _ -> 500 to """{"ok":false}""" }
        assertEquals("No fue posible obtener tu pase de acceso.", fails<MoodleException> { repo.accessCredential() }.message)
        server.answer = { _, _ -> 200 to "<html>" }
        assertEquals("Respuesta inesperada del Gestor Académico.", fails<MoodleException> { repo.accessCredential() }.message)
    }

    @Test
    fun userMessageNamesEachKindOfFailure() {
        // userMessage keeps a MoodleException's text, puts the HTTP status in parentheses, and
        // gives fixed texts for IO, serialization and any other failure.
        assertEquals("Sin permiso", MoodleException("Sin permiso").userMessage())
        assertEquals(
            "El Campus Virtual no respondió correctamente (503).",
            HttpException(Response.error<Any>(503, "".toResponseBody())).userMessage(),
        )
        assertEquals("Sin conexión con el Campus Virtual.", IOException().userMessage())
        assertEquals("Respuesta inesperada del servidor.", SerializationException().userMessage())
        assertEquals("Ocurrió un error. Inténtalo de nuevo.", IllegalStateException().userMessage())
    }
}

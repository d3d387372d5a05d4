/*
 * Drives the login, chat, credential and SophIA view models against a FakeServer and checks their
 * rules by what they send and what state they expose. Each test swaps in its own server answer;
 * every request's form is kept in server.forms, and sent counts the forms with a given pair to
 * prove how many requests went out. Waiting is done with awaitUntil, which runs the main looper
 * until a state flag settles or its real-time timeout fails the test.
 */
package mx.gob.renvarex.ieesspp.campus

import java.time.Duration
import kotlinx.coroutines.runBlocking
import mx.gob.renvarex.ieesspp.campus.data.SophiaChip
import mx.gob.renvarex.ieesspp.campus.data.SophiaTicket
import mx.gob.renvarex.ieesspp.campus.data.SophiaTurn
import mx.gob.renvarex.ieesspp.campus.ui.credential.CredentialViewModel
import mx.gob.renvarex.ieesspp.campus.ui.credential.PassState
import mx.gob.renvarex.ieesspp.campus.ui.login.LoginViewModel
import mx.gob.renvarex.ieesspp.campus.ui.messages.ChatViewModel
import mx.gob.renvarex.ieesspp.campus.ui.sophia.SophiaViewModel
import mx.gob.renvarex.ieesspp.campus.ui.sophia.TICKET_CHIP
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The view models' rules against a canned server. */
@RunWith(RobolectricTestRunner::class)
class ViewModelRulesTest {
    /**
     * Answers 200 with an empty JSON object until a test assigns its own answer.
     */
    @get:Rule val server = FakeServer { _, _ -> 200 to "{}" }
    private val repo get() = app().container.repository
    /**
     * Counts are cumulative over the whole test, so later checks compare against totals that
     * include earlier requests.
     */
    private fun sent(key: String, value: String) = server.forms.count { it[key] == value }

    private fun sophia(reply: () -> Pair<Int, String>): SophiaViewModel {
        fakeSession()
        // The context request gets the name Eva, which the greeting asserted below depends on;
        // every other request calls reply afresh, so a test can change what reply returns between
        // sends.
        server.answer = { _, f -> if (f["action"] == "context") 200 to """{"ok":true,"nombre":"Eva"}""" else reply() }
        // Returns only after the first load ends, so the greeting turn is already present.
        return SophiaViewModel(repo).also { vm -> awaitUntil { !vm.ui.value.loading } }
    }

    @Test
    fun sophiaStopsPollingAfterThirtyTriesAndOffersATicket() {
        val vm = sophia { 200 to """{"ok":true,"pendiente":true,"id":"q"}""" }
        assertTrue(vm.ui.value.turns.single().text.startsWith("Hola Eva, soy SophIA"))
        vm.send("  hola  ")
        // Each loop moves the looper clock two seconds, which lets all thirty timed polls pass
        // within awaitUntil's real-time limit.
        awaitUntil(step = Duration.ofSeconds(2)) { !vm.ui.value.sending }
        assertEquals(30, sent("action", "chat_poll"))
        // The sent text "  hola  " is recorded trimmed.
        assertEquals(SophiaTurn(true, "hola"), vm.ui.value.turns.last())
        assertEquals(listOf(TICKET_CHIP), vm.ui.value.chips)
        assertTrue(vm.ui.value.banner!!.startsWith("SophIA está tardando más de lo normal."))
    }

    @Test
    fun sophiaChipsFollowTheReplyAndFailuresOfferATicket() {
        var reply = 200 to """{"ok":true,"respuesta":"R","chips":[{"l":"X","m":"x"}],"sugerir_ticket":true}"""
        val vm = sophia { reply }
        // Sends one message and returns the chips once sending ends.
        fun ask(): List<SophiaChip> { vm.send("p"); awaitUntil { !vm.ui.value.sending }; return vm.ui.value.chips }
        assertEquals(listOf(SophiaChip("X", "x")), ask())
        // The reply without chips but with sugerir_ticket yields only the ticket chip, and its
        // bold markers are gone from the shown text.
        reply = 200 to """{"ok":true,"respuesta":"**R2**","sugerir_ticket":true}"""
        assertEquals(listOf(TICKET_CHIP), ask())
        assertEquals("R2", vm.ui.value.turns.last().text)
        reply = 200 to """{"ok":true,"respuesta":"R3"}"""
        assertEquals(emptyList<SophiaChip>(), ask())
        reply = 200 to """{"ok":false,"error":"Caída"}"""
        assertEquals(listOf(TICKET_CHIP), ask())
        assertEquals("Caída", vm.ui.value.banner)
        // A blank message must not add a chat request, so the count is taken first.
        val chats = sent("action", "chat")
        vm.send("   ")
        assertEquals(chats, sent("action", "chat"))
        // A 401 reply ends the session and leaves no banner.
        reply = 401 to "{}"
        ask()
        assertNull(vm.ui.value.banner)
        assertFalse(app().container.session.loggedIn.value)
    }

    @Test
    fun sophiaTicketFormAndMarkSeenRules() {
        val vm = sophia { 200 to """{"ok":true,"duplicado":true,"ticket":{"folio":"SOP-1"}}""" }
        // A blank category opens the form as OTRO.
        vm.openForm(" ")
        assertEquals("OTRO", vm.ui.value.showForm)
        var done = 0
        vm.createTicket("OTRO", " t ", " d ", null, true) { done++ }
        // Sent while the first ticket is in flight, so only one create_ticket request and one
        // callback result.
        vm.createTicket("OTRO", "t", "d", null, true) { done++ } // in flight: ignored
        awaitUntil { done == 1 && !vm.ui.value.creating }
        assertEquals(1, sent("action", "create_ticket"))
        assertEquals("t", server.forms.first { it["action"] == "create_ticket" }["titulo"])
        assertNull(vm.ui.value.showForm)
        assertEquals("Ya tenías un ticket similar abierto (SOP-1). Coordinación le dará seguimiento.", vm.ui.value.toastCreated)

        // Only a ticket marked nuevo is reported, and the same id only once, so three calls give
        // one mark_seen request.
        vm.markSeen(SophiaTicket(id = 3, nuevo = true))
        vm.markSeen(SophiaTicket(id = 3, nuevo = true))
        vm.markSeen(SophiaTicket(id = 4, nuevo = false))
        awaitUntil { sent("action", "mark_seen") == 1 }
        assertEquals(0, vm.ui.value.sinLeer)
        assertEquals(1, sent("action", "mark_seen"))
    }

    @Test
    fun loginValidatesBeforeAnyRequestAndIgnoresRepeatTaps() {
        server.answer = { _, _ -> 200 to """{"error":"x","errorcode":"invalidlogin"}""" }
        val vm = LoginViewModel(repo)
        // A user made only of spaces counts as empty, so neither call reaches the server.
        vm.login("   ", "clave")
        assertEquals("Escribe tu usuario y contraseña.", vm.state.value.error)
        vm.login("eva", "")
        assertEquals("Escribe tu usuario y contraseña.", vm.state.value.error)
        assertEquals(0, server.forms.size)
        vm.login("eva", "clave")
        // The second tap comes while the first login is loading and sends nothing.
        vm.login("eva", "clave")
        awaitUntil { !vm.state.value.loading }
        assertEquals(1, server.forms.size)
        assertEquals("Usuario o contraseña incorrectos.", vm.state.value.error)
    }

    @Test
    fun chatSendsTrimmedTextOnceAndShowsASendFailure() {
        fakeSession()
        var sendReply = "[]"
        server.answer = { _, f ->
            200 to if (f["wsfunction"] == "core_message_send_messages_to_conversation") sendReply else """{"id":1}"""
        }
        val vm = ChatViewModel(repo, 1)
        var sentOk = 0
        // The blank text is dropped, " hola " goes out trimmed, and "otra", sent while that one is
        // in flight, never goes out.
        vm.send("   ") { sentOk++ }
        vm.send(" hola ") { sentOk++ }
        vm.send("otra") { sentOk++ }
        awaitUntil { !vm.sending.value && sentOk == 1 }
        assertEquals(1, sent("messages[0][text]", "hola"))
        assertEquals(0, sent("messages[0][text]", "otra"))
        // An exception body becomes sendError and the success callback is not called again.
        sendReply = """{"exception":"e","errorcode":"x","message":"No se pudo enviar"}"""
        vm.send("de nuevo") { sentOk++ }
        awaitUntil { !vm.sending.value && vm.sendError.value != null }
        assertEquals("No se pudo enviar", vm.sendError.value)
        assertEquals(1, sentOk)
    }

    @Test
    fun credentialRenewsBeforeExpiryAndWaitsLongerAfterASessionRefusal() {
        fakeSession()
        var reply = 200 to """{"ok":true,"qr":"Q","expira_en":30}"""
        server.answer = { _, _ -> reply }
        val vm = CredentialViewModel(repo)
        assertEquals(PassState.Loading, vm.pass.value)
        // The returned value is the wait before the next renewal: a 30-second pass is renewed at
        // 27 000 ms, and a 2-second pass still waits 3 000 ms.
        assertEquals(27_000L, runBlocking { vm.refreshPass() })
        assertEquals("Q", (vm.pass.value as PassState.Ready).cred.qr)
        reply = 200 to """{"ok":true,"qr":"Q","expira_en":2}"""
        assertEquals(3_000L, runBlocking { vm.refreshPass() })
        reply = 401 to """{"ok":false}"""
        // A session refusal waits 15 000 ms, longer than the 8 000 ms after an unreadable reply.
        assertEquals(15_000L, runBlocking { vm.refreshPass() })
        assertEquals(
            PassState.Failed("El Gestor Académico no pudo validar tu sesión. Cierra sesión y vuelve a entrar."),
            vm.pass.value,
        )
        reply = 200 to "<html>"
        assertEquals(8_000L, runBlocking { vm.refreshPass() })
        assertEquals(PassState.Failed("Respuesta inesperada del Gestor Académico."), vm.pass.value)
        // retry puts the pass back to Loading.
        vm.retry()
        assertEquals(PassState.Loading, vm.pass.value)
    }

    @Test
    fun withoutAGestorAddressThePassStaysInConfiguration() {
        // Set before fakeSession builds the container, which reads the address then.
        System.setProperty("ieesspp.gestor.url", "")
        fakeSession()
        val vm = CredentialViewModel(repo)
        assertEquals(60_000L, runBlocking { vm.refreshPass() })
        assertEquals(PassState.Disabled, vm.pass.value)
        // Only requests carrying wsfunction may appear, so no request went to the Gestor.
        assertTrue(server.forms.none { "wsfunction" !in it })
    }
}

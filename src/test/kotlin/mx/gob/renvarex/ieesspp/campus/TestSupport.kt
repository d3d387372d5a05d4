package mx.gob.renvarex.ieesspp.campus

import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

const val USER = "ana.lopez"
const val PASS = "Campus2026!"

fun app(): CampusApp = ApplicationProvider.getApplicationContext()

/** Points the app's server addresses at [base] (read when the container builds its clients). */
fun pointAt(base: String, gestor: String = "${base}gestor") {
    System.setProperty("ieesspp.moodle.url", "${base}moodle/")
    System.setProperty("ieesspp.gestor.url", gestor)
}

/** The servers' replacement in stubs/, started fresh for each test on a free port. */
class StubRule : ExternalResource() {
    private var process: Process? = null
    lateinit var base: String

    override fun before() {
        val p = ProcessBuilder("python3", File("stubs/campus_stub.py").absolutePath, "--port", "0")
            .redirectError(ProcessBuilder.Redirect.DISCARD).start()
        process = p
        val line = p.inputStream.bufferedReader().readLine() ?: error("stub did not start")
        base = line.substringAfter("listening on ")
        pointAt(base)
    }

    override fun after() = stop()

    fun stop() {
        process?.destroy()
        process?.waitFor()
    }
}

/** A canned server for the error paths: answers each request with [answer] and keeps its form. */
class FakeServer(var answer: (path: String, form: Map<String, String>) -> Pair<Int, String>) : ExternalResource() {
    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val forms = mutableListOf<Map<String, String>>()

    override fun before() {
        server.createContext("/") { ex ->
            val form = ex.requestBody.readBytes().decodeToString().split('&').filter { it.isNotEmpty() }
                .associate { kv -> kv.substringBefore('=').let { URLDecoder.decode(it, "UTF-8") } to URLDecoder.decode(kv.substringAfter('='), "UTF-8") }
            synchronized(forms) { forms += form }
            val (code, body) = answer(ex.requestURI.path, form)
            val bytes = body.toByteArray()
            ex.sendResponseHeaders(code, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        server.start()
        pointAt("http://127.0.0.1:${server.address.port}/")
    }

    override fun after() = server.stop(0)
}

/** Runs the main looper (advancing its clock) until [cond] holds. */
fun awaitUntil(timeoutMs: Long = 15_000, step: Duration = Duration.ofMillis(100), cond: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!cond()) {
        check(System.currentTimeMillis() < end) { "condition not met in time" }
        shadowOf(Looper.getMainLooper()).idleFor(step)
        Thread.sleep(5)
    }
}

/** Waits, running the main looper, until [text] shows. */
fun ComposeTestRule.waitForText(text: String) = awaitUntil {
    waitForIdle()
    onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
}

/** A signed-in session for the canned servers. */
fun fakeSession() = app().container.session.run { saveToken("t"); saveUser(7, "Eva Ruiz") }

fun loginAsStudent() = runBlocking { app().container.repository.login(USER, PASS) }

/** Taps the bottom bar's tab [label]. */
fun ComposeTestRule.openTab(label: String) {
    onNodeWithContentDescription(label).performClick()
    waitForIdle()
}

/** The tabs after signing in through the app's own repository. */
fun ComposeTestRule.signIn() {
    loginAsStudent()
    waitForText("Avisos institucionales")
}

package mx.gob.renvarex.ieesspp.campus

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import java.io.File
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import kotlin.concurrent.thread
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Not a test: the app's start in its host here. `./start.sh` runs MainActivity under Robolectric
 * against the stubs and passes the lines typed in its terminal here, one command each:
 *   tap TEXT | type FIELD=TEXT | clear FIELD | pull | back | wait | quit
 * After each one it prints the texts of every window on the screen (a dialog's too) and the address of
 * each activity that the app started (a browser's link), and draws the screen to target/start/screen.png.
 * Between commands the app's time follows real time, as on a phone.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private var last = System.currentTimeMillis()

    @Test
    fun run() {
        val dir = File("target/start").apply { mkdirs() }
        val commands = LinkedBlockingQueue<String>()
        thread(isDaemon = true) {
            File(System.getProperty("start.input", "target/start/commands")).bufferedReader().useLines { it.forEach(commands::put) }
            commands.put("quit")
        }
        show(dir)
        while (true) {
            val line = commands.poll()
            if (line == null) { tick(); continue }
            val (cmd, arg) = line.trim().split(' ', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
            try {
                when (cmd) {
                    "quit" -> return
                    "tap" -> rule.onAllNodes(onTop(hasText(arg, substring = true) or hasContentDescription(arg)))[0].performClick()
                    "type" -> rule.onAllNodes(hasSetTextAction() and hasText(arg.substringBefore('=')))[0]
                        .performTextInput(arg.substringAfter('='))
                    "clear" -> rule.onAllNodes(hasSetTextAction() and hasText(arg))[0].performTextClearance()
                    "pull" -> rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange))[0]
                        .performTouchInput { swipeDown() }
                    "back" -> rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
                    "wait", "" -> Unit
                    else -> println("? tap TEXT | type FIELD=TEXT | clear FIELD | pull | back | wait | quit")
                }
            } catch (e: Throwable) {
                println("! ${e.message?.lineSequence()?.first()}")
            }
            show(dir)
        }
    }

    /** While a dialog is open, only its buttons answer: its title may say the same as one of them. */
    private fun onTop(m: SemanticsMatcher) =
        if (rule.onAllNodes(isDialog()).fetchSemanticsNodes().isEmpty()) m else m and hasClickAction() and hasAnyAncestor(isDialog())

    /** Moves the app's clocks, Compose's and the main looper's, on by the real time since the last call. */
    private fun tick() {
        Thread.sleep(20)
        val now = System.currentTimeMillis()
        rule.mainClock.advanceTimeBy(now - last, ignoreFrameDuration = true)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last))
        last = now
    }

    private fun show(dir: File) {
        val end = System.currentTimeMillis() + 2_500
        while (System.currentTimeMillis() < end) { tick(); rule.waitForIdle() }
        println("──────── screen ────────")
        fun walk(n: SemanticsNode) {
            val texts = n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                n.config.getOrNull(SemanticsProperties.EditableText)?.text.let { listOfNotNull(it) } +
                n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().map { "[$it]" }
            if (texts.isNotEmpty()) println("  " + texts.joinToString(" · "))
            n.children.forEach(::walk)
        }
        rule.onAllNodes(isRoot()).fetchSemanticsNodes().forEach(::walk)
        generateSequence { shadowOf(rule.activity.application).nextStartedActivity }.forEach { println("  → ${it.dataString ?: it}") }
        rule.runOnUiThread {
            val root = rule.activity.window.decorView
            val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bmp))
            File(dir, "screen.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }
}

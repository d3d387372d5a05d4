package mx.gob.renvarex.ieesspp.campus

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Not a test: the app's start in its host here. `./start.sh` runs MainActivity under Robolectric
 * against the stubs and passes the lines typed in its terminal here, one command each:
 *   tap TEXT | type FIELD=TEXT | back | wait | quit
 * After each one it prints the texts on the screen and draws it to target/start/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun run() {
        val dir = File("target/start").apply { mkdirs() }
        show(dir)
        File(System.getProperty("start.input", "target/start/commands")).bufferedReader().useLines { lines ->
            for (line in lines) {
                val (cmd, arg) = line.trim().split(' ', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
                try {
                    when (cmd) {
                        "quit" -> return
                        "tap" -> rule.onAllNodes(hasText(arg, substring = true) or hasContentDescription(arg))[0].performClick()
                        "type" -> rule.onAllNodes(hasSetTextAction() and hasText(arg.substringBefore('=')))[0]
                            .performTextInput(arg.substringAfter('='))
                        "back" -> rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
                        "wait", "" -> Unit
                        else -> println("? tap TEXT | type FIELD=TEXT | back | wait | quit")
                    }
                } catch (e: Throwable) {
                    println("! ${e.message?.lineSequence()?.first()}")
                }
                show(dir)
            }
        }
    }

    private fun show(dir: File) {
        val end = System.currentTimeMillis() + 2_500
        awaitUntil { rule.waitForIdle(); System.currentTimeMillis() > end }
        println("──────── screen ────────")
        fun walk(n: SemanticsNode) {
            val texts = n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                n.config.getOrNull(SemanticsProperties.EditableText)?.text.let { listOfNotNull(it) } +
                n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().map { "[$it]" }
            if (texts.isNotEmpty()) println("  " + texts.joinToString(" · "))
            n.children.forEach(::walk)
        }
        walk(rule.onRoot().fetchSemanticsNode())
        rule.runOnUiThread {
            val root = rule.activity.window.decorView
            val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bmp))
            File(dir, "screen.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }
}

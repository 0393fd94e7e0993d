/*
 * The start. Android is the host, and Robolectric stands in for it here: this starts the API
 * stand-in on this machine, launches MainActivity (the class Android launches) on it, then does the
 * steps a person would, given in -Dsteps and separated by ';': "tap:TEXT", "type:LABEL=TEXT",
 * "back". After the launch and after each step it writes the screen to target/screen-N.png and
 * prints the screen's text (dialogs too).
 *     mvn -B test -Dtest=AppLauncher -Dsteps='tap:Claims'
 * Its name keeps it out of the plain `mvn -B test` run.
 */
package website.orderapp.affiliate

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {
    @get:Rule(order = 0)
    val api = StubApi()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        val steps = System.getProperty("steps").orEmpty().split(';').map { it.trim() }.filter { it.isNotEmpty() }
        show(0, "launch")
        steps.forEachIndexed { i, step ->
            when {
                step == "back" -> rule.activity.onBackPressedDispatcher.onBackPressed()
                step.startsWith("tap:") -> {
                    rule.mainClock.advanceTimeBy(5_000) // a person reads first; a snackbar has gone by then
                    rule.onAllNodesWithText(step.removePrefix("tap:"))[0]
                        .apply { runCatching { performScrollTo() } } // when it lies in a scrolled list
                        .performClick()
                }
                step.startsWith("type:") -> {
                    val (label, text) = step.removePrefix("type:").split('=', limit = 2)
                    rule.onNode(hasSetTextAction() and hasText(label)).performTextReplacement(text)
                }
                else -> error("Unknown step '$step': use tap:TEXT, type:LABEL=TEXT or back")
            }
            show(i + 1, step)
        }
    }

    /** Lets the app settle (its calls answered), then writes the screen out. */
    private fun show(n: Int, step: String) {
        repeat(20) {
            rule.mainClock.advanceTimeByFrame()
            Thread.sleep(20)
        }
        rule.waitUntil(10_000) {
            rule.onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).fetchSemanticsNodes().isEmpty()
        }
        val view = rule.activity.window.decorView
        val png = File("target/screen-$n.png")
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== $n: $step -> ${png.path}")
        rule.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach(::printText)
    }

    private fun printText(node: SemanticsNode) {
        val text = node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text?.let { "[$it]" })
        if (text.isNotEmpty()) println(text.joinToString(" "))
        node.children.forEach(::printText)
    }
}

/*
 * Starts the app through MainActivity with native graphics and waits for the first frame to
 * settle. It then writes out what is on screen twice: the texts as lines in a file, and the
 * rendered window as a picture.
 */
package cn.ralvoria.android

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (README): Robolectric starts RalvoriaApplication, then MainActivity, and what
 * the first screen shows goes to target/start/screen.txt and target/start/screen.png.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun start() {
        rule.waitForIdle()
        // The folder path is relative to the working directory, and mkdirs also creates the parent
        // folder.
        val out = File("target/start").apply { mkdirs() }
        // The closed drawer is composed too, left of the screen; only what is on screen is written.
        val texts = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)).fetchSemanticsNodes()
            .filter { it.boundsInRoot.left >= 0 }.map { it.config[SemanticsProperties.Text].joinToString("  ") }
        File(out, "screen.txt").writeText(texts.joinToString("\n", postfix = "\n"))
        val view = rule.activity.window.decorView
        // The bitmap takes the decor view's measured size, so it covers the whole window.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // PNG is lossless, so the quality value of 100 has no effect.
        File(out, "screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println(texts.joinToString("\n", "First screen (target/start/screen.txt, screen.png):\n"))
    }
}

/*
 * Runs the whole app once through AppTest's helpers, then reports what appeared. It prints every
 * text in the semantics tree and writes a PNG of the window.
 */
package com.app.noodtayoapp

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start on this machine, not a test (surefire runs it only when named):
 * `mvn -q test -Dtest=AppLauncher`. It serves stubs/ on a local port, launches MainActivity under
 * Robolectric, lets the splash finish and the channels load, prints the texts on screen and saves
 * target/screenshot.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher : AppTest() {
    @Test
    fun start() {
        home()
        // home() only waits for the channel list, so this also waits for Cinema Max before
        // anything is printed.
        awaitText("Cinema Max")
        compose.waitForIdle()
        println("On screen:")
        // The matcher accepts every node and reads the unmerged tree, so texts inside merged items
        // print one by one. Nodes without text add nothing.
        compose.onAllNodes(SemanticsMatcher("any node") { true }, useUnmergedTree = true).fetchSemanticsNodes()
            .flatMap { it.config.getOrElse(SemanticsProperties.Text) { emptyList() } }
            .forEach { println("  $it") }
        val view = activity.window.decorView
        // The bitmap takes the decor view's laid-out size. GraphicsMode NATIVE lets draw render
        // real pixels under Robolectric.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // The path is relative to the working directory. Quality 100 has no effect on PNG, which
        // is lossless.
        File("target/screenshot.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: target/screenshot.png")
    }
}

/*
 * Runs the app under Robolectric much as a device would and reports what it shows. Extras are
 * parsed from a system property into the launcher intent. The run then waits for the asset
 * integrity check to finish before launching, so the check's result is known before the screen is
 * read. After advancing the Compose clock, it prints the integrity result and every text in the
 * semantics tree, then renders the window's decor view into a PNG.
 */
package com.renrivio.haku_x

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.renrivio.haku_x.data.AssetIntegrity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command: starts the app as Android would (HakuXApplication, then
 * LauncherActivity with the extras given as -Dstart.extras=key=value,key=value), prints the text
 * on screen and writes a screenshot to target/start-screenshot.png, on a phone held in landscape as
 * the app asks. Left out of the test run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h360dp-land")
class StartApp {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun start() {
        val intent = Intent(ApplicationProvider.getApplicationContext(), LauncherActivity::class.java)
            .setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        // Splits on commas, drops entries without '=', and splits the rest at the first '=' only.
        // For example "a=true,b=x=y" puts Boolean true under a and String "x=y" under b. An unset
        // property yields one empty entry, which the filter drops.
        System.getProperty("start.extras").orEmpty().split(',').filter { '=' in it }.forEach {
            val (k, v) = it.split('=', limit = 2)
            when (v) {
                "true", "false" -> intent.putExtra(k, v.toBoolean())
                else -> intent.putExtra(k, v)
            }
        }
        // The integrity check runs on its own thread from HakuXApplication.onCreate.
        val deadline = System.currentTimeMillis() + 20_000
        // Polls every 50 ms for up to 20 s; past the deadline the app starts anyway and the
        // integrity line prints null.
        while (AssetIntegrity.result.value == null && System.currentTimeMillis() < deadline) Thread.sleep(50)
        ActivityScenario.launch<LauncherActivity>(intent).use { scenario ->
            rule.mainClock.advanceTimeBy(3_000)
            // The Compose clock is moved 3 s ahead and composition settles, so the printed text
            // and the screenshot show the screen as it stands after that time.
            rule.waitForIdle()
            val integrity = AssetIntegrity.result.value
            // A Tampered result prints its file count and first file; any other result prints
            // through its toString.
            println("== integrity: " + if (integrity is AssetIntegrity.Result.Tampered) {
                "tampered (${integrity.files.size} files, e.g. ${integrity.files.first()})"
            } else integrity)
            println("== text on screen:")
            // Depth-first: each node's texts print before those of its children, so the output
            // follows the tree's order.
            fun walk(n: SemanticsNode) {
                n.config.getOrNull(SemanticsProperties.Text)?.forEach { println("  " + it.text) }
                n.children.forEach { walk(it) }
            }
            walk(rule.onRoot().fetchSemanticsNode())
            scenario.onActivity { a ->
                val v = a.window.decorView
                // Sizes are raised to at least 1 because Bitmap.createBitmap rejects a zero width
                // or height.
                val bmp = Bitmap.createBitmap(v.width.coerceAtLeast(1), v.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
                v.draw(Canvas(bmp))
                // A relative path, so it resolves against the test JVM's working directory.
                val out = File("target/start-screenshot.png")
                out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("== screenshot: ${out.absolutePath}")
            }
        }
    }
}

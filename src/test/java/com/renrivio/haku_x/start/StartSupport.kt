package com.renrivio.haku_x.start

import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.core.view.children
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.renrivio.haku_x.LauncherActivity
import com.renrivio.haku_x.data.AssetIntegrity
import kotlinx.coroutines.flow.MutableStateFlow

/** Shared steps of the tests: the app's own integrity check, the launcher's start, texts and taps. */
object StartSupport {
    val app: Context get() = ApplicationProvider.getApplicationContext()

    fun str(id: Int, vararg args: Any): String = app.getString(id, *args)

    /** Taps the text (scrolled to first where [scroll]) and lets the screen settle. */
    fun ComposeTestRule.click(text: String, scroll: Boolean = false) {
        onNodeWithText(text).apply { if (scroll) performScrollTo() }.performClick()
        waitForIdle()
    }

    fun ComposeTestRule.shown(text: String) = onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /** [v] and every view under it, depth first. */
    fun views(v: View): Sequence<View> = sequenceOf(v) + ((v as? ViewGroup)?.children?.flatMap(::views) ?: emptySequence())

    /** Waits for the integrity check that HakuXApplication.onCreate started on its own thread. */
    fun settleCheck() {
        repeat(3) {
            Thread.getAllStackTraces().filter { (t, stack) ->
                t != Thread.currentThread() && stack.any {
                    it.className.startsWith("com.renrivio.haku_x.HakuXApplication") ||
                        it.className.startsWith("com.renrivio.haku_x.data.AssetIntegrity")
                }
            }.keys.forEach { it.join(20_000) }
            Thread.sleep(20)
        }
    }

    /**
     * Puts the check's result at [result] from test code (the app's check is let finish first).
     * Also drops the Application that ComponentActivity's view-model factory keeps in a static
     * from the JVM's first test, so that the launcher's Mc3ViewModel gets this test's app.
     */
    @Suppress("UNCHECKED_CAST")
    fun integrity(result: AssetIntegrity.Result?) {
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        settleCheck()
        val field = AssetIntegrity::class.java.getDeclaredField("_result").apply { isAccessible = true }
        (field.get(null) as MutableStateFlow<AssetIntegrity.Result?>).value = result
    }

    fun launch(vararg extras: Pair<String, Boolean>): ActivityScenario<LauncherActivity> {
        val intent = Intent(app, LauncherActivity::class.java)
            .setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        extras.forEach { (k, v) -> intent.putExtra(k, v) }
        return ActivityScenario.launch(intent)
    }
}

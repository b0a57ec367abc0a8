/*
 * Drives the in-game pause menu under Robolectric. Each test writes a disc image, launches
 * NativeCoreActivity with that image's URI, and then controls the Compose UI on a clock that only
 * moves when the test moves it. A back press opens the menu and pauses NativeCore. From there the
 * tests check how long resume takes, that camera-page settings reach AppPrefs, NativeCore and the
 * on-screen controller, and that exit hands control back to LauncherActivity. The tests read
 * NativeCore's flags statically, so each test stops the core afterwards to keep its state from
 * reaching the next test.
 */
package com.renrivio.haku_x.ingame

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.renrivio.haku_x.LauncherActivity
import com.renrivio.haku_x.NativeCoreActivity
import com.renrivio.haku_x.OnScreenController
import com.renrivio.haku_x.R
import com.renrivio.haku_x.core.NativeCore
import com.renrivio.haku_x.data.AppPrefs
import com.renrivio.haku_x.data.AssetIntegrity
import com.renrivio.haku_x.play.PlayDiscs
import com.renrivio.haku_x.start.StartSupport
import com.renrivio.haku_x.start.StartSupport.str
import com.renrivio.haku_x.start.StartSupport.views
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Job 12's pause menu, opened over the running core in NativeCoreActivity. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h480dp-land")
class InGamePauseTest {
    /**
     * The empty rule creates no activity of its own. It attaches to the Compose content of the
     * activity that startGame launches by hand.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val prefs = AppPrefs(app)
    private lateinit var scenario: ActivityScenario<NativeCoreActivity>

    private fun shows(text: String) = rule.onNodeWithText(text).assertExists()
    private fun gone(text: String) = rule.onNodeWithText(text).assertDoesNotExist()
    /**
     * Moves the Compose test clock forward, then runs whatever the Robolectric main looper has
     * ready. This lets frame-driven animations and main-thread tasks both catch up to the new
     * time.
     */
    private fun advance(ms: Long) {
        rule.mainClock.advanceTimeBy(ms)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Before fun startGame() {
        // The disc is written with PlayDiscs.MC3_ID as its id and "MC3" as its name. The activity
        // reads the disc's location from the "dvdUri" extra as a file URI string.
        val disc = PlayDiscs.writeIso(File(app.filesDir, "game.iso"), PlayDiscs.MC3_ID, "MC3")
        scenario = ActivityScenario.launch(Intent(app, NativeCoreActivity::class.java).putExtra("dvdUri", Uri.fromFile(disc).toString()))
        // The clock is frozen only after launch, so from here on time moves only through advance.
        // The two asserts show that launching alone starts the core and leaves it unpaused.
        rule.mainClock.autoAdvance = false
        assertTrue(NativeCore.running)
        assertFalse(NativeCore.paused)
    }

    @After fun stop() {
        // The scenario is closed before the core is stopped. Stopping resets the static running
        // and paused flags that the next test's startGame asserts on.
        scenario.close()
        NativeCore.stop()
    }

    private fun openMenu() {
        // The back press goes through the activity's OnBackPressedDispatcher, the same path the
        // system back key takes. The 500 ms advance lets the menu finish appearing.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        advance(500)
    }

    @Test
    fun backOpensTheMenuPausingTheCoreAndResumeStallsThenResumes() {
        openMenu()
        // Menu labels are matched in upper case because the nodes show the resource strings
        // upper-cased.
        shows(str(R.string.overlay_menu_title).uppercase())
        assertTrue(NativeCore.paused)

        rule.onNodeWithText(str(R.string.overlay_menu_resume).uppercase()).performClick()
        // Resume waits before it acts. After 500 ms the menu and the pause remain, and by 1200 ms
        // the menu is gone and the core runs again, so the delay falls somewhere between those two
        // times.
        advance(500)
        // Still stalling: the menu is up and the core paused.
        shows(str(R.string.overlay_menu_title).uppercase())
        assertTrue(NativeCore.paused)
        advance(700)
        gone(str(R.string.overlay_menu_title).uppercase())
        assertFalse(NativeCore.paused)
    }

    @Test
    fun cameraPageSettingsReachThePrefsTheCoreAndTheTouchControls() {
        openMenu()
        rule.onNodeWithText(str(R.string.pause_cat_camera).uppercase()).performClick()
        advance(1000)
        // The slider is found by its SetProgress action rather than by its text. Setting it to 110
        // must show "6.00" and store 6.0f in both AppPrefs and NativeCore.
        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(110f) }
        advance(300)
        shows(app.getString(R.string.look_sens_value, "6.00"))
        // Each title must match exactly one node, so the OnClick action lands on the right row.
        // Each of the three rows is clicked once, which leaves invert on, floating movement off
        // and reduced effects on.
        for (title in listOf(R.string.pause_invert_title, R.string.pause_float_title, R.string.mc3_reduce_fx)) {
            val rows = rule.onAllNodesWithText(str(title))
            assertEquals(str(title), 1, rows.fetchSemanticsNodes().size)
            rows[0].performSemanticsAction(SemanticsActions.OnClick)
            advance(100)
        }
        assertEquals(6.0f, prefs.lookSensitivity)
        assertEquals(6.0f, NativeCore.lookSensitivity)
        assertTrue(prefs.lookInvertY)
        assertTrue(NativeCore.lookInvertY)
        assertFalse(prefs.floatingMove)
        assertTrue(prefs.mc3ReduceEffects)
        // The OnScreenController view is searched for in the live window's view tree. This shows
        // that the floating-move change reaches the touch controls while the game is still
        // running.
        scenario.onActivity { assertFalse(views(it.window.decorView).filterIsInstance<OnScreenController>().first().floatingMove) }
        // Back pops to the root page, with the core still paused.
        rule.onNodeWithText(str(R.string.mc3_back).uppercase()).performSemanticsAction(SemanticsActions.OnClick)
        // One second lets the page change back to the root page finish.
        advance(1000)
        shows(str(R.string.overlay_menu_resume).uppercase())
        assertTrue(NativeCore.paused)
    }

    @Test
    fun exitStopsTheCoreAndReturnsToTheLauncherPastIntroAndWarning() {
        openMenu()
        rule.onNodeWithText(str(R.string.overlay_menu_exit).uppercase()).performClick()
        // A 100 ms advance is enough for exit to stop the core and start the launcher.
        advance(100)
        assertFalse(NativeCore.running)
        // Robolectric records the intent that exit started. The intent must name LauncherActivity
        // and carry "from_game" set to true.
        val back = shadowOf(app).nextStartedActivity
        assertEquals(LauncherActivity::class.java.name, back.component?.className)
        assertTrue(back.getBooleanExtra("from_game", false))
        scenario.onActivity { assertTrue(it.isFinishing) }

        // This fixes the asset-check result that the relaunched launcher will see.
        StartSupport.integrity(AssetIntegrity.Result.Ok)
        // The clock runs freely again so the launcher's own timers advance during waitForIdle.
        rule.mainClock.autoAdvance = true
        // The captured intent is relaunched with its flags cleared to zero, so only its component
        // and extras carry over.
        ActivityScenario.launch<LauncherActivity>(Intent(back).setFlags(0)).use {
            rule.waitForIdle()
            // Because of "from_game", the launcher skips the age warning and lands on the home
            // screen, where the rewind button shows.
            gone(str(R.string.mc3_age_title))
            shows(str(R.string.mc3_rewind))
        }
    }
}

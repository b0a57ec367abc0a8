/*
 * Drives the MC3 screens under Robolectric with the real view model. A saved folder holding one
 * disc is set up through PlayDiscs, PLAY is clicked, and the test waits on the view model's stage
 * or error before checking what the screen shows. Time moves in one of two ways: by idling the
 * main looper for the loading animation, or by stepping the compose main clock with auto-advance
 * off for the OSD delays. The intro and video tests count callbacks and compare objects instead of
 * reading the view model.
 */
package com.renrivio.haku_x.mc3ui

import android.app.Application
import android.content.Intent
import androidx.activity.ComponentActivity
import android.view.TextureView
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.renrivio.haku_x.R
import com.renrivio.haku_x.data.AppPrefs
import com.renrivio.haku_x.mc3.Mc3Assets
import com.renrivio.haku_x.mc3.Mc3Effects
import com.renrivio.haku_x.mc3.Mc3HomeScreen
import com.renrivio.haku_x.mc3.Mc3IntroScreen
import com.renrivio.haku_x.mc3.Mc3MainScreen
import com.renrivio.haku_x.mc3.Mc3Stage
import com.renrivio.haku_x.mc3.Mc3VideoView
import com.renrivio.haku_x.mc3.Mc3ViewModel
import com.renrivio.haku_x.mc3.Osd
import com.renrivio.haku_x.mc3.rememberRawImage
import com.renrivio.haku_x.play.PlayDiscs
import com.renrivio.haku_x.start.StartSupport.str
import com.renrivio.haku_x.start.StartSupport.views
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** The MC3 home screen and the press-PLAY screens, driven through the app's own screens and view model. */
@RunWith(RobolectricTestRunner::class)
class Mc3uiHomeTest {
    /**
     * An Android compose rule gives a real ComponentActivity, whose shadow the error test reads to
     * find the folder picker request.
     */
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    private val app: Application = ApplicationProvider.getApplicationContext()

    /**
     * assertExists needs a node with exactly this text, so "0 %" must match the screen's
     * formatting down to the space.
     */
    private fun shows(text: String) = rule.onNodeWithText(text).assertExists()

    /** A saved, granted games folder holding one disc with [titleId]. */
    private fun savedFolderWith(titleId: Long, title: String) {
        PlayDiscs.registerProvider()
        val (dir, tree) = PlayDiscs.folder("Mc3ui")
        // The persistable grant and the saved folder list together make up the "saved, granted"
        // state. The disc is written afterwards into the directory that the tree Uri names.
        PlayDiscs.grant(app, tree)
        AppPrefs(app).gamesFolders = listOf(tree)
        PlayDiscs.writeIso(File(dir, "disc.iso"), titleId, title)
    }

    @Test
    fun playGateStartsTheLoadingWhichShowsPhaseAndPercentAsTimePasses() {
        // The disc carries MC3_ID, and with it PLAY reaches LOADING. The error test writes a
        // different id and reaches an error instead.
        savedFolderWith(PlayDiscs.MC3_ID, "MC3")
        val vm = Mc3ViewModel(app)
        rule.setContent { Mc3MainScreen(vm, false, {}, {}) }
        rule.onNodeWithText(str(R.string.mc3_play)).performClick()
        // The disc search runs off the main thread, so a plain waitForIdle could return before its
        // result lands. idleUntil keeps pumping the main looper until the stage changes.
        PlayDiscs.idleUntil { vm.state.value.stage == Mc3Stage.LOADING }
        rule.waitForIdle()
        shows(str(R.string.mc3_phase1_title))
        shows("0 %")

        // 7 s of the 30 s animation: the second phase, 23 %.
        ShadowLooper.idleMainLooper(7, TimeUnit.SECONDS)
        rule.waitForIdle()
        shows(str(R.string.mc3_phase2_title))
        shows(str(R.string.mc3_phase2_sub))
        // 7 / 30 = 0.233, which gives 23 whether the screen truncates or rounds.
        shows("23 %")
        // The phase 1 title must be gone, so each phase replaces the one before it on screen.
        rule.onNodeWithText(str(R.string.mc3_phase1_title)).assertDoesNotExist()

        // Cancel goes back home.
        rule.onNodeWithText(str(R.string.mc3_cancel)).performClick()
        rule.waitForIdle()
        // Cancel resets the view model's stage as well as the screen.
        assertEquals(Mc3Stage.HOME, vm.state.value.stage)
        shows(str(R.string.mc3_play))
    }

    @Test
    fun anErrorShowsItsDialogAndItsActionOpensTheFolderPicker() {
        // The title id here is not MC3_ID. The search ends in an error, and the expected message
        // is formatted with the disc's title.
        savedFolderWith(0x4D530004, "Halo")
        val vm = Mc3ViewModel(app)
        rule.setContent {
            Mc3Effects(vm) { null }
            Mc3MainScreen(vm, false, {}, {})
        }
        rule.onNodeWithText(str(R.string.mc3_play)).performClick()
        PlayDiscs.idleUntil { vm.state.value.error != null }
        rule.waitForIdle()
        shows(str(R.string.mc3_error_title))
        shows(str(R.string.mc3_err_not_found, "Halo"))
        rule.onNodeWithText(str(R.string.mc3_choose_folder)).performClick()
        rule.waitForIdle()
        // The error is cleared as soon as the action is clicked. The picker is only checked as
        // started and is never answered.
        assertNull(vm.state.value.error)
        rule.onNodeWithText(str(R.string.mc3_error_title)).assertDoesNotExist()
        // The picker request is read from the activity's shadow. The assertion needs nothing more
        // than the intent's action.
        val picker = shadowOf(rule.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.action)
    }

    @Test
    fun rewindOpensSettingsAndEjectExitsAfterTheirOsd() {
        var settings = 0
        var exits = 0
        val vm = Mc3ViewModel(app)
        // With auto-advance off, compose delays move only when advanceTimeBy is called. This lets
        // the test stop between the OSD appearing and its callback firing.
        rule.mainClock.autoAdvance = false
        rule.setContent { Mc3HomeScreen(vm, { settings++ }, { exits++ }) }
        rule.mainClock.advanceTimeBy(100)
        shows(Osd.PLAY.label)

        rule.onNodeWithText(str(R.string.mc3_rewind)).performClick()
        rule.mainClock.advanceTimeBy(100)
        shows(Osd.REW.label)
        assertEquals(0, settings)
        rule.mainClock.advanceTimeBy(600)
        // The settings callback has not run at 100 ms but has run once by 700 ms after the click.
        // Its delay lies between those two times.
        assertEquals(1, settings)
        shows(Osd.PLAY.label)

        rule.onNodeWithText(str(R.string.mc3_eject)).performClick()
        rule.mainClock.advanceTimeBy(100)
        shows(Osd.EJECT.label)
        rule.mainClock.advanceTimeBy(1000)
        assertEquals(1, exits)
        // At 1100 ms after the eject click, exit has run once and settings is still 1, so eject
        // does not pass through the settings callback.
        assertEquals(1, settings)
    }

    @Test
    fun introFinishesOnceWhetherTappedOrBackedOut() {
        var finished = 0
        rule.setContent { Mc3IntroScreen("raw/video/intro.mp4") { finished++ } }
        rule.onRoot().performClick()
        // The back press comes after the tap. finished staying at 1 shows that the second way out
        // does not report again.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.waitForIdle()
        assertEquals(1, finished)
    }

    @Test
    fun aVideoOrImageGivenAnotherNameShowsTheNewOne() {
        // Both are snapshot state, so assigning them later recomposes the video view and the image
        // with the new names.
        var video by mutableStateOf("raw/video/intro.mp4")
        var name by mutableStateOf("mc3_logo")
        var image: ImageBitmap? = null
        rule.setContent {
            Mc3VideoView(video, looping = false, muted = true, crop = false)
            image = rememberRawImage(name)
        }
        // Finds the first TextureView under the decor view and reads its listener. It is called
        // once before the switch and once after.
        fun listener() = views(rule.activity.window.decorView).filterIsInstance<TextureView>().first().surfaceTextureListener
        rule.waitUntil { image != null }
        val first = listener()
        video = "raw/video_carga/carga.mp4"
        name = "mc3_car"
        rule.waitForIdle()
        // The image must be the very object cached under "mc3_car", not just any non-null bitmap.
        // The old "mc3_logo" image would pass the first wait but fail this one.
        rule.waitUntil { image != null && image === Mc3Assets.cached("mc3_car") }
        // The new video's host hears of the surface through a view of its own.
        assertNotSame(first, listener())
    }
}

/*
 * Starts LauncherActivity through StartSupport with "from_game" set, so the launcher opens on home
 * without the age warning. Pressing rewind then reaches the settings screen. From there, tests
 * check each category's rows and the Advanced switches. They also check that the folder button
 * saves a folder without starting play, and that picking a language recreates the screen in that
 * language. setUp fixes the asset-check result, turns the intro video off and turns reduced
 * effects on before each launch.
 */
package com.renrivio.haku_x.mc3set

import android.app.Activity
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.renrivio.haku_x.LauncherActivity
import com.renrivio.haku_x.R
import com.renrivio.haku_x.data.AppPrefs
import com.renrivio.haku_x.data.AssetIntegrity
import com.renrivio.haku_x.data.Lang
import com.renrivio.haku_x.mc3.Mc3Stage
import com.renrivio.haku_x.play.PlayDiscs
import com.renrivio.haku_x.start.StartSupport
import com.renrivio.haku_x.start.StartSupport.click
import com.renrivio.haku_x.start.StartSupport.str
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Jobs 7 and 8 through the launcher: home → rewind → settings, the folder button, the language. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w900dp-h600dp-land")
class Mc3SetLauncherTest {
    @get:Rule val rule = createEmptyComposeRule()
    /**
     * A getter, so each access reads StartSupport.app afresh.
     */
    private val app get() = StartSupport.app

    @Before fun setUp() {
        StartSupport.integrity(AssetIntegrity.Result.Ok)
        AppPrefs(app).introVideo = false
        AppPrefs(app).mc3ReduceEffects = true
    }

    /**
     * Moves the Compose clock and the Robolectric main looper by the same amount, then waits for
     * Compose to idle. With 0 it only waits.
     */
    private fun idle(ms: Long = 0) {
        if (ms > 0) {
            rule.mainClock.advanceTimeBy(ms)
            shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS)
        }
        rule.waitForIdle()
    }
    private fun shows(vararg texts: String) = texts.forEach { rule.onNodeWithText(it).assertExists() }

    /** Launched back from a game (no age warning), rewind opens the settings. */
    private fun settings(): ActivityScenario<LauncherActivity> = StartSupport.launch("from_game" to true).also {
        idle()
        rule.onNodeWithText(str(R.string.mc3_rewind).uppercase()).performClick()
        // 700 ms lets the move from home to settings finish before the title is checked.
        idle(700)
        shows(str(R.string.mc3_settings_title).uppercase())
    }

    @Test
    fun rewindOpensTheSettingsWithTheRowsOfEachCategory() {
        settings().use {
            // The touch and pad rows belong to the category shown on opening, so no tab click
            // comes first.
            shows(str(R.string.mc3_touch_title), str(R.string.mc3_pads_title))
            rule.click(str(R.string.mc3_cat_graphics).uppercase(), scroll = true)
            shows(
                str(R.string.mc3_gpu), str(R.string.mc3_refresh), str(R.string.mc3_uncap),
                str(R.string.mc3_screen_format), str(R.string.mc3_480p), str(R.string.mc3_720p),
                str(R.string.mc3_1080i), str(R.string.mc3_scale), str(R.string.mc3_upscale),
                str(R.string.mc3_fxaa), str(R.string.mc3_async), str(R.string.mc3_prebuild),
                str(R.string.mc3_aspect), str(R.string.mc3_fps),
            )
            rule.click(str(R.string.mc3_cat_advanced).uppercase(), scroll = true)
            shows(
                str(R.string.mc3_language), str(R.string.mc3_folder_title), str(R.string.mc3_music),
                str(R.string.mc3_intro_video), str(R.string.mc3_reduce_fx),
            )
            // The Advanced switches store their values.
            rule.click(str(R.string.mc3_reduce_fx), scroll = true)
            // setUp turned reduced effects on and the intro video off, so a single click of each
            // must leave them off and on. Music turns off with one click.
            assertEquals(false, AppPrefs(app).mc3ReduceEffects)
            rule.click(str(R.string.mc3_intro_video), scroll = true)
            assertEquals(true, AppPrefs(app).introVideo)
            rule.click(str(R.string.mc3_music), scroll = true)
            assertEquals(false, AppPrefs(app).mc3Music)
        }
    }

    @Test
    fun folderButtonOpensThePickerAndDoesNotStartPlay() {
        // The folder holds a disc with the id from PlayDiscs.MC3_ID. Picking the folder must still
        // not start the game.
        PlayDiscs.registerProvider()
        val (dir, tree) = PlayDiscs.folder("Mc3Set")
        PlayDiscs.writeIso(File(dir, "mc3.iso"), PlayDiscs.MC3_ID, "MC3")
        settings().use { scenario ->
            rule.click(str(R.string.mc3_cat_advanced).uppercase(), scroll = true)
            rule.click(str(R.string.mc3_change_folder).uppercase(), scroll = true)
            scenario.onActivity { a ->
                val started = shadowOf(a).nextStartedActivityForResult
                // The button must launch the system's document-tree picker.
                assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, started.intent.action)
                shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, PlayDiscs.pickerResult(tree))
            }
            // The launcher's view model is taken from the activity so its state can be polled.
            lateinit var vm: com.renrivio.haku_x.mc3.Mc3ViewModel
            scenario.onActivity { vm = it.mc3 }
            // The folder is saved asynchronously, so the test waits until the view model posts a
            // notice.
            PlayDiscs.idleUntil { vm.state.value.notice != null }
            idle()
            // Saved with its game, but no loading sequence and no launch: the notice shows here.
            assertEquals(Mc3Stage.HOME, vm.state.value.stage)
            assertNull(vm.state.value.game)
            assertEquals(listOf(tree), AppPrefs(app).gamesFolders)
            // folderLabel may be null, in which case the notice is built with an empty label.
            shows(str(R.string.mc3_notice_folder_saved, vm.state.value.folderLabel ?: ""))
        }
    }

    @Test
    fun choosingSpanishShowsTheScreensInSpanishAfterRecreation() {
        settings().use { scenario ->
            rule.click(str(R.string.mc3_cat_advanced).uppercase(), scroll = true)
            rule.click(str(R.string.mc3_language), scroll = true)
            rule.click("Español", scroll = true)
            // Picking a language recreates the activity. This idle lets the recreation finish
            // before the checks.
            idle()
            assertEquals("es", Lang.choice(app))
            // The recreated launcher is back on the settings, now in Spanish.
            shows("AJUSTES", "Idioma", "Carpeta de juegos")
            // The recreated activity's own resources now give the Spanish string.
            scenario.onActivity { assertEquals("Ajustes", it.getString(R.string.mc3_settings_title)) }
            rule.click("Idioma", scroll = true)
            // Going back to "Automático" stores "auto". The row then shows the auto label together
            // with the language it resolves to, English.
            rule.click("Automático", scroll = true)
            idle()
            assertEquals("auto", Lang.choice(app))
            shows(str(R.string.mc3_settings_title).uppercase(), str(R.string.mc3_language_auto) + " · English")
        }
    }
}

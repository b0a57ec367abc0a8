/*
 * Composes one screen at a time in a plain ComponentActivity: the library, per-game settings, mods
 * and hard disk screens. Each screen's callbacks are recorded into local variables, and the test
 * then checks the files and stores behind the screen. A key from GameOverrides.gameKey, built from
 * title id, version and relative path, connects the screens, the stores and the booted disc. Every
 * disc written here reuses id 0x4D530011, version 3 and "blue.iso", so the booted disc matches
 * that key. bootedSetting only creates NativeCoreActivity, reads what the core was given in
 * NativeCore.settings, and then stops the core.
 */
package com.renrivio.haku_x.library

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.renrivio.haku_x.NativeCoreActivity
import com.renrivio.haku_x.R
import com.renrivio.haku_x.core.NativeCore
import com.renrivio.haku_x.data.AppPrefs
import com.renrivio.haku_x.data.CheatInfo
import com.renrivio.haku_x.data.Cheats
import com.renrivio.haku_x.data.DiscInfo
import com.renrivio.haku_x.data.Game
import com.renrivio.haku_x.data.GameOverrides
import com.renrivio.haku_x.data.GameSetting
import com.renrivio.haku_x.data.hdd.HddStore
import com.renrivio.haku_x.play.PlayDiscs
import com.renrivio.haku_x.start.StartSupport.click
import com.renrivio.haku_x.start.StartSupport.shown
import com.renrivio.haku_x.start.StartSupport.str
import com.renrivio.haku_x.ui.hdd.HddScreen
import com.renrivio.haku_x.ui.library.LibraryScreen
import com.renrivio.haku_x.ui.mods.ModsScreen
import com.renrivio.haku_x.ui.settings.GameSettingsScreen
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Job 14's library, game settings, mods and hard disk routes, each screen driven as shown. */
@RunWith(RobolectricTestRunner::class)
class LibraryRoutesTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val prefs = AppPrefs(app)

    @Test
    fun libraryListsTheFolderGamesAndLaunchesOne() {
        // A test document provider is registered, then a tree folder is made and granted. Saving
        // the folder as a games folder makes the library scan it.
        PlayDiscs.registerProvider()
        val (dir, tree) = PlayDiscs.folder("Library")
        PlayDiscs.grant(app, tree)
        prefs.gamesFolders = listOf(tree)
        PlayDiscs.writeIso(File(dir, "blue.iso"), 0x4D530011, "Blue Game", version = 3)
        // A non-disc file sits in the same folder, so the scan is shown to skip it.
        File(dir, "notes.txt").writeText("not a game")
        var launched: Game? = null
        var settingsOf: Pair<Game, DiscInfo?>? = null
        rule.setContent {
            LibraryScreen(
                onLaunch = { launched = it }, onSettings = {},
                onGameSettings = { g, d -> settingsOf = g to d },
                onLaunchState = { _, _, _ -> }, onMods = { _, _ -> },
            )
        }
        // The scan runs asynchronously, so the test waits up to ten seconds for the title read
        // from the disc header.
        rule.waitUntil(10_000) { rule.shown("Blue Game") }
        assertFalse(rule.shown("notes.txt"))

        rule.click(str(R.string.library_game_settings))
        // The settings button passes the Game and its DiscInfo together. The title id read back
        // from the disc equals the id that was written, as a Long.
        assertEquals(0x4D530011L, settingsOf!!.second!!.titleId)
        rule.click("Blue Game")
        // relativePath is relative to the games folder, so it holds just the file name.
        assertEquals("blue.iso", launched!!.relativePath)
    }

    @Test
    fun gameSettingOverridesTheGlobalValueUntilCleared() {
        // Global FXAA starts on, so a per-game override set to off can be told apart from the
        // global value.
        prefs.fxaa = true
        val key = GameOverrides.gameKey(0x4D530011, 3, "blue.iso")
        rule.setContent { GameSettingsScreen(gameKey = key, title = "Blue Game", onBack = {}) }
        val on = str(R.string.game_settings_on)
        val off = str(R.string.game_settings_off)
        // With no override stored, the row shows the global value.
        assertTrue(rule.shown(str(R.string.game_settings_global, on)))

        rule.click(str(R.string.settings_fxaa), scroll = true)
        rule.click(off)
        // Overrides are stored as strings keyed by GameSetting, so turning FXAA off stores
        // "false".
        assertEquals("false", GameOverrides(app, key)[GameSetting.FXAA])
        assertTrue(rule.shown(str(R.string.game_settings_this_game, off)))
        // The global value itself is left alone; the game boots with its own.
        assertTrue(prefs.fxaa)
        // The disc written here carries the same id, version and file name, so it resolves to the
        // same game key as the override.
        val iso = PlayDiscs.writeIso(File(app.filesDir, "blue.iso"), 0x4D530011, "Blue Game", version = 3)
        assertEquals("false", bootedSetting(iso, GameSetting.FXAA.key))

        rule.click(str(R.string.game_settings_clear))
        // Clearing removes the entry entirely, and the read returns null. The boot then falls back
        // to the global "true".
        assertNull(GameOverrides(app, key)[GameSetting.FXAA])
        assertTrue(rule.shown(str(R.string.game_settings_global, on)))
        assertEquals("true", bootedSetting(iso, GameSetting.FXAA.key))
    }

    /** Starts the game in NativeCoreActivity and reads what the core stand-in was booted with. */
    private fun bootedSetting(iso: File, setting: String): String? {
        val intent = Intent(app, NativeCoreActivity::class.java).putExtra("dvdUri", Uri.fromFile(iso).toString())
        // Created only: the core boots in onCreate, and is stopped before the looper runs its frames.
        val core = Robolectric.buildActivity(NativeCoreActivity::class.java, intent).create()
        try {
            // The settings are read before the core is stopped. The finally block then stops the
            // core and destroys the activity even if the read throws.
            return NativeCore.settings[setting]
        } finally {
            NativeCore.stop()
            core.destroy()
        }
    }

    @Test
    fun modSwitchedOnIsStoredAndHandedToTheCore() {
        val key = GameOverrides.gameKey(0x4D530011, 3, "blue.iso")
        val cheats = Cheats(app, key)
        // The cheats file's folder may not exist yet, so it is created first.
        cheats.file.parentFile!!.mkdirs()
        // The file holds two entries. Only "Night" sets "once", and CheatInfo takes name, note,
        // once and code in that order, which the assert on enabled() mirrors.
        cheats.file.writeText(
            """[{"name":"Infinite health","note":"Never die","code":["a","b"]},""" +
                """{"name":"Night","note":"","once":true,"code":["c"]}]"""
        )
        rule.setContent { ModsScreen(gameKey = key, title = "Blue Game", onBack = {}) }
        assertTrue(rule.shown("Never die"))
        // Clicking a mod's name toggles it. The second click further down turns it off again,
        // which leaves enabled() empty.
        rule.click("Night")
        assertEquals(listOf(CheatInfo("Night", "", true, listOf("c"))), Cheats(app, key).enabled())
        // The core is handed the switched-on mod's code when the game boots.
        val iso = PlayDiscs.writeIso(File(app.filesDir, "blue.iso"), 0x4D530011, "Blue Game", version = 3)
        // The booted core receives the enabled mod's single code line under the "cheats" key.
        assertEquals("c", bootedSetting(iso, "cheats"))
        rule.click("Night")
        assertTrue(Cheats(app, key).enabled().isEmpty())
    }

    @Test
    fun hardDiskDeleteAsksFirstThenDeletes() {
        val store = HddStore(app)
        store.dir.mkdirs()
        // A 1024-byte image is enough for the screen to list it as the current disk.
        store.image.writeBytes(ByteArray(1024))
        // A leftover ".tmp" copy in the same folder must not be listed as a disk.
        val leftover = File(store.dir, "copy.qcow2.tmp").apply { writeText("cut short") }
        rule.setContent { HddScreen(onBack = {}) }
        assertFalse(rule.shown(leftover.name))

        // The delete icon is found by content description. Tapping it only opens a confirmation
        // dialog, and cancelling leaves the image in place.
        rule.onNodeWithContentDescription(str(R.string.common_delete)).performClick()
        rule.waitForIdle()
        assertTrue(rule.shown(str(R.string.hdd_delete_text, store.image.name)))
        rule.click(str(R.string.common_cancel))
        assertTrue(store.image.exists())

        rule.onNodeWithContentDescription(str(R.string.common_delete)).performClick()
        rule.waitForIdle()
        // The icon and the dialog button share one string. Clicking by text, not by content
        // description, reaches the dialog's confirm button.
        rule.click(str(R.string.common_delete))
        assertFalse(store.image.exists())
        assertTrue(rule.shown(str(R.string.hdd_none)))

        // Deleting the image leaves the leftover in place. deleteLeftovers then removes exactly
        // that one file and reports a count of 1.
        assertEquals(1, store.deleteLeftovers())
        assertFalse(leftover.exists())
    }
}

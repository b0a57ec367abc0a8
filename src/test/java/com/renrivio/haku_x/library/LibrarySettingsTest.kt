/*
 * Composes SettingsScreen with no-op callbacks and checks what each part of it does. Every switch
 * and choice is checked against AppPrefs. Removing a folder must be confirmed and releases its
 * read permission. The update check runs against a local UpdateServer serving a release file from
 * the cache folder. Log export and the kept log folder copy files through the test document
 * provider, with picker results handed back through the shadowed activity. Theme selection is held
 * in AppTheme for the whole process, so @After resets it.
 */
package com.renrivio.haku_x.library

import android.app.Activity
import android.app.Application
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.renrivio.haku_x.R
import com.renrivio.haku_x.data.AppPrefs
import com.renrivio.haku_x.data.Logs
import com.renrivio.haku_x.data.Storage
import com.renrivio.haku_x.data.Updates
import com.renrivio.haku_x.play.PlayDiscs
import com.renrivio.haku_x.start.StartSupport.click
import com.renrivio.haku_x.start.StartSupport.shown
import com.renrivio.haku_x.start.StartSupport.str
import com.renrivio.haku_x.ui.settings.SettingsScreen
import com.renrivio.haku_x.ui.theme.AppTheme
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import updateserver.UpdateServer

/** Job 14's settings route: the joined settings screen and its update check. */
@RunWith(RobolectricTestRunner::class)
class LibrarySettingsTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val prefs = AppPrefs(app)

    /**
     * The six empty lambdas fill the screen's navigation callbacks, which these tests never
     * follow.
     */
    private fun settings() = rule.setContent { SettingsScreen({}, {}, {}, {}, {}, {}) }

    @Test
    fun settingsStoreEachToggleAndChoiceAndRemoveAFolderAfterConfirming() {
        // Two folders are granted and saved, so the screen shows two remove buttons.
        PlayDiscs.registerProvider()
        val (_, a) = PlayDiscs.folder("GamesA")
        val (_, b) = PlayDiscs.folder("GamesB")
        PlayDiscs.grant(app, a)
        PlayDiscs.grant(app, b)
        prefs.gamesFolders = listOf(a, b)
        settings()

        // Each entry pairs a row label with a getter for its stored value.
        val switches = listOf(
            R.string.settings_uncap to { prefs.uncapped }, R.string.settings_show_fps to { prefs.showFps },
            R.string.settings_show_hitches to { prefs.showHitches }, R.string.settings_480p to { prefs.video480p },
            R.string.settings_720p to { prefs.video720p }, R.string.settings_1080i to { prefs.video1080i },
            R.string.settings_pal60 to { prefs.pal60 }, R.string.settings_fxaa to { prefs.fxaa },
            R.string.settings_async_shaders to { prefs.asyncShaders },
            R.string.settings_prebuild_shaders to { prefs.prebuildShaders },
        )
        // The starting values are recorded first and each row is clicked once, so the check holds
        // for any defaults: every value must be flipped.
        val before = switches.map { it.second() }
        switches.forEach { rule.click(str(it.first), scroll = true) }
        assertEquals(before.map { !it }, switches.map { it.second() })

        // Each entry holds the row label, the option's text and a getter for the stored value. The
        // row is opened and the option picked, so "3x" must end up stored as renderScale 3 and
        // "Deutsch" as "de".
        val choices = listOf(
            Triple(R.string.settings_aspect, str(R.string.settings_aspect_4_3)) { prefs.aspectRatio },
            Triple(R.string.settings_format, str(R.string.settings_format_widescreen)) { prefs.screenFormat },
            Triple(R.string.settings_cable, str(R.string.settings_av_svideo)) { prefs.avPack },
            Triple(R.string.settings_scale, "3x") { prefs.renderScale.toString() },
            Triple(R.string.settings_upscale, str(R.string.settings_upscale_bilinear)) { prefs.upscaleFilter },
            Triple(R.string.settings_language, "Deutsch") { prefs.language },
            Triple(R.string.settings_theme, str(R.string.settings_theme_dark)) { prefs.theme },
            Triple(R.string.settings_network, str(R.string.settings_network_lan)) { prefs.networkMode },
        )
        choices.forEach { (row, option, _) -> rule.click(str(row), scroll = true); rule.click(option) }
        assertEquals(listOf("4:3", "widescreen", "svideo", "3", "bilinear", "de", "dark", "lan"), choices.map { it.third() })

        // Removing asks first; only the confirmed folder leaves the list.
        rule.onAllNodesWithContentDescription(str(R.string.settings_games_folder_remove))[1].performScrollTo().performClick()
        rule.waitForIdle()
        rule.click(str(R.string.common_cancel))
        assertEquals(listOf(a, b), prefs.gamesFolders)
        rule.onAllNodesWithContentDescription(str(R.string.settings_games_folder_remove))[1].performScrollTo().performClick()
        rule.waitForIdle()
        rule.click(str(R.string.settings_games_folder_remove_confirm))
        assertEquals(listOf(a), prefs.gamesFolders)
        assertFalse(Storage.hasReadPermission(app, b))
    }

    // The theme choice lives in AppTheme's state for the whole process.
    @After fun systemTheme() = AppTheme.set(app, "system")

    @Test
    fun updateCheckReportsANewerReleaseAndLatestWhenThereIsNone() {
        // The server serves files laid out as root/<package name>/latest.json. The release's
        // version, 99.0.0, is newer than the installed one.
        val root = File(app.cacheDir, "releases")
        val release = File(root, "${app.packageName}/latest.json").apply { parentFile!!.mkdirs() }
        release.writeText("""{"version":"99.0.0","notes":"Faster loading","url":"http://localhost/haku.apk"}""")
        val server = UpdateServer(root).start()
        try {
            // Pointing prefs.updateServer at the local server's address makes the check reach it.
            prefs.updateServer = server.address
            settings()
            rule.click(str(R.string.settings_check_updates), scroll = true)
            // The check runs off the main thread, so the test waits for the dialog, whose title
            // carries the offered version.
            rule.waitUntil(10_000) { rule.shown(str(R.string.update_title, "99.0.0")) }
            rule.click(str(R.string.update_later))

            // With the release file deleted, the same check reports the app as up to date.
            release.delete()
            rule.click(str(R.string.settings_check_updates), scroll = true)
            rule.waitUntil(10_000) { rule.shown(str(R.string.settings_update_latest)) }
        } finally {
            // The server is stopped even if an assertion fails.
            server.stop()
        }
    }

    @Test
    fun logsExportCopiesTheLogFilesIntoThePickedFolder() {
        PlayDiscs.registerProvider()
        val (dir, tree) = PlayDiscs.folder("Exported")
        val logs = Logs.dir(app).apply { mkdirs() }
        File(logs, "haku-x-test.log").writeText("a log line")
        // The expected names are taken from everything already in the log folder, so the export
        // must copy every file, not just the one written here.
        val names = logs.listFiles()!!.map { it.name }.sorted()
        settings()
        rule.click(str(R.string.settings_logs_folder), scroll = true)
        // The folder picker's answer, as the system hands it back.
        val picker = shadowOf(rule.activity).nextStartedActivityForResult
        // The tree URI is handed back to the waiting picker as if the user had chosen it.
        shadowOf(rule.activity).receiveResult(picker.intent, Activity.RESULT_OK, PlayDiscs.pickerResult(tree))
        // The done message carries the number of copied files.
        rule.waitUntil(10_000) { rule.shown(str(R.string.settings_export_logs_done, names.size)) }
        assertEquals(names, dir.listFiles()!!.map { it.name }.sorted())
        assertEquals("a log line", File(dir, "haku-x-test.log").readText())
    }

    @Test
    fun logFolderIsKeptAndEachStartCopiesTheLogsIntoIt() {
        PlayDiscs.registerProvider()
        val (dir, tree) = PlayDiscs.folder("LogFolder")
        settings()
        rule.click(str(R.string.settings_logging), scroll = true)
        val picker = shadowOf(rule.activity).nextStartedActivityForResult
        shadowOf(rule.activity).receiveResult(picker.intent, Activity.RESULT_OK, PlayDiscs.pickerResult(tree))
        // The chosen folder is saved asynchronously, so the test waits for logFolder to be set.
        rule.waitUntil(10_000) { prefs.logFolder != null }
        // The next start's log reaches the folder too.
        Logs.dir(app).deleteRecursively()
        Logs.startApp(app)
        val log = Logs.dir(app).listFiles()!!.single()
        // The copy is made on its own thread: wait for it to be written whole.
        val copy = File(dir, log.name)
        // Comparing lengths rules out reading a copy that is only partly written.
        rule.waitUntil(10_000) { copy.isFile && copy.length() == log.length() }
        assertEquals(log.readText(), copy.readText())
    }

    @Test
    fun releaseVersionsCompareNumberByNumber() {
        // newerRelease returns a release only when the latest version is above the installed one.
        fun newer(installed: String, latest: String) = Updates.newerRelease(installed, Updates.Release(latest, "", ""))
        // Versions are compared as numbers, so 10 is above 2 here, where a text comparison would
        // rank it lower.
        assertNotNull(newer("1.2.0", "1.10.0"))
        // A missing trailing part counts as zero, so "1.2" and "1.2.0" are equal and nothing newer
        // is offered.
        assertNull(newer("1.2", "1.2.0"))
        // The first number decides, so 1.9.9 stays older than 2.0.
        assertNull(newer("2.0", "1.9.9"))
    }
}

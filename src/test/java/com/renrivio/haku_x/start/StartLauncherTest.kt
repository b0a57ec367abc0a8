package com.renrivio.haku_x.start

import android.content.pm.ActivityInfo
import android.graphics.drawable.ColorDrawable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import com.renrivio.haku_x.HakuXApplication
import com.renrivio.haku_x.R
import com.renrivio.haku_x.data.AppPrefs
import com.renrivio.haku_x.data.AssetIntegrity
import com.renrivio.haku_x.data.Logs
import com.renrivio.haku_x.data.PreviousVersion
import com.renrivio.haku_x.start.StartSupport.app
import com.renrivio.haku_x.start.StartSupport.integrity
import com.renrivio.haku_x.start.StartSupport.launch
import com.renrivio.haku_x.start.StartSupport.shown
import com.renrivio.haku_x.start.StartSupport.str
import com.renrivio.haku_x.ui.theme.AppTheme
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 1, 2 and 13: app start, the launcher's sequence, the theme, the migration. */
@RunWith(RobolectricTestRunner::class)
class StartLauncherTest {
    @get:Rule val rule = createEmptyComposeRule()

    private fun shows(id: Int) = rule.onNodeWithText(str(id)).assertExists()
    private fun gone(id: Int) = rule.onNodeWithText(str(id)).assertDoesNotExist()
    private val home = R.string.mc3_rewind

    @Test
    fun placeholderMediaBlockTheAppAndExitEndsTheTask() {
        StartSupport.settleCheck()
        val result = AssetIntegrity.result.value
        assertTrue(result is AssetIntegrity.Result.Tampered)
        assertTrue("res/raw/mc3_logo.png" in (result as AssetIntegrity.Result.Tampered).files)
        launch().use { scenario ->
            rule.waitForIdle()
            shows(R.string.integrity_blocked_title)
            gone(R.string.mc3_age_title)
            rule.onNodeWithText(str(R.string.integrity_exit)).performClick()
            rule.waitForIdle()
            scenario.onActivity { assertTrue(it.isFinishing) }
        }
    }

    @Test
    fun introThenAgeWarningThenHomeAndFromGameGoesStraightHome() {
        integrity(AssetIntegrity.Result.Ok)
        launch().use { scenario ->
            rule.waitForIdle()
            // The MC3 screens are laid out for a wide screen: the launcher keeps to landscape.
            scenario.onActivity {
                assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, it.packageManager.getActivityInfo(it.componentName, 0).screenOrientation)
            }
            // The intro video plays first; a tap skips it.
            gone(R.string.mc3_age_title)
            gone(home)
            rule.onRoot().performClick()
            rule.waitForIdle()
            shows(R.string.mc3_age_title)
            gone(home)
            rule.onNodeWithText(str(R.string.mc3_age_accept)).performClick()
            rule.waitForIdle()
            gone(R.string.mc3_age_title)
            shows(home)
        }
        launch("from_game" to true).use {
            rule.waitForIdle()
            gone(R.string.mc3_age_title)
            shows(home)
        }
    }

    @Test
    fun startRemovesPerfMapsOfDeadProcessesAndStartsTheLog() {
        val live = File(app.filesDir, "perf-${ProcessHandle.current().pid()}.map").apply { writeText("x") }
        val dead = File(app.filesDir, "perf-999999999.map").apply { writeText("x") }
        (app as HakuXApplication).onCreate()
        val deadline = System.currentTimeMillis() + 10_000
        while (dead.exists() && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertFalse(dead.exists())
        assertTrue(live.exists())
        val log = Logs.dir(app).listFiles()!!.maxBy { it.name }
        assertTrue(log.readText().startsWith("Haku X started"))
    }

    @Test
    fun previousInstallIsMigratedFirstAndOnlyOnce() {
        val mcpx = File(app.cacheDir, "old_mcpx.bin").apply { writeText("mcpx rom") }
        AppPrefs(app).sp.edit().putString("mcpxPath", mcpx.path).commit()
        integrity(AssetIntegrity.Result.Ok)
        launch("from_game" to true).use {
            rule.waitForIdle()
            shows(R.string.migrate_title)
            rule.onNodeWithText(str(R.string.migrate_role_mcpx), substring = true).assertExists()
            gone(home)
            rule.onNodeWithText(str(R.string.migrate_move)).performClick()
            rule.waitUntil(10_000) { rule.shown(str(home)) }
            gone(R.string.migrate_title)
        }
        assertTrue(AppPrefs(app).previousMigrated)
        assertEquals("mcpx rom", PreviousVersion(app).target("mcpx").readText())
        launch("from_game" to true).use {
            rule.waitForIdle()
            gone(R.string.migrate_title)
            shows(home)
        }
    }

    @Test
    fun themeChoiceChangesTheWindowColours() {
        integrity(AssetIntegrity.Result.Ok)
        launch("from_game" to true).use { scenario ->
            fun background(): Int {
                rule.waitForIdle()
                var color = 0
                scenario.onActivity { color = (it.window.decorView.background as ColorDrawable).color }
                return color
            }
            AppTheme.set(app, "dark")
            assertEquals(0xFF121212.toInt(), background())
            AppTheme.set(app, "light")
            assertEquals(0xFF05070D.toInt(), background())
            assertEquals("light", AppPrefs(app).theme)
            AppTheme.set(app, "system")
        }
    }
}

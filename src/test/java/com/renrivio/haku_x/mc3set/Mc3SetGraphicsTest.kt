/*
 * Composes Mc3SettingsScreen in a ComponentActivity, backed by a Mc3ViewModel over the
 * application. An open flag lets a test remove the screen and build it again, which proves the
 * rows read back what AppPrefs stored. Other tests check that the GPU row follows the shadowed
 * chip maker and Vulkan feature. They also check that Lang resolves the "auto" language choice
 * against the device locale and the strings the app has.
 */
package com.renrivio.haku_x.mc3set

import android.app.Application
import android.content.pm.PackageManager
import androidx.activity.ComponentActivity
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.core.app.ApplicationProvider
import com.renrivio.haku_x.R
import com.renrivio.haku_x.data.AppPrefs
import com.renrivio.haku_x.data.Lang
import com.renrivio.haku_x.mc3.Mc3SettingsScreen
import com.renrivio.haku_x.mc3.Mc3ViewModel
import com.renrivio.haku_x.start.StartSupport.click
import com.renrivio.haku_x.start.StartSupport.str
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBuild

/** Job 7's Graphics page on its own: every choice and switch goes to AppPrefs and comes back. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w900dp-h600dp-land")
class Mc3SetGraphicsTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val prefs = AppPrefs(app)

    @Test
    fun graphicsChoicesAndSwitchesAreStoredAndShownAgain() {
        // The prebuild-done flag starts true, so the test can see a prebuild toggle reset it.
        prefs.mc3ReduceEffects = true
        prefs.mc3PrebuildDone = true
        val vm = Mc3ViewModel(app)
        val open = mutableStateOf(true)
        rule.setContent { if (open.value) Mc3SettingsScreen(vm, {}, {}, {}, {}) }
        // Category tabs show upper-cased labels, so the label is upper-cased to match.
        rule.click(str(R.string.mc3_cat_graphics).uppercase(), scroll = true)

        val switches = listOf(
            R.string.mc3_uncap to { prefs.uncapped }, R.string.mc3_480p to { prefs.video480p },
            R.string.mc3_720p to { prefs.video720p }, R.string.mc3_1080i to { prefs.video1080i },
            R.string.mc3_fxaa to { prefs.fxaa }, R.string.mc3_async to { prefs.asyncShaders },
            R.string.mc3_prebuild to { prefs.prebuildShaders }, R.string.mc3_fps to { prefs.showFps },
        )
        // Clicking each switch once must flip every value, whatever the defaults were. The second
        // pass further down must restore them.
        val defaults = switches.map { it.second() }
        switches.forEach { rule.click(str(it.first), scroll = true) }
        assertEquals(defaults.map { !it }, switches.map { it.second() })
        // A prebuild change asks for the shader cache to be built again.
        assertFalse(prefs.mc3PrebuildDone)

        // Each entry holds the row, the option text and a predicate on the stored value, checked
        // right after each pick.
        val choices = listOf(
            Triple(R.string.mc3_refresh, str(R.string.mc3_refresh_hz, 60)) { prefs.refreshRate == 60 },
            Triple(R.string.mc3_screen_format, str(R.string.mc3_format_widescreen)) { prefs.screenFormat == "widescreen" },
            Triple(R.string.mc3_scale, "3x") { prefs.renderScale == 3 },
            Triple(R.string.mc3_upscale, str(R.string.mc3_upscale_bilinear)) { prefs.upscaleFilter == "bilinear" },
            Triple(R.string.mc3_aspect, str(R.string.mc3_aspect_4_3)) { prefs.aspectRatio == "4:3" },
        )
        choices.forEach { (row, option, stored) ->
            rule.click(str(row), scroll = true)
            rule.click(option, scroll = true)
            assertTrue(option, stored())
        }

        // Leave the screen and open it again: the rows read the stored values back.
        open.value = false
        rule.waitForIdle()
        open.value = true
        rule.waitForIdle()
        rule.click(str(R.string.mc3_cat_graphics).uppercase(), scroll = true)
        // A row shows its chosen option next to its label, so one node holds both texts.
        choices.forEach { (row, option, _) -> rule.onNode(hasText(str(row)) and hasText(option)).assertExists() }
        switches.forEach { rule.click(str(it.first), scroll = true) }
        assertEquals(defaults, switches.map { it.second() })
    }

    @Test
    fun gpuRowFollowsWhatTheDeviceCanLoadWithTheMaliNote() {
        // With this chip maker and no Vulkan hardware feature, the GPU row shows the unsupported
        // summary and cannot be opened.
        ShadowBuild.setSystemOnChipManufacturer("Mediatek")
        val open = mutableStateOf(true)
        rule.setContent { if (open.value) Mc3SettingsScreen(Mc3ViewModel(app), {}, {}, {}, {}) }
        fun gpuRow(summary: Int) = rule.onNode(hasText(str(R.string.mc3_gpu)) and hasText(str(summary), substring = true))
        rule.click(str(R.string.mc3_cat_graphics).uppercase(), scroll = true)
        gpuRow(R.string.mc3_gpu_unsupported).assertIsNotEnabled()

        // With Vulkan a Mali device loads custom drivers: the row opens, with the Mali note.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_VULKAN_HARDWARE_VERSION, true)
        // The screen is rebuilt so it reads the newly granted feature again.
        open.value = false
        rule.waitForIdle()
        open.value = true
        rule.click(str(R.string.mc3_cat_graphics).uppercase(), scroll = true)
        // The same row is matched twice by different summary substrings, so both the system-driver
        // text and the short note must be present.
        gpuRow(R.string.mc3_gpu_system).assertIsEnabled()
        gpuRow(R.string.mc3_gpu_mali_short).assertIsEnabled()
    }

    @Test
    fun autoFollowsTheDeviceLocaleAndAChoiceOverridesIt() {
        // Under the default test locale, "auto" resolves to "en".
        assertEquals("auto", Lang.choice(app))
        assertEquals("en", Lang.current(app))
        assertEquals("Español", Lang.nameOf("es"))
        Lang.save(app, "es")
        // After saving "es", Lang.wrap returns a context with Spanish strings, while the plain
        // application context stays in English.
        assertEquals("es", Lang.current(app))
        assertEquals("Ajustes", Lang.wrap(app).getString(R.string.mc3_settings_title))
        assertEquals("Settings", app.getString(R.string.mc3_settings_title))
    }

    @Test
    @Config(qualifiers = "fr")
    fun autoUnderALanguageTheAppLacksIsEnglish() {
        // The "fr" locale has no strings in the app, so "auto" falls back to English.
        assertEquals("en", Lang.current(app))
        assertEquals("Settings", Lang.wrap(app).getString(R.string.mc3_settings_title))
    }
}

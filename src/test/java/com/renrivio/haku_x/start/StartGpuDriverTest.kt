package com.renrivio.haku_x.start

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.renrivio.haku_x.GpuDriverHelper
import com.renrivio.haku_x.LauncherActivity
import com.renrivio.haku_x.R
import com.renrivio.haku_x.data.AssetIntegrity
import com.renrivio.haku_x.start.StartSupport.app
import com.renrivio.haku_x.start.StartSupport.shown
import com.renrivio.haku_x.start.StartSupport.str
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

/** Job 11: the GPU driver page, reached as the launcher opens it ("open_gpu_driver"). */
@RunWith(RobolectricTestRunner::class)
class StartGpuDriverTest {
    @get:Rule val rule = createEmptyComposeRule()

    /** A device with Vulkan, which can load custom drivers. */
    @Before fun vulkan() = shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_VULKAN_HARDWARE_VERSION, true)

    private fun zip(name: String, vararg entries: Pair<String, String>): Uri {
        val f = File(app.cacheDir, "$name.zip")
        ZipOutputStream(f.outputStream()).use { z ->
            entries.forEach { (n, text) -> z.putNextEntry(ZipEntry(n)); z.write(text.toByteArray()); z.closeEntry() }
        }
        return Uri.fromFile(f)
    }

    private fun driverZip(name: String, version: String) = zip(name,
        "meta.json" to """{"name":"$name","driverVersion":"$version","vendor":"Mesa","libraryName":"vulkan.$name.so"}""",
        "vulkan.$name.so" to "ELF")

    private fun openPage(): ActivityScenario<LauncherActivity> {
        StartSupport.integrity(AssetIntegrity.Result.Ok)
        return StartSupport.launch("from_game" to true, "open_gpu_driver" to true).also { rule.waitForIdle() }
    }

    /** Answers the install button's file picker with [uri] and dismisses the message it leads to. */
    private fun install(scenario: ActivityScenario<LauncherActivity>, uri: Uri, message: Int) {
        rule.onNodeWithText(str(R.string.gpu_driver_install)).performClick()
        rule.waitForIdle()
        scenario.onActivity { a ->
            val shadow = shadowOf(a)
            val request = shadow.nextStartedActivityForResult
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
            shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        }
        rule.waitUntil(10_000) { rule.shown(str(message)) }
        rule.onNodeWithText(app.getString(android.R.string.ok)).performClick()
        rule.waitForIdle()
    }

    @Test
    fun installedDriverIsListedSelectedAndRemoved() {
        ShadowBuild.setSystemOnChipManufacturer("QTI")
        openPage().use { scenario ->
            rule.onNodeWithText(str(R.string.gpu_driver_turnip_note)).assertIsDisplayed()
            install(scenario, driverZip("turnip", "v24.1"), R.string.gpu_driver_installed)
            install(scenario, driverZip("Adreno-stock", "512.744"), R.string.gpu_driver_installed)
            // Listed by name (case ignored), each with its version.
            assertEquals(listOf("Adreno-stock", "turnip"), GpuDriverHelper.getAvailableDrivers().map { it.name })
            rule.onNodeWithText("v24.1", substring = true).assertIsDisplayed()

            rule.onNodeWithText("turnip").performClick()
            rule.waitForIdle()
            assertEquals("turnip", GpuDriverHelper.activeDriver?.name)
            assertTrue(GpuDriverHelper.activeDriver!!.library.isFile)
            // A custom driver active: the Turnip note is gone.
            rule.onNodeWithText(str(R.string.gpu_driver_turnip_note)).assertDoesNotExist()

            rule.onNodeWithText(str(R.string.gpu_driver_system)).performClick()
            rule.waitForIdle()
            assertNull(GpuDriverHelper.activeDriver)

            rule.onNodeWithText("turnip").performClick()
            rule.onNodeWithContentDescription(str(R.string.gpu_driver_remove, "turnip")).performClick()
            rule.waitForIdle()
            rule.onNodeWithText("turnip").assertDoesNotExist()
            assertNull(GpuDriverHelper.activeDriver)
            assertEquals(listOf("Adreno-stock"), GpuDriverHelper.getAvailableDrivers().map { it.name })
        }
    }

    @Test
    fun zipsThatAreNoDriverAreRefusedWithAMessage() {
        ShadowBuild.setSystemOnChipManufacturer("QTI")
        openPage().use { scenario ->
            install(scenario, zip("nometa", "vulkan.so" to "ELF"), R.string.gpu_driver_error_no_meta)
            install(scenario, zip("nolib", "meta.json" to """{"name":"x","libraryName":"vulkan.x.so"}"""),
                R.string.gpu_driver_error_no_library)
            install(scenario, zip("badmeta", "meta.json" to "{ not json"), R.string.gpu_driver_error_bad_meta)
            assertTrue(GpuDriverHelper.getAvailableDrivers().isEmpty())
        }
    }

    @Test
    fun maliDeviceGetsTheNoticeAndCustomDriversWithoutTurnip() {
        ShadowBuild.setSystemOnChipManufacturer("Mediatek")
        StartSupport.integrity(AssetIntegrity.Result.Ok)
        StartSupport.launch("from_game" to true).use {
            rule.waitForIdle()
            rule.onNodeWithText(str(R.string.mc3_mali_title)).assertIsDisplayed()
        }
        openPage().use {
            rule.onNodeWithText(str(R.string.gpu_driver_install)).assertIsEnabled()
            rule.onNodeWithText(str(R.string.gpu_driver_turnip_note)).assertDoesNotExist()
            rule.onNodeWithText(str(R.string.gpu_driver_unsupported)).assertDoesNotExist()
        }
    }

    @Test
    fun deviceWithoutVulkanKeepsTheSystemDriver() {
        ShadowBuild.setSystemOnChipManufacturer("QTI")
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_VULKAN_HARDWARE_VERSION, false)
        openPage().use {
            rule.onNodeWithText(str(R.string.gpu_driver_unsupported)).assertIsDisplayed()
            rule.onNodeWithText(str(R.string.gpu_driver_install)).assertIsNotEnabled()
            rule.onNodeWithText(str(R.string.gpu_driver_system)).assertIsNotEnabled()
        }
    }
}

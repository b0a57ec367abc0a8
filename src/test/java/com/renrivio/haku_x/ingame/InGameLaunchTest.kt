/*
 * Robolectric tests that drive LauncherActivity and NativeCoreActivity and check what reached
 * NativeCore: its disc, settings, loaded state and per-player input. Most tests first build a
 * granted games folder with a written disc image through PlayDiscs. The loading tests pause the
 * Choreographer before the core starts, so the loading dialog and held frame can be inspected
 * before the first frame, then move the main looper on. stopCore undoes both the core and the
 * pause after each test.
 */
package com.renrivio.haku_x.ingame

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.hardware.input.InputManager
import android.net.Uri
import android.os.Looper
import android.provider.DocumentsContract
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.android.externalstorage.ExternalStorageProvider
import com.renrivio.haku_x.LauncherActivity
import com.renrivio.haku_x.NativeCoreActivity
import com.renrivio.haku_x.R
import com.renrivio.haku_x.RelaunchActivity
import com.renrivio.haku_x.core.NativeCore
import com.renrivio.haku_x.data.AppPrefs
import com.renrivio.haku_x.data.GameOverrides
import com.renrivio.haku_x.data.GameSetting
import com.renrivio.haku_x.data.SaveStateStore
import com.renrivio.haku_x.overlay.ControlId
import com.renrivio.haku_x.play.PlayDiscs
import com.renrivio.haku_x.start.StartSupport.views
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowChoreographer

/** Job 3 and the core side of job 12: external launches, boot settings, save states, input. */
@RunWith(RobolectricTestRunner::class)
class InGameLaunchTest {
    private val app: Context = ApplicationProvider.getApplicationContext()
    private val prefs = AppPrefs(app)

    /**
     * NativeCore is read as a singleton throughout, so stopping it and unpausing frames here keeps
     * one test's core from carrying into the next.
     */
    @After fun stopCore() {
        NativeCore.stop()
        ShadowChoreographer.setPaused(false)
    }

    /** A saved, readable games folder holding the MC3 disc. */
    private fun folderWithDisc(): File {
        PlayDiscs.registerProvider()
        val (dir, tree) = PlayDiscs.folder("InGame")
        PlayDiscs.grant(app, tree)
        prefs.gamesFolders = listOf(tree)
        // Version 2 here matches the 2 passed to GameOverrides.gameKey and SaveStateStore below,
        // so overrides and states the tests write belong to this disc.
        return PlayDiscs.writeIso(File(dir, "mc3.iso"), PlayDiscs.MC3_ID, "MC3", version = 2)
    }

    /** Starts the launcher with [intent] and hands back the core launch it asked for, if any. */
    private fun launcher(intent: Intent): Pair<LauncherActivity, Intent?> {
        // Only create runs, since the launcher decides in onCreate; nextStartedActivity is null
        // when it started nothing.
        val launcher = Robolectric.buildActivity(LauncherActivity::class.java, intent).create().get()
        return launcher to shadowOf(app as android.app.Application).nextStartedActivity
    }

    /**
     * setup takes the activity through create, start and resume, so the core is running when this
     * returns.
     */
    private fun core(intent: Intent): NativeCoreActivity =
        Robolectric.buildActivity(NativeCoreActivity::class.java, intent).setup().get()

    /** The display's frames come only as the clock is moved on. */
    private fun framesByClock() = ShadowChoreographer.setPaused(true)

    /**
     * Runs main-looper work due within 50 ms; with frames paused, this is what delivers the next
     * frame.
     */
    private fun frames() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))

    @Test
    fun externalLaunchesBootTheirDiscWithTheSettingsAndTheGamesOverrides() {
        val iso = folderWithDisc()
        // The global render scale is 2, but the per-game override below sets 3, and the settings
        // must show 3: the game's override wins. FXAA has no override, so the global false passes
        // through.
        prefs.renderScale = 2
        prefs.fxaa = false
        GameOverrides(app, GameOverrides.gameKey(PlayDiscs.MC3_ID, 2, ""))[GameSetting.RENDER_SCALE] = "3"
        // A document URI for the same file through the external storage provider, as a file
        // manager would hand it over.
        val doc = DocumentsContract.buildDocumentUri(ExternalStorageProvider.AUTHORITY, "primary:InGame/mc3.iso")

        // A VIEW with data: the core starts at once with that disc.
        val (viewLauncher, viewStart) = launcher(Intent(Intent.ACTION_VIEW, doc, app, LauncherActivity::class.java))
        // A launcher that hands off to the core finishes itself.
        assertTrue(viewLauncher.isFinishing)
        assertEquals(NativeCoreActivity::class.java.name, viewStart!!.component!!.className)
        assertEquals(doc.toString(), viewStart.getStringExtra("dvdUri"))
        // The game is made for landscape.
        val game = core(viewStart)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, game.packageManager.getActivityInfo(game.componentName, 0).screenOrientation)
        assertEquals(doc.toString(), NativeCore.disc)
        val settings = NativeCore.settings
        assertEquals("3", settings["render_scale"])
        assertEquals("false", settings["fxaa"])
        assertEquals("true", settings["launched_externally"])
        // Compared as a decimal string: 0x80000 becomes "524288".
        assertEquals((0x80000).toString(), settings["video_flags"])

        // rom_path to an existing file: the same.
        val (_, pathStart) = launcher(Intent(app, LauncherActivity::class.java).putExtra("rom_path", iso.path))
        core(pathStart!!)
        assertEquals(Uri.fromFile(iso).toString(), NativeCore.disc)

        // rom_path that is no file: the launcher stays and nothing starts.
        val (stays, none) = launcher(Intent(app, LauncherActivity::class.java).putExtra("rom_path", iso.path + ".gone"))
        assertFalse(stays.isFinishing)
        assertNull(none)
    }

    @Test
    fun loadstateShowsTheSlotsLineOverTheHeldFrameUntilTheStateIsLoaded() {
        val iso = folderWithDisc()
        val store = SaveStateStore(app, GameOverrides.gameKey(PlayDiscs.MC3_ID, 2, ""))
        // A 300-byte state file, whose whole length must reach the core, as the stateBytes check
        // below shows.
        store.state(2).apply { parentFile!!.mkdirs(); writeBytes(ByteArray(300) { it.toByte() }) }
        store.thumb(2).outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Copying the slot's thumbnail to the held-frame file gives the core an image to show
        // while the state loads.
        store.thumb(2).copyTo(RelaunchActivity.heldFrame(app), overwrite = true)

        framesByClock()
        val activity = core(Intent(app, NativeCoreActivity::class.java)
            .putExtra("dvdUri", Uri.fromFile(iso).toString()).putExtra("loadstate", store.state(2).absolutePath))
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(dialog.isShowing)
        // Slot 2 is named because the path is store.state(2), and the dialog holds only that one
        // line.
        assertEquals(listOf(app.getString(R.string.state_loading, 2)), texts(dialog.window!!.decorView))
        assertNull(NativeCore.state)
        // The single ImageView is the held frame laid over the game.
        assertEquals(1, images(activity.window.decorView))

        // Once frames run, the dialog closes, the state loads, the image goes and the held-frame
        // file is deleted.
        frames()
        assertFalse(dialog.isShowing)
        assertEquals(store.state(2).absolutePath, NativeCore.state)
        assertEquals(300, NativeCore.stateBytes)
        assertEquals(0, images(activity.window.decorView))
        assertFalse(RelaunchActivity.heldFrame(app).exists())
    }

    @Test
    fun aStateOutsideTheSlotsShowsTheGeneralLineAndAMissingOneStillEndsTheWait() {
        val iso = folderWithDisc()
        framesByClock()
        core(Intent(app, NativeCoreActivity::class.java)
            .putExtra("dvdUri", Uri.fromFile(iso).toString()).putExtra("loadstate", "/nowhere/quick.state"))
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(listOf(app.getString(R.string.state_loading_any)), texts(dialog.window!!.decorView))
        frames()
        assertFalse(dialog.isShowing)
        assertNull(NativeCore.state)
        assertTrue(NativeCore.running)
    }

    @Test
    fun touchAndGameControllerInputReachTheCoreForTheirPlayers() {
        // Id 7 is the deviceId given to the key and motion events below, which is how they are
        // tied to this pad's descriptor.
        val pad = InputDevice.Builder().setId(7).setName("Test Pad").setDescriptor("pad-7")
            .setSources(InputDevice.SOURCE_GAMEPAD or InputDevice.SOURCE_JOYSTICK).build()
        shadowOf(app.getSystemService(InputManager::class.java)).addInputDevice(pad)
        // Player indices start at 0, so 1 is player 2, read back through heldButtons(1) and
        // axis(1, …).
        prefs.setPadPlayer("pad-7", 1)
        val activity = core(Intent(app, NativeCoreActivity::class.java).putExtra("dvdUri", Uri.fromFile(folderWithDisc()).toString()))

        // The touch controls drive player 1.
        activity.onButton(ControlId.A, true)
        // The trigger is a touch button but reaches the core as the RIGHT_TRIGGER axis at full 1f.
        activity.onButton(ControlId.RIGHT_TRIGGER, true)
        activity.onStick(ControlId.LEFT_STICK, 0.5f, -1f)
        // The first and fourth flags set, giving DPAD_UP and DPAD_RIGHT in the held set.
        activity.onDpad(true, false, false, true)
        assertEquals(setOf("A", "DPAD_UP", "DPAD_RIGHT"), NativeCore.heldButtons(0))
        assertEquals(1f, NativeCore.axis(0, "RIGHT_TRIGGER"))
        assertEquals(-1f, NativeCore.axis(0, "LEFT_Y"))

        // The pad drives player 2: its A key and its left stick.
        fun key(action: Int) = KeyEvent(0, 0, action, KeyEvent.KEYCODE_BUTTON_A, 0, 0, 7, 0, 0, InputDevice.SOURCE_GAMEPAD)
        // true means the activity consumed the pad's key instead of passing it on.
        assertTrue(activity.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN)))
        assertEquals(setOf("A"), NativeCore.heldButtons(1))
        // One pointer with AXIS_X at -0.6 from device 7 as a joystick source, which must arrive as
        // player 2's LEFT_X.
        activity.dispatchGenericMotionEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1,
            arrayOf(MotionEvent.PointerProperties().apply { id = 0 }),
            arrayOf(MotionEvent.PointerCoords().apply { setAxisValue(MotionEvent.AXIS_X, -0.6f) }),
            0, 0, 1f, 1f, 7, 0, InputDevice.SOURCE_JOYSTICK, 0))
        assertEquals(-0.6f, NativeCore.axis(1, "LEFT_X"), 0.001f)
        activity.dispatchKeyEvent(key(KeyEvent.ACTION_UP))
        assertEquals(emptySet<String>(), NativeCore.heldButtons(1))

        // Touch taken off every player: touches no longer reach the core.
        prefs.setPadPlayer("touch", -1)
        activity.onButton(ControlId.B, true)
        assertFalse("B" in NativeCore.heldButtons(0))
    }

    /**
     * Collects the non-blank text of every TextView under v, in tree order.
     */
    private fun texts(v: View): List<String> =
        views(v).filterIsInstance<TextView>().map { it.text.toString() }.filter { it.isNotBlank() }.toList()

    private fun images(v: View): Int = views(v).count { it is ImageView }
}

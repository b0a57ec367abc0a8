/*
 * Exercises the controller settings under Robolectric with a fake gamepad added to the shadow
 * InputManager before every test. Screens are hosted in a newly built ComponentActivity and found
 * through the empty compose rule. Stored results are checked through AppPrefs, keyed by the pad's
 * descriptor, and through Pads, keyed by player slot or device id. InputCapture.listener is shared
 * static state: the mapping screen sets it, tests dispatch events to it directly, and the After
 * step clears it so no listener carries into the next test.
 */
package com.renrivio.haku_x.overlay

import android.content.Context
import android.hardware.input.InputManager
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.renrivio.haku_x.R
import com.renrivio.haku_x.data.AppPrefs
import com.renrivio.haku_x.data.Binding
import com.renrivio.haku_x.input.InputCapture
import com.renrivio.haku_x.ui.controllers.ControllerMappingScreen
import com.renrivio.haku_x.ui.controllers.ControllersScreen
import com.renrivio.haku_x.ui.controllers.PadButton
import com.renrivio.haku_x.ui.controllers.Pads
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Controllers: the device list and players, the per-device mapping through InputCapture. */
@RunWith(RobolectricTestRunner::class)
class OverlayControllersTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app: Context = ApplicationProvider.getApplicationContext()
    private val prefs = AppPrefs(app)

    @Before fun plugPad() {
        // The gamepad and joystick sources make it a controller. The id 7 is what the mapping
        // screen and stickX use, and "pad-7" is the key prefs store under.
        val pad = InputDevice.Builder().setId(7).setName("Test Pad").setDescriptor("pad-7")
            .setSources(InputDevice.SOURCE_GAMEPAD or InputDevice.SOURCE_JOYSTICK).build()
        shadowOf(app.getSystemService(InputManager::class.java)).addInputDevice(pad)
    }

    @After fun detach() { InputCapture.listener = null }

    private fun show(content: @Composable () -> Unit) {
        // waitForIdle lets the first composition finish before any node is looked up.
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent { content() }
        rule.waitForIdle()
    }

    @Test
    fun padIsListedAndItsPlayerStoredForThePauseMenuToo() {
        var mapping = -1
        show { ControllersScreen(onBack = {}, onOpenMapping = { mapping = it }) }
        rule.onNodeWithText(app.getString(R.string.controllers_touch)).assertExists()
        rule.onNodeWithText("Test Pad").performClick()
        rule.onNodeWithText(app.getString(R.string.controllers_player, 2)).performClick()
        // The label reads player 2 but the stored value is 1: players are stored from zero and
        // shown from one.
        assertEquals(1, prefs.padPlayer("pad-7"))
        rule.onNodeWithText(app.getString(R.string.controllers_player, 2)).assertExists()
        rule.onNodeWithText(app.getString(R.string.controllers_map)).performClick()
        // onOpenMapping is handed the device id 7, not the descriptor.
        assertEquals(7, mapping)

        // The pause menu's pages read and change the same assignments.
        val pads = Pads(app)
        // playerLines is indexed by player slot. Slot 0 holds the touch controls and slot 1 now
        // holds the pad.
        assertEquals("Test Pad", pads.playerLines()[1].second)
        assertEquals(app.getString(R.string.controllers_touch), pads.playerLines()[0].second)
        // Applying the pad that is already selected for player 2 unassigns it. Its stored player
        // becomes -1 and the slot reads as nobody.
        pads.controllerChoices(1).single { it.label == "Test Pad" }.also { assertTrue(it.selected) }.apply()
        assertEquals(-1, prefs.padPlayer("pad-7"))
        assertEquals(app.getString(R.string.controllers_nobody), pads.playerLines()[1].second)
    }

    @Test
    fun keyIsCapturedForTheAskedButtonStoredShownOnReturnAndCaptureDetachedOnLeave() {
        var open by mutableStateOf(true)
        show { if (open) ControllerMappingScreen(deviceId = 7, onBack = {}) }
        // The mapping screen asks for one button at a time, starting with A.
        rule.onNodeWithText(app.getString(R.string.mapping_press, "A")).assertExists()
        // dispatch returns true when the listener took the event. The R2 press is stored for A,
        // and the screen moves on to B.
        assertTrue(InputCapture.dispatch(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_R2)))
        rule.onNodeWithText(app.getString(R.string.mapping_press, "B")).assertExists()
        // Key bindings are stored as "k" followed by the keycode.
        assertEquals("k${KeyEvent.KEYCODE_BUTTON_R2}", prefs.padBinding("pad-7", "A"))

        open = false
        rule.waitForIdle()
        // Leaving the composition clears the listener. dispatch then returns false, so the event
        // goes on to normal handling.
        assertNull(InputCapture.listener)
        assertFalse(InputCapture.dispatch(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A)))

        open = true
        rule.onNodeWithText(Pads.label(Binding.Key(KeyEvent.KEYCODE_BUTTON_R2))).assertExists()
        // Pads.mapping takes the device id and reads the bindings saved under that device's
        // descriptor.
        assertEquals(Binding.Key(KeyEvent.KEYCODE_BUTTON_R2), Pads(app).mapping(7)[PadButton.A])
    }

    @Test
    fun captureTakesOnePerPushAndLetsOtherInputPass() {
        val got = mutableListOf<Binding>()
        // The listener is set directly, with no screen, to test InputCapture alone.
        InputCapture.listener = { got += it }
        // The phone's own back key still leaves the screen.
        assertFalse(InputCapture.dispatch(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        // A held key repeats and is released without giving more bindings.
        assertTrue(InputCapture.dispatch(KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_B, 1)))
        assertTrue(InputCapture.dispatch(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_B)))
        // A stick held over several events gives one binding; back at rest it can give another.
        listOf(-0.9f, -1f, -0.95f, 0f, 0.8f).forEach { assertTrue(InputCapture.dispatch(stickX(it))) }
        assertEquals(listOf(Binding.Axis(MotionEvent.AXIS_X, -1), Binding.Axis(MotionEvent.AXIS_X, 1)), got)
    }

    /**
     * Builds a one-pointer ACTION_MOVE from a joystick source on device 7, with only AXIS_X set.
     */
    private fun stickX(x: Float): MotionEvent = MotionEvent.obtain(
        0, 0, MotionEvent.ACTION_MOVE, 1,
        arrayOf(MotionEvent.PointerProperties().apply { id = 0 }),
        arrayOf(MotionEvent.PointerCoords().apply { setAxisValue(MotionEvent.AXIS_X, x) }),
        0, 0, 1f, 1f, 7, 0, InputDevice.SOURCE_JOYSTICK, 0,
    )
}

/*
 * Tests the on-screen touch controls in an 800 by 400 dp landscape mdpi configuration. openEditor
 * hosts ControlsEditorScreen in a new activity, guarded by the open flag that the screen's onBack
 * clears. It then pulls the OnScreenController and OverlayEditorBar out of the view tree. Edits
 * are checked on the shown pad, then on new controllers laid out to the same size, which must load
 * the saved layout by themselves. Play-mode checks attach a listener and send raw MotionEvents at
 * the default control centres.
 */
package com.renrivio.haku_x.overlay

import android.content.Context
import android.view.MotionEvent
import android.view.View
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import com.renrivio.haku_x.OnScreenController
import com.renrivio.haku_x.R
import com.renrivio.haku_x.start.StartSupport.views
import com.renrivio.haku_x.ui.controls.ControlsEditorScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The touch controls: the editor screen (select, resize, hide, opacity, reset, cancel, done) and play. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h400dp-land-mdpi")
class OverlayTouchTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app: Context = ApplicationProvider.getApplicationContext()
    /**
     * open is snapshot state, so onBack setting it false removes the editor. The tests read it
     * back to show that done and cancel both left the screen.
     */
    private var open by mutableStateOf(false)

    /** ControlsEditorScreen as the "controls" route shows it; its pad and bar. */
    private fun openEditor(): Pair<OnScreenController, OverlayEditorBar> {
        open = true
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { if (open) ControlsEditorScreen(onBack = { open = false }) }
        rule.waitForIdle()
        val root = activity.window.decorView
        return find<OnScreenController>(root) to find<OverlayEditorBar>(root)
    }

    private inline fun <reified T : View> find(root: View): T = views(root).filterIsInstance<T>().first()

    private fun OverlayEditorBar.press(label: Int, index: Int = 0) {
        val found = ArrayList<View>()
        // The same label can appear more than once in the bar; index picks which match is clicked,
        // and it must exist in found.
        findViewsWithText(found, app.getString(label), View.FIND_VIEWS_WITH_TEXT)
        found[index].performClick()
        rule.waitForIdle()
    }

    private fun OnScreenController.touch(action: Int, x: Float, y: Float) =
        dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))

    /**
     * Centres come from the defaults for the controller's current size, not from the saved layout.
     * Taps therefore land correctly only while edits change scale, opacity or visibility, not
     * position.
     */
    private fun OnScreenController.at(id: ControlId) = OverlayStore.defaults(width.toFloat(), height.toFloat())[id]

    private fun OnScreenController.tap(id: ControlId) = at(id).let {
        touch(MotionEvent.ACTION_DOWN, it.cx, it.cy); touch(MotionEvent.ACTION_UP, it.cx, it.cy)
    }

    /**
     * A new controller is given the shown pad's size through layout, so at() computes the same
     * centres for it.
     */
    private fun fresh(like: View, editing: Boolean) =
        OnScreenController(app).apply { layout(0, 0, like.width, like.height); isEditing = editing }

    @Test
    fun editsSavedOnDoneAreLoadedTheSameByANewController() {
        val (pad, bar) = openEditor()
        // The landscape qualifier makes the pad wider than it is tall.
        assertTrue(pad.width > pad.height)
        pad.tap(ControlId.A)
        assertEquals(ControlId.A, pad.selectedControl())
        bar.press(R.string.overlay_editor_larger)
        bar.press(R.string.overlay_editor_hide)
        bar.press(R.string.overlay_editor_smaller, 1)   // the opacity step
        // Defaults are 100 and 60, as B shows below. Larger takes the scale from 100 to 110, and
        // the opacity step down takes the opacity from 60 to 50.
        assertEquals(listOf(110, 50), listOf(pad.scalePercent(), pad.opacityPercent()))
        assertFalse(pad.isSelectedVisible())
        bar.press(R.string.overlay_editor_done)
        assertFalse(open)

        // This controller was never in the editor screen, so the 110, 50 and hidden A it reports
        // can only come from the layout saved on done.
        val again = fresh(pad, editing = true)
        again.tap(ControlId.A)   // hidden controls can still be picked in the editor
        assertEquals(listOf(110, 50), listOf(again.scalePercent(), again.opacityPercent()))
        assertFalse(again.isSelectedVisible())
        again.tap(ControlId.B)
        assertEquals(listOf(100, 60), listOf(again.scalePercent(), again.opacityPercent()))

        // In play the hidden A no longer answers.
        val pressed = mutableListOf<ControlId>()
        // Recorder keeps only presses, so an empty list means A answered neither down nor up.
        fresh(pad, editing = false).apply { listener = Recorder { pressed += it } }.tap(ControlId.A)
        assertEquals(emptyList<ControlId>(), pressed)
    }

    @Test
    fun cancelDropsEditsResetRestoresDefaultsAndMenuStaysVisible() {
        // Declared as var so that each later openEditor call can rebind both.
        var (pad, bar) = openEditor()
        pad.tap(ControlId.A)
        bar.press(R.string.overlay_editor_larger)
        bar.press(R.string.overlay_editor_done)

        openEditor().let { pad = it.first; bar = it.second }
        pad.tap(ControlId.A)
        bar.press(R.string.overlay_editor_larger)
        // Larger multiplies the saved 110 by 1.1, giving 121. From 100 the same step gave 110.
        assertEquals(121, pad.scalePercent())
        bar.press(R.string.overlay_editor_cancel)
        assertFalse(open)
        // Cancel puts the shown pad back to the last saved 110 as well as dropping the edit from
        // storage.
        assertEquals(110, pad.scalePercent())
        assertEquals(110, fresh(pad, editing = true).apply { tap(ControlId.A) }.scalePercent())

        openEditor().let { pad = it.first; bar = it.second }
        pad.tap(ControlId.MENU)
        bar.press(R.string.overlay_editor_hide)
        // Hide on MENU leaves it visible.
        assertTrue(pad.isSelectedVisible())
        pad.touch(MotionEvent.ACTION_DOWN, 1f, 1f)   // nothing there: the selection is dropped
        assertNull(pad.selectedControl())
        assertNull(pad.scalePercent())               // A differs from the rest
        // With nothing selected, reset restores every control, so A goes back to 100 and 60.
        bar.press(R.string.overlay_editor_reset)
        assertEquals(listOf(100, 60), listOf(pad.scalePercent(), pad.opacityPercent()))
        bar.press(R.string.overlay_editor_done)
        // No control is tapped here, so the 100 is a value shared by all controls. It shows that
        // the reset was saved by done.
        assertEquals(100, fresh(pad, editing = true).scalePercent())
    }

    @Test
    fun touchesReportButtonsSticksDpadAndMenu() {
        val events = mutableListOf<String>()
        // A fixed 1600 by 720 pixel controller with no editor. at() uses the same size, so taps
        // hit the default centres.
        val pad = OnScreenController(app).apply { layout(0, 0, 1600, 720) }
        pad.listener = object : OnScreenController.Listener {
            override fun onButton(id: ControlId, pressed: Boolean) { events += "$id $pressed" }
            override fun onDpad(up: Boolean, down: Boolean, left: Boolean, right: Boolean) { events += "dpad $up $down $left $right" }
            override fun onStick(id: ControlId, x: Float, y: Float) { events += "$id ${"%.1f".format(x)} ${"%.1f".format(y)}" }
            override fun onMenu() { events += "menu" }
        }
        pad.tap(ControlId.A)
        val stick = pad.at(ControlId.LEFT_STICK)
        pad.touch(MotionEvent.ACTION_DOWN, stick.cx, stick.cy)
        // A move to twice the radius is reported as 1.0, so the stick value stops at the rim.
        pad.touch(MotionEvent.ACTION_MOVE, stick.cx + stick.radius * 2, stick.cy)   // beyond the rim: full right
        pad.touch(MotionEvent.ACTION_UP, stick.cx + stick.radius * 2, stick.cy)
        val dpad = pad.at(ControlId.DPAD)
        // The down at 0.8 of the radius above centre is up only. The move to the upper-right
        // diagonal at 0.6 adds right while keeping up. The up reports all four directions
        // released.
        pad.touch(MotionEvent.ACTION_DOWN, dpad.cx, dpad.cy - dpad.radius * 0.8f)
        pad.touch(MotionEvent.ACTION_MOVE, dpad.cx + dpad.radius * 0.6f, dpad.cy - dpad.radius * 0.6f)
        pad.touch(MotionEvent.ACTION_UP, dpad.cx, dpad.cy)
        pad.tap(ControlId.MENU)
        // Buttons give a press and a release. The stick reports 0, 0 on touch-down at its centre
        // and again on release. The menu gives a single event.
        assertEquals(
            listOf(
                "A true", "A false",
                "LEFT_STICK 0.0 0.0", "LEFT_STICK 1.0 0.0", "LEFT_STICK 0.0 0.0",
                "dpad true false false false", "dpad true false false true", "dpad false false false false",
                "menu",
            ),
            events,
        )
    }

    /**
     * Ignores releases, the dpad, the sticks and the menu, so only presses reach down.
     */
    private class Recorder(val down: (ControlId) -> Unit) : OnScreenController.Listener {
        override fun onButton(id: ControlId, pressed: Boolean) { if (pressed) down(id) }
        override fun onDpad(up: Boolean, down: Boolean, left: Boolean, right: Boolean) = Unit
        override fun onStick(id: ControlId, x: Float, y: Float) = Unit
        override fun onMenu() = Unit
    }
}

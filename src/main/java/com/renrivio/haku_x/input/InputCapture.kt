package com.renrivio.haku_x.input

import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import com.renrivio.haku_x.data.Binding
import kotlin.math.abs

/**
 * Catches the next physical key or axis move for the mapping screen. While [listener] is set,
 * each new key press or axis pushed past the threshold is handed to it as a [Binding] and the
 * event is consumed; with no listener every event passes on.
 */
object InputCapture {

    /** Receives captured inputs; the activities' dispatch runs on the main thread. */
    @Volatile
    var listener: ((Binding) -> Unit)? = null

    /** Axes a controller may be mapped by. */
    private val AXES = intArrayOf(
        MotionEvent.AXIS_X, MotionEvent.AXIS_Y, MotionEvent.AXIS_Z, MotionEvent.AXIS_RZ,
        MotionEvent.AXIS_RX, MotionEvent.AXIS_RY, MotionEvent.AXIS_HAT_X, MotionEvent.AXIS_HAT_Y,
        MotionEvent.AXIS_LTRIGGER, MotionEvent.AXIS_RTRIGGER, MotionEvent.AXIS_GAS, MotionEvent.AXIS_BRAKE,
    )
    private const val PUSHED = 0.5f
    private const val AT_REST = 0.25f

    /** Axes already reported, ignored until they come back to rest so one push gives one binding. */
    private val held = HashSet<Int>()

    /** Returns true when the key was captured (presses and their releases). */
    fun dispatch(event: KeyEvent): Boolean {
        val l = listener ?: return false
        // The system back key of the phone itself still leaves the screen.
        if (event.keyCode == KeyEvent.KEYCODE_BACK && !event.isFromSource(InputDevice.SOURCE_GAMEPAD)) return false
        if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) l(Binding.Key(event.keyCode))
        return true
    }

    /** Returns true when the event came from a joystick and was taken by the capture. */
    fun dispatch(event: MotionEvent): Boolean {
        val l = listener ?: return false
        if (!event.isFromSource(InputDevice.SOURCE_JOYSTICK) || event.actionMasked != MotionEvent.ACTION_MOVE) return false
        var found: Binding? = null
        for (axis in AXES) {
            val v = event.getAxisValue(axis)
            if (abs(v) < AT_REST) held.remove(axis)
            else if (abs(v) >= PUSHED && axis !in held && found == null) {
                held.add(axis)
                found = Binding.Axis(axis, if (v < 0) -1 else 1)
            }
        }
        found?.let(l)
        return true
    }
}

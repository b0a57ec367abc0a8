package com.renrivio.haku_x.overlay

import android.content.Context
import android.view.KeyEvent
import androidx.activity.ComponentDialog
import com.renrivio.haku_x.mc3.Mc3Sfx

/**
 * The pause menu's dialog shell. Menu sounds are enabled only while the dialog has
 * window focus and sound is switched on; gamepad A acts as D-pad centre and gamepad B
 * as back.
 */
class PauseDialog(context: Context, theme: Int) : ComponentDialog(context, theme) {
    var sfx: Mc3Sfx? = null
    /** Whether menu sounds are wanted, independent of focus. */
    var soundOn = true

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Losing focus mutes menu sounds even when soundOn is true.
        sfx?.setEnabled(hasFocus && soundOn)
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        return when (event.keyCode) {
            // A is re-sent as DPAD_CENTER with the same action, timing and device, so the focused
            // view responds as it would to D-pad centre.
            KeyEvent.KEYCODE_BUTTON_A -> super.dispatchKeyEvent(
                KeyEvent(event.downTime, event.eventTime, event.action, KeyEvent.KEYCODE_DPAD_CENTER,
                    event.repeatCount, event.metaState, event.deviceId, event.scanCode, event.flags,
                    event.source))
            // Gamepad B triggers back on release.
            KeyEvent.KEYCODE_BUTTON_B -> {
                // Down, repeat and cancelled events do nothing, so back fires once per press.
                if (event.action == KeyEvent.ACTION_UP && !event.isCanceled) {
                    onBackPressedDispatcher.onBackPressed()
                }
                // Every B event is consumed so none reaches the default key handling.
                true
            }
            else -> super.dispatchKeyEvent(event)
        }
    }
}

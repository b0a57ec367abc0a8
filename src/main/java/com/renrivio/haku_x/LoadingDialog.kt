package com.renrivio.haku_x

import android.app.Activity
import android.app.AlertDialog
import android.view.WindowManager
import com.renrivio.haku_x.data.SaveStateStore
import com.renrivio.haku_x.overlay.Mc3MenuStyle

class LoadingDialog(activity: Activity, state: String) {

    // Status line: names the slot when the state has one
    private val line: String = SaveStateStore.slotOf(state)?.let {
        // The slot value is formatted into the loading string.
        activity.getString(R.string.state_loading, it)
    } ?: activity.getString(R.string.state_loading_any)
    private val busy = BusyView(activity, line)
    /**
     * Not cancelable, so back presses and outside taps leave it up until dismiss() is called.
     */
    private val dialog: AlertDialog =
        AlertDialog.Builder(activity)
            .setView(busy.view)
            .setCancelable(false)
            .create()
            .apply {
                // Don't take focus from the game; no window animation
                window?.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
                window?.setWindowAnimations(0)
                // Shown in the MC3 look.
                setOnShowListener { Mc3MenuStyle.style(this) }
            }

    fun show() = dialog.show()
    fun dismiss() = dialog.dismiss()

    // Update the status text; null restores the default line
    fun say(s: String?) {
        busy.text.text = s ?: line
    }
}

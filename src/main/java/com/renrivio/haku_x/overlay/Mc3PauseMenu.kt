package com.renrivio.haku_x.overlay

import android.app.Dialog
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.ViewGroup
import android.view.WindowManager
import androidx.activity.OnBackPressedCallback
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.ComposeView
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.renrivio.haku_x.R
import com.renrivio.haku_x.data.AppPrefs
import com.renrivio.haku_x.mc3.Mc3Assets
import com.renrivio.haku_x.mc3.Mc3Sfx

object Mc3PauseMenu {

    fun show(context: Context, host: PauseMenuHost, onDismiss: () -> Unit): Dialog {
        val state = PauseState()
        val dlg = PauseDialog(context, R.style.Theme_HakuX_Mc3Full)
        // If reading the preference throws, sound defaults to on; the same flag gates the effects
        // player and the dialog's sound state.
        val musicOn = runCatching { AppPrefs(context).mc3Music }.getOrDefault(true)
        val sfx = Mc3Sfx(context).apply {
            setEnabled(musicOn)
        }
        dlg.setSfx(sfx)
        dlg.setSoundOn(musicOn)

        val root = ComposeView(context).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
            )
            setContent {
                PauseContent(
                    host,
                    state,
                    sfx,
                    remember(dlg) { dlg::dismiss },
                )
            }
        }
        dlg.setContentView(root)

        // Back first goes to the menu's own state; the dialog closes only when state.back()
        // reports nothing left to go back to.
        dlg.onBackPressedDispatcher.addCallback(object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (!state.back()) dlg.dismiss()
            }
        })

        // Runs on every dismissal path (back, dismiss lambda, Cancel/Done elsewhere), so the
        // player is released and the cached background evicted exactly there.
        dlg.setOnDismissListener {
            sfx.release()
            Mc3Assets.evict("fondo_ui")
            onDismiss()
        }
        dlg.window?.let { w ->
            w.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
            w.setBackgroundDrawable(ColorDrawable(0xFF000000.toInt()))
            // Edge to edge with short-edge cutouts so the black background also fills the bar and
            // notch areas.
            WindowCompat.setDecorFitsSystemWindows(w, false)
            w.attributes = w.attributes.also {
                it.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            }
        }
        dlg.show()
        // Bars are hidden after show(), once the window's decor view exists; a swipe reveals them
        // only transiently.
        dlg.window?.let { w ->
            val ctrl = WindowCompat.getInsetsController(w, w.decorView)
            ctrl.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            ctrl.hide(WindowInsetsCompat.Type.systemBars())
        }
        return dlg
    }
}

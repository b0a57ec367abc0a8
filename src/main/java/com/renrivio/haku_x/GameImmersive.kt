/*
 * Puts a window into edge-to-edge, fullscreen, keep-screen-on drawing with the status and
 * navigation bars hidden. It uses WindowInsetsControllerCompat and, below Android R, also the
 * legacy systemUiVisibility flags. apply does one pass. keep runs apply once, then installs a
 * decor-view insets listener. Whenever the system bars show up, that listener re-runs apply on the
 * next loop, so bars revealed by a swipe are hidden again.
 */
package com.renrivio.haku_x

import android.os.Build
import android.view.View
import android.view.Window
import android.view.WindowManager
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

// Keeps the game window edge-to-edge with the system bars hidden.
object GameImmersive {

    fun apply(window: Window?) {
        if (window == null) return
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // Draw into the display cutout
        val attrs = window.attributes
        // From R on, ALWAYS lets content extend into cutouts on every edge; older versions fall
        // back to SHORT_EDGES.
        attrs.layoutInDisplayCutoutMode =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
            } else {
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            }
        // The changed cutout mode only takes effect once attributes are assigned back.
        window.attributes = attrs
        window.addFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN or
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        )
        val insets = WindowCompat.getInsetsController(window, window.decorView)
        // A swipe brings the bars back only temporarily over the content.
        insets.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        insets.hide(WindowInsetsCompat.Type.systemBars())
        // Pre-R fallback through the legacy systemUiVisibility flags
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_FULLSCREEN
        }
    }

    // Any insets change → just make sure the bars are hidden again
    fun keep(window: Window?) {
        if (window == null) return
        apply(window)
        window.decorView.setOnApplyWindowInsetsListener { v, insets ->
            val bars = WindowInsetsCompat.toWindowInsetsCompat(insets, v)
                .isVisible(WindowInsetsCompat.Type.systemBars())
            // Posting runs apply after the current insets dispatch instead of inside it.
            if (bars) v.post { apply(window) }
            v.onApplyWindowInsets(insets)
        }
    }
}

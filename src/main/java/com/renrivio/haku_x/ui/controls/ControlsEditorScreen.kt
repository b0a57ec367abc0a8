/*
 * Shows the on-screen controller in edit mode as a full-screen Android view, with an editor bar
 * centred at the top. While the screen is in composition, the activity is held in sensor landscape
 * with system bars hidden, and disposal puts the orientation back. A one-slot holder lets the back
 * handler reach the controller that is only created inside the view factory.
 */
package com.renrivio.haku_x.ui.controls

import android.content.pm.ActivityInfo
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.widget.FrameLayout
import androidx.activity.compose.BackHandler
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.renrivio.haku_x.OnScreenController
import com.renrivio.haku_x.overlay.OverlayEditorBar

@Composable
fun ControlsEditorScreen(onBack: () -> Unit) {
    val activity = LocalActivity.current
    // Landscape with hidden system bars while editing; on exit, restore the previous
    // orientation unless it allowed portrait, in which case stay landscape.
    DisposableEffect(activity) {
        val window = activity?.window
        val insets = window?.let { WindowCompat.getInsetsController(it, it.decorView) }
        // Read before being overwritten so onDispose knows what to restore; with no activity it
        // falls back to sensor landscape.
        val previous = activity?.requestedOrientation ?: ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        // The bars hidden below can still be brought back briefly by swiping from a screen edge.
        insets?.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        insets?.hide(WindowInsetsCompat.Type.systemBars())
        onDispose {
            if (activity != null) {
                // For example, a previous SCREEN_ORIENTATION_LANDSCAPE is restored as is, while
                // UNSPECIFIED or FULL_SENSOR becomes SENSOR_LANDSCAPE.
                activity.requestedOrientation = when (previous) {
                    ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED,
                    ActivityInfo.SCREEN_ORIENTATION_PORTRAIT,
                    ActivityInfo.SCREEN_ORIENTATION_SENSOR,
                    ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT,
                    ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                    else -> previous
                }
            }
        }
    }
    // A plain array rather than Compose state, so writing it from the factory triggers no
    // recomposition; remember keeps the same slot across recompositions.
    val controllerHolder = remember { arrayOfNulls<OnScreenController>(1) }
    // System back reloads the controller layout and closes the editor.
    BackHandler { controllerHolder[0]?.reloadLayout(); onBack() }
    // The factory runs once when the view is created, so the controller and the bar are built
    // once, not on every recomposition.
    AndroidView(
        modifier = Modifier.fillMaxSize(),
        factory = { ctx ->
            FrameLayout(ctx).apply {
                background = GradientDrawable(
                    GradientDrawable.Orientation.TL_BR,
                    intArrayOf(0xFF2B2417.toInt(), 0xFF14110C.toInt(), 0xFF050504.toInt())
                )
                val pad = OnScreenController(ctx).apply { isEditing = true }
                // Until this runs the slot is null, and back then only calls onBack.
                controllerHolder[0] = pad
                addView(pad, FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
                // Added after the controller, so FrameLayout draws the bar on top of it.
                addView(
                    OverlayEditorBar(ctx, pad, onBack),
                    FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        Gravity.CENTER_HORIZONTAL or Gravity.TOP
                    )
                )
            }
        }
    )
}

package com.renrivio.haku_x.mc3

import android.content.Context
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.renrivio.haku_x.R
import com.renrivio.haku_x.data.AppPrefs
import com.renrivio.haku_x.data.Lang

// Settings page switcher: 1 = graphics, 2 = advanced, anything else = controls.
@Composable
private fun settingsPageContent(
    page: Int,
    s: Mc3State,
    vm: Mc3ViewModel,
    onGpuDriver: () -> Unit,
    onTouch: () -> Unit,
    onControllers: () -> Unit,
) {
    when (page) {
        1 -> GraphicsPage(onGpuDriver)
        2 -> AdvancedPage(vm, s)
        else -> ControlsPage(onTouch, onControllers)
    }
}


/**
 * The UI state and the preference are written together so the switch and the stored value stay in
 * step.
 */
private fun setUncappedToggle(prefs: AppPrefs, uncapped: MutableState<Boolean>, v: Boolean) {
    uncapped.value = v
    prefs.uncapped = v
}
private fun openRefreshDialog(dialog: androidx.compose.runtime.MutableState<String?>)= setGraphicsDialog(dialog, "refresh")
private fun openFormatDialog(dialog: androidx.compose.runtime.MutableState<String?>) = setGraphicsDialog(dialog, "format")

// ---- GRAPHICS pickers --------------------------------------------------------------------
// 480p/720p/1080i are independent toggles.

private fun set480pToggle(prefs: AppPrefs, p480: MutableState<Boolean>, v: Boolean) {
    p480.value = v; prefs.video480p = v
}
private fun set720pToggle(prefs: AppPrefs, p720: MutableState<Boolean>, v: Boolean) {
    p720.value = v; prefs.video720p = v
}
private fun set1080iToggle(prefs: AppPrefs, p1080: MutableState<Boolean>, v: Boolean) {
    p1080.value = v; prefs.video1080i = v
}
private fun openScaleDialog(dialog: androidx.compose.runtime.MutableState<String?>) = setGraphicsDialog(dialog, "scale")
private fun openUpscaleDialog(dialog: androidx.compose.runtime.MutableState<String?>) = setGraphicsDialog(dialog, "upscale")
private fun setFxaaToggle(prefs: AppPrefs, fxaa: MutableState<Boolean>, v: Boolean) {
    fxaa.value = v; prefs.fxaa = v
}
private fun setAsyncShadersToggle(prefs: AppPrefs, asyncShaders: MutableState<Boolean>, v: Boolean) {
    asyncShaders.value = v; prefs.asyncShaders = v
}
private fun setPrebuildToggle(prefs: AppPrefs, prebuild: MutableState<Boolean>, v: Boolean) {
    prebuild.value = v; prefs.prebuildShaders = v
    // Cleared on every change, including switching prebuild off, so the done flag never carries
    // over from the old setting.
    prefs.mc3PrebuildDone = false  // rebuild the shader cache under the new setting
}
private fun openAspectDialog(dialog: androidx.compose.runtime.MutableState<String?>) = setGraphicsDialog(dialog, "aspect")
private fun setShowFpsToggle(prefs: AppPrefs, showFps: MutableState<Boolean>, v: Boolean) {
    showFps.value = v; prefs.showFps = v
}

/**
 * Zero or any negative value means auto; for example 60 is shown through the Hz string and -1 as
 * auto.
 */
@Composable fun refreshText(value: Int): String =
    if (value <= 0) stringResource(R.string.mc3_refresh_auto) else stringResource(R.string.mc3_refresh_hz, value)
private fun onRefreshRateSelected(prefs: AppPrefs, refresh: MutableState<Int>, dialog: androidx.compose.runtime.MutableState<String?>, hz: Int) {
    refresh.value = hz; prefs.refreshRate = hz; setGraphicsDialog(dialog, null)
}
private fun dismissGraphicsDialog(dialog: androidx.compose.runtime.MutableState<String?>)= setGraphicsDialog(dialog, null)
private fun onScreenFormatSelected(prefs: AppPrefs, format: MutableState<String>, dialog: androidx.compose.runtime.MutableState<String?>, v: String) {
    format.value = v; prefs.screenFormat = v; setGraphicsDialog(dialog, null)
}
private fun onRenderScaleSelected(prefs: AppPrefs, scale: MutableState<Int>, dialog: androidx.compose.runtime.MutableState<String?>, n: Int) {
    scale.value = n; prefs.renderScale = n; setGraphicsDialog(dialog, null)
}
private fun onUpscaleFilterSelected(prefs: AppPrefs, upscale: MutableState<String>, dialog: androidx.compose.runtime.MutableState<String?>, v: String) {
    upscale.value = v; prefs.upscaleFilter = v; setGraphicsDialog(dialog, null)
}
private fun onAspectRatioSelected(prefs: AppPrefs, aspect: MutableState<String>, dialog: androidx.compose.runtime.MutableState<String?>, v: String) {
    aspect.value = v; prefs.aspectRatio = v; setGraphicsDialog(dialog, null)
}

// ---- ADVANCED page ------------------------------------------------------------------------

private fun openLanguageDialog(dialog: androidx.compose.runtime.MutableState<String?>) = setAdvancedDialog(dialog, "language")

private fun requestPickFromAdvanced(vm: Mc3ViewModel) = vm.requestPick(false)
private fun setIntroVideoToggle(prefs: AppPrefs, introVideo: MutableState<Boolean>, v: Boolean) {
    introVideo.value = v; prefs.introVideo = v
}
private fun setReduceEffectsToggle(prefs: AppPrefs, tape: Mc3Tape?, state: MutableState<Boolean>, v: Boolean) {
    // With no tape running, only the UI state and the stored preference change.
    state.value = v
    prefs.mc3ReduceEffects = v
    // Push the change to the running tape, if there is one.
    tape?.reduced = v
}

private fun onLanguageSelected(context: Context, dialog: androidx.compose.runtime.MutableState<String?>, code: String) {
    // The dialog is closed first, so it also closes when the current language is picked again and
    // nothing else happens.
    setAdvancedDialog(dialog, null)
    if (code != Lang.choice(context)) {
        Lang.save(context, code)
        // Recreate the hosting activity so the new language is applied.
        var c: Context? = context
        // Walks down the ContextWrapper chain to find the Activity. If the chain ends without one,
        // nothing is recreated and the saved language only takes effect once the activity is next
        // created.
        while (c is android.content.ContextWrapper) {
            if (c is android.app.Activity) { c.recreate(); break }
            c = c.baseContext
        }
    }
}

private fun dismissAdvancedDialog(dialog: androidx.compose.runtime.MutableState<String?>)= setAdvancedDialog(dialog, null)

/**
 * 1 is native; any other value is shown as a multiplier, e.g. 2 gives "2x", including 0 or
 * negatives.
 */
@Composable
fun scaleText(value: Int): String = if (value == 1) stringResource(R.string.mc3_scale_native) else "${value}x"
/**
 * Any value other than "sgsr", including an unknown or empty one, is shown as bilinear.
 */
@Composable
fun upscaleText(value: String): String =
    stringResource(if (value == "sgsr") R.string.mc3_upscale_sgsr else R.string.mc3_upscale_bilinear)
/**
 * Unrecognised stored values fall back to the auto label.
 */
@Composable
fun aspectText(value: String): String = stringResource(when (value) {
    "stretch" -> R.string.mc3_aspect_stretch
    "4:3"     -> R.string.mc3_aspect_4_3
    "16:9"    -> R.string.mc3_aspect_16_9
    else      -> R.string.mc3_aspect_auto
})
/**
 * Unrecognised stored values fall back to the normal label.
 */
@Composable
fun formatText(value: String): String = stringResource(when (value) {
    "widescreen" -> R.string.mc3_format_widescreen
    "letterbox"  -> R.string.mc3_format_letterbox
    else         -> R.string.mc3_format_normal
})

@Composable
fun Mc3SectionLabel(text: String) {
    // Kotlin's uppercase() ignores the device locale, so labels are uppercased the same way in
    // every language.
    Text(
        text.uppercase(),
        style = Mc3Type.small.copy(color = Mc3Colors.bone, fontSize = 13.sp, fontWeight = FontWeight.Bold, letterSpacing = 2.sp)
    )
}

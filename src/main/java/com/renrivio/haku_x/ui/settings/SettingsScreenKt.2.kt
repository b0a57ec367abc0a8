package com.renrivio.haku_x.ui.settings

import android.content.Context
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource
import com.renrivio.haku_x.R
import com.renrivio.haku_x.data.AppPrefs
import com.renrivio.haku_x.data.Updates

@Composable
private fun ThemeValueText(themeDelegate: State<String>){
    val theme by themeDelegate
    Text(stringResource(themeLabel(theme)))
}

private fun openThemeDialog(themeDialogDelegate: MutableState<Boolean>){
    // Assigning through the delegate sets the caller's state, which shows the dialog. Calling it
    // again while the dialog is open just leaves it true.
    var themeDialog by themeDialogDelegate
    themeDialog = true
}

/**
 * The local delegate writes through to the caller's MutableState, so the new value shows on screen
 * at once; the prefs call then stores it so it survives a restart.
 */
private fun setUncapped(prefs: AppPrefs, uncappedDelegate: MutableState<Boolean>, it: Boolean){
    var uncapped by uncappedDelegate
    uncapped = it
    prefs.setUncapped(it)
}

@Composable
private fun AspectDescription(aspectDelegate: MutableState<String>){
    val aspect by aspectDelegate
    Text(
        stringResource(aspectLabel(aspect)) + ". " +
            stringResource(R.string.settings_applies_next_start),
    )
}

private fun openAspectDialog(aspectDialogDelegate: MutableState<Boolean>){
    var aspectDialog by aspectDialogDelegate
    aspectDialog = true
}

private fun setShowFps(prefs: AppPrefs, showFpsDelegate: MutableState<Boolean>, it: Boolean){
    var showFps by showFpsDelegate
    showFps = it
    prefs.setShowFps(it)
}

private fun setShowHitches(prefs: AppPrefs, showHitchesDelegate: MutableState<Boolean>, it: Boolean){
    var showHitches by showHitchesDelegate
    showHitches = it
    prefs.setShowHitches(it)
}

@Composable
private fun LanguageDescription(languageDelegate: MutableState<String>){
    val language by languageDelegate
    Text(
        languageLabel(language) + ". " +
            stringResource(R.string.settings_language_desc),
    )
}

private fun openLanguageDialog(languageDialogDelegate: MutableState<Boolean>){
    var languageDialog by languageDialogDelegate
    languageDialog = true
}

@Composable
private fun ClockDescription(clockOffsetDelegate: MutableState<Long?>){
    val clockOffset by clockOffsetDelegate
    Text(
        clockLabel(clockOffset) + ". " +
            stringResource(R.string.settings_clock_desc),
    )
}

private fun openClockDialog(clockDialogDelegate: MutableState<Boolean>){
    var clockDialog by clockDialogDelegate
    clockDialog = true
}

@Composable
private fun FormatValueText(formatDelegate: MutableState<String>){
    val format by formatDelegate
    Text(stringResource(formatLabel(format)))
}

private fun openFormatDialog(formatDialogDelegate: MutableState<Boolean>){
    var formatDialog by formatDialogDelegate
    formatDialog = true
}

private fun setVideo480p(prefs: AppPrefs, p480Delegate: MutableState<Boolean>, it: Boolean){
    var p480 by p480Delegate
    p480 = it
    prefs.setVideo480p(it)
}

private fun setVideo720p(prefs: AppPrefs, p720Delegate: MutableState<Boolean>, it: Boolean){
    var p720 by p720Delegate
    p720 = it
    prefs.setVideo720p(it)
}

private fun setVideo1080i(prefs: AppPrefs, i1080Delegate: MutableState<Boolean>, it: Boolean){
    var i1080 by i1080Delegate
    i1080 = it
    prefs.setVideo1080i(it)
}

private fun setPal60(prefs: AppPrefs, pal60Delegate: MutableState<Boolean>, it: Boolean){
    var pal60 by pal60Delegate
    pal60 = it
    prefs.setPal60(it)
}

@Composable
private fun CableValueText(avPackDelegate: MutableState<String>){
    val avPack by avPackDelegate
    Text(stringResource(cableLabel(avPack)))
}

private fun openCableDialog(cableDialogDelegate: MutableState<Boolean>){
    var cableDialog by cableDialogDelegate
    cableDialog = true
}

@Composable
private fun ScaleDescription(scaleDelegate: MutableIntState){
    val scale by scaleDelegate
    Text(
        stringResource(R.string.settings_scale_value, scale) + ". " +
            stringResource(R.string.settings_applies_next_start),
    )
}

private fun openScaleDialog(scaleDialogDelegate: MutableState<Boolean>){
    var scaleDialog by scaleDialogDelegate
    scaleDialog = true
}

private fun setFxaa(prefs: AppPrefs, fxaaDelegate: MutableState<Boolean>, it: Boolean){
    var fxaa by fxaaDelegate
    fxaa = it
    prefs.setFxaa(it)
}

@Composable
private fun UpscaleDescription(upscaleDelegate: MutableState<String>){
    val upscale by upscaleDelegate
    Text(
        stringResource(upscaleLabel(upscale)) + ". " +
            stringResource(R.string.settings_upscale_desc) + " " +
            stringResource(R.string.settings_applies_next_start),
    )
}

private fun openUpscaleDialog(upscaleDialogDelegate: MutableState<Boolean>){
    var upscaleDialog by upscaleDialogDelegate
    upscaleDialog = true
}

private fun setAsyncShaders(prefs: AppPrefs, asyncShadersDelegate: MutableState<Boolean>, it: Boolean){
    var asyncShaders by asyncShadersDelegate
    asyncShaders = it
    prefs.setAsyncShaders(it)
}

private fun setPrebuildShaders(prefs: AppPrefs, prebuildShadersDelegate: MutableState<Boolean>, it: Boolean){
    var prebuildShaders by prebuildShadersDelegate
    prebuildShaders = it
    prefs.setPrebuildShaders(it)
}

@Composable
private fun DriverText(driver: String){
    Text(driver)
}

@Composable
private fun UpdateCheckText(context: Context, updateCheckingDelegate: MutableState<Boolean>){
    val updateChecking by updateCheckingDelegate
    Text(
        if (updateChecking) {
            stringResource(R.string.settings_update_checking)
        } else {
            // The installed version is read again on each recomposition and filled into the
            // description string.
            stringResource(R.string.settings_update_check_desc, Updates.installedVersion(context))
        },
    )
}

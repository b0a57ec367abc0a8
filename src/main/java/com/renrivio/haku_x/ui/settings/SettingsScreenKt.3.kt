package com.renrivio.haku_x.ui.settings

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.net.Uri
import android.text.format.DateFormat
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.res.stringResource
import com.renrivio.haku_x.GpuDriverHelper
import com.renrivio.haku_x.R
import com.renrivio.haku_x.data.AppPrefs
import com.renrivio.haku_x.data.Storage
import com.renrivio.haku_x.ui.theme.AppTheme
import java.util.Calendar
import java.util.GregorianCalendar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// The option lists, the callbacks that apply a chosen setting and close its dialog,
// and the helpers that turn option values into labels or open the date and time pickers.

val SCALES = (1..4).toList()
val ASPECTS = listOf("auto", "4:3", "16:9", "stretch")
val UPSCALERS = listOf("bilinear", "sgsr")
val FORMATS = listOf("normal", "letterbox", "widescreen")
val CABLES = listOf("hdtv", "standard", "svideo")
val LANGUAGES = listOf("auto") + AppPrefs.XBOX_LANGUAGES

fun onCheckUpdates(
    scope: CoroutineScope,
    updateChecking: MutableState<Boolean>,
    context: Context,
    snackbar: SnackbarHostState,
    updateRelease: MutableState<Updates.Release?>,
) {
    updateChecking.value = true
    scope.launch {
        val release = Updates.check(context.packageName)
        // The spinner flag is cleared before showSnackbar, which suspends until the snackbar goes
        // away.
        updateChecking.value = false
        // A null release means no newer version was found.
        if (release != null) updateRelease.value = release
        else snackbar.showSnackbar(context.getString(R.string.settings_update_latest))
    }
}

fun onPickLogsFolder(pickLogsFolder: ManagedActivityResultLauncher<Uri?, Uri?>) {
    // Null gives the folder picker no starting location.
    pickLogsFolder.launch(null)
}

fun onLanguageSelected(
    prefs: AppPrefs,
    language: MutableState<String>,
    languageDialog: MutableState<Boolean>,
    selected: String,
) {
    language.value = selected
    prefs.language = selected
    languageDialog.value = false
}

fun onLanguageDismiss(languageDialog: MutableState<Boolean>) {
    languageDialog.value = false
}

fun onUpdateDismiss(updateRelease: MutableState<Updates.Release?>) {
    updateRelease.value = null
}

fun onClockToggle(
    context: Context,
    dark: Boolean,
    prefs: AppPrefs,
    clockDialog: MutableState<Boolean>,
    clockOffset: MutableState<Long?>,
    set: Boolean,
) {
    // The toggle dialog closes first so the pickers are not shown over it.
    clockDialog.value = false
    if (set) {
        val now = System.currentTimeMillis()
        // A null offset means system time, so the picker opens at the clock value currently in
        // effect.
        val offset = clockOffset.value ?: 0L
        pickClock(context, dark, now + offset) { target ->
            onClockSet(prefs, clockOffset, target)
        }
    } else {
        // Turning the override off stores null rather than 0, so nothing is kept for the next
        // launch.
        clockOffset.value = null
        prefs.clockOffset = null
    }
}

// Stores the chosen time as an offset from the current system time.
fun onClockSet(
    prefs: AppPrefs,
    clockOffset: MutableState<Long?>,
    target: Long,
) {
    // Stored as an offset so the chosen time keeps advancing with the system clock. Choosing 10:00
    // when the system reads 09:00 gives 3,600,000 ms; an earlier time gives a negative offset.
    clockOffset.value = target - System.currentTimeMillis()
    prefs.clockOffset = clockOffset.value
}

fun onClockDismiss(clockDialog: MutableState<Boolean>) {
    clockDialog.value = false
}

fun onFormatSelected(
    prefs: AppPrefs,
    format: MutableState<String>,
    formatDialog: MutableState<Boolean>,
    selected: String,
) {
    format.value = selected
    prefs.screenFormat = selected
    formatDialog.value = false
}

fun onFormatDismiss(formatDialog: MutableState<Boolean>) {
    formatDialog.value = false
}

fun onAvPackSelected(
    prefs: AppPrefs,
    avPack: MutableState<String>,
    cableDialog: MutableState<Boolean>,
    selected: String,
) {
    avPack.value = selected
    prefs.avPack = selected
    cableDialog.value = false
}

fun onCableDismiss(cableDialog: MutableState<Boolean>) {
    cableDialog.value = false
}

fun onAspectSelected(
    prefs: AppPrefs,
    aspect: MutableState<String>,
    aspectDialog: MutableState<Boolean>,
    selected: String,
) {
    aspect.value = selected
    prefs.aspectRatio = selected
    aspectDialog.value = false
}

fun onAspectDismiss(aspectDialog: MutableState<Boolean>) {
    aspectDialog.value = false
}

fun onUpscaleSelected(
    prefs: AppPrefs,
    upscale: MutableState<String>,
    upscaleDialog: MutableState<Boolean>,
    selected: String,
) {
    upscale.value = selected
    prefs.upscaleFilter = selected
    upscaleDialog.value = false
}

fun onUpscaleDismiss(upscaleDialog: MutableState<Boolean>) {
    upscaleDialog.value = false
}

fun onScaleSelected(
    prefs: AppPrefs,
    scale: MutableIntState,
    scaleDialog: MutableState<Boolean>,
    value: Int,
) {
    scale.intValue = value
    prefs.renderScale = value
    scaleDialog.value = false
}

fun onScaleDismiss(scaleDialog: MutableState<Boolean>) {
    scaleDialog.value = false
}

fun onThemeSelected(
    context: Context,
    themeDialog: MutableState<Boolean>,
    selected: String,
) {
    AppTheme.set(context, selected)
    themeDialog.value = false
}

fun onThemeDismiss(themeDialog: MutableState<Boolean>) {
    themeDialog.value = false
}

fun onFolderRemoveConfirm(
    prefs: AppPrefs,
    f: Uri,
    context: Context,
    folders: MutableState<List<Uri>>,
    removing: MutableState<Uri?>,
) {
    // The list is written to prefs first and then read back, so the UI shows exactly what was
    // stored. List minus removes only the first matching entry.
    prefs.gamesFolders = folders.value - f
    folders.value = prefs.gamesFolders
    // The folder's stored access permission is given up once it is no longer listed.
    Storage.releasePermission(context, f)
    removing.value = null
}

fun onFolderRemoveDismiss(removing: MutableState<Uri?>) {
    removing.value = null
}

/**
 * Any value other than light or dark, including null, falls back to the system label.
 */
fun themeLabel(value: String?): Int = when (value) {
    "light" -> R.string.settings_theme_light
    "dark" -> R.string.settings_theme_dark
    else -> R.string.settings_theme_system
}

@Composable
@ReadOnlyComposable
fun scaleLabel(value: Int): String =
    if (value == 1) stringResource(R.string.settings_scale_native) else "${value}x"

@Composable
@ReadOnlyComposable
fun languageLabel(value: String): String = if (value == "auto") {
    // getValue throws if AppPrefs.autoLanguage() returns a code missing from LANGUAGE_NAMES.
    stringResource(R.string.settings_language_auto, LANGUAGE_NAMES.getValue(AppPrefs.autoLanguage()))
} else {
    // An unknown language code is shown as the raw code.
    LANGUAGE_NAMES[value] ?: value
}

// Shows a date picker followed by a time picker and reports the chosen instant in milliseconds.
fun pickClock(context: Context, dark: Boolean, from: Long, onSet: (Long) -> Unit) {
    val c = Calendar.getInstance().apply { timeInMillis = from }
    val theme = if (dark) R.style.Theme_HakuX_Picker_Dark else R.style.Theme_HakuX_Picker
    DatePickerDialog(
        context,
        theme,
        { _, y, mo, d ->
            TimePickerDialog(
                context,
                theme,
                { _, h, mi ->
                    c.set(y, mo, d, h, mi, 0)
                    // set(y, mo, d, h, mi, 0) leaves the milliseconds carried over from `from`, so
                    // they are cleared here to make the result land on a whole minute.
                    c.set(Calendar.MILLISECOND, 0)
                    onSet(c.timeInMillis)
                },
                c[Calendar.HOUR_OF_DAY],
                c[Calendar.MINUTE],
                DateFormat.is24HourFormat(context),
            ).show()
        },
        c[Calendar.YEAR],
        c[Calendar.MONTH],
        c[Calendar.DAY_OF_MONTH],
    ).apply {
        // GregorianCalendar months are zero-based, so the range runs from 1 January 2001 to 31
        // December 2099 in the default time zone.
        datePicker.minDate = GregorianCalendar(2001, 0, 1).timeInMillis
        datePicker.maxDate = GregorianCalendar(2099, 11, 31).timeInMillis
    }.show()
}

fun formatLabel(value: String): Int = when (value) {
    "letterbox" -> R.string.settings_format_letterbox
    "widescreen" -> R.string.settings_format_widescreen
    else -> R.string.settings_format_normal
}

fun cableLabel(value: String): Int = when (value) {
    "standard" -> R.string.settings_av_standard
    "svideo" -> R.string.settings_av_svideo
    else -> R.string.settings_av_hdtv
}

fun upscaleLabel(value: String): Int = when (value) {
    "sgsr" -> R.string.settings_upscale_sgsr
    else -> R.string.settings_upscale_bilinear
}

fun aspectLabel(value: String): Int = when (value) {
    "stretch" -> R.string.settings_aspect_stretch
    "4:3" -> R.string.settings_aspect_4_3
    "16:9" -> R.string.settings_aspect_16_9
    else -> R.string.settings_aspect_auto
}

fun driverLabel(context: Context): String {
    // Initialised on every call, before any support or driver check.
    GpuDriverHelper.init(context)
    if (!GpuDriverHelper.supportsCustomDriverLoading()) {
        return context.getString(R.string.settings_gpu_driver_not_supported)
    }
    val d = GpuDriverHelper.activeDriver ?: return context.getString(R.string.settings_gpu_driver_system)
    val name = d.name ?: context.getString(R.string.settings_gpu_driver_custom)
    // The version is appended only when the driver reports one, otherwise just the name is shown.
    return d.driverVersion?.let { context.getString(R.string.settings_gpu_driver_active_version, name, it) } ?: name
}

/*
 * Builds the settings screen. SettingsScreen reads the stored settings from AppPrefs once into
 * remembered Compose state and passes that state to SettingsScreenContent, which draws the rows.
 * It then draws the choice, confirm and update dialogs on top whenever their show flags or
 * nullable targets are set. Rows only raise those flags; the on...Selected handlers write the
 * chosen value to both the state and AppPrefs and then clear the flag, so the screen and storage
 * stay in step. Three document-tree launchers send picked folders to the games folder list, the
 * log location and the log export. The label helpers map stored option strings to string resources
 * and fall back to a default for unknown values, while pickClock chains a date picker and a time
 * picker to produce the clock offset.
 */
package com.renrivio.haku_x.ui.settings

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.net.Uri
import android.text.format.DateFormat
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.renrivio.haku_x.GpuDriverHelper
import com.renrivio.haku_x.R
import com.renrivio.haku_x.data.AppPrefs
import com.renrivio.haku_x.data.Storage
import com.renrivio.haku_x.data.Updates
import com.renrivio.haku_x.ui.common.ChoiceDialog
import com.renrivio.haku_x.ui.common.ConfirmDialog
import com.renrivio.haku_x.ui.common.SubScreen
import com.renrivio.haku_x.ui.theme.AppTheme
import com.renrivio.haku_x.ui.theme.appInDarkTheme
import com.renrivio.haku_x.ui.update.UpdateDialog
import java.util.Calendar
import java.util.GregorianCalendar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.renrivio.haku_x.data.PreviousVersion

/**
 * Order here is the order shown in the theme dialog; the chosen string goes straight to
 * AppTheme.set, and themeLabel maps it back, showing any other value as the system theme.
 */
private val THEMES = listOf("system", "light", "dark")
/**
 * Render scale factors 1 to 4; scaleLabel shows 1 as the native label and the rest as "2x", "3x"
 * and "4x".
 */
val SCALES = (1..4).toList()
/**
 * Stored aspect values in dialog order; aspectLabel maps each to its resource and treats anything
 * unknown as auto.
 */
val ASPECTS = listOf("auto", "4:3", "16:9", "stretch")
/**
 * Upscale filter values for the dialog; upscaleLabel falls back to the bilinear label for anything
 * other than "sgsr".
 */
val UPSCALERS = listOf("bilinear", "sgsr")
/**
 * Screen format values; formatLabel labels an unknown stored value as normal.
 */
val FORMATS = listOf("normal", "letterbox", "widescreen")
/**
 * AV cable values; cableLabel labels an unknown stored value as hdtv.
 */
val CABLES = listOf("hdtv", "standard", "svideo")

/** Language choices: "auto" plus [AppPrefs.XBOX_LANGUAGES]. */
val LANGUAGES = listOf("auto") + com.renrivio.haku_x.data.AppPrefs.XBOX_LANGUAGES

/** Each language's name in its own script. */
private val LANGUAGE_NAMES = mapOf(
    "en" to "English",
    "ja" to "日本語",
    "de" to "Deutsch",
    "fr" to "Français",
    "es" to "Español",
    "it" to "Italiano",
    "ko" to "한국어",
    "zh" to "中文（繁體）",
    "pt" to "Português",
)

/**
 * Owns all of the screen's state: the remembered values are created here and passed down into
 * SettingsScreenContent. The dialogs are composed after the SubScreen so they appear over it. The
 * on... navigation lambdas are only forwarded to rows; this screen never calls them itself apart
 * from passing onBack to SubScreen.
 */
@Composable
fun SettingsScreen(
    onBack: () -> Unit,
    onControls: () -> Unit,
    onControllers: () -> Unit,
    onHdd: () -> Unit,
    onGpuDriver: () -> Unit,
    onMigrateAgain: () -> Unit,
) {
    val context = LocalContext.current
    // Remembered so that one AppPrefs serves every read and write made while this screen stays
    // composed.
    val prefs = remember { AppPrefs(context) }
    // Starts false so the migrate row stays hidden until previousInstallFound finishes on the IO
    // dispatcher.
    val previous = produceState(initialValue = false) {
        value = withContext(Dispatchers.IO) { previousInstallFound(context) }
    }
    val scope = rememberCoroutineScope()
    // Seeded from prefs once; after that each folder change writes prefs and then reloads this
    // state from prefs.gamesFolders, so the list shown is what prefs returned.
    val folders = remember { mutableStateOf(prefs.gamesFolders) }
    // The folder the open picker will replace; null means the pick is appended as a new folder.
    // onGamesFolderPicked reads it and clears it.
    val replaceTarget = remember { mutableStateOf<Uri?>(null) }
    // The folder awaiting removal confirmation; null = no dialog.
    val confirmRemove = remember { mutableStateOf<Uri?>(null) }
    // Each setting value below is read from prefs once, when the screen is first composed. The
    // matching set... or on...Selected helper then writes this state and prefs together, so
    // nothing rereads prefs while the screen is open.
    val uncapped = remember { mutableStateOf(prefs.uncapped) }
    val asyncShaders = remember { mutableStateOf(prefs.asyncShaders) }
    val prebuildShaders = remember { mutableStateOf(prefs.prebuildShaders) }
    val showFps = remember { mutableStateOf(prefs.showFps) }
    val showHitches = remember { mutableStateOf(prefs.showHitches) }
    val scale = remember { mutableIntStateOf(prefs.renderScale) }
    val aspect = remember { mutableStateOf(prefs.aspectRatio) }
    val fxaa = remember { mutableStateOf(prefs.fxaa) }
    val upscale = remember { mutableStateOf(prefs.upscaleFilter) }
    // Dialog flags like this one start false. A row click sets one to true, which composes the
    // matching ChoiceDialog below, and selecting or dismissing sets it back to false.
    val showUpscale = remember { mutableStateOf(false) }
    val format = remember { mutableStateOf(prefs.screenFormat) }
    val p480 = remember { mutableStateOf(prefs.video480p) }
    val p720 = remember { mutableStateOf(prefs.video720p) }
    val i1080 = remember { mutableStateOf(prefs.video1080i) }
    val pal60 = remember { mutableStateOf(prefs.pal60) }
    val cable = remember { mutableStateOf(prefs.avPack) }
    val language = remember { mutableStateOf(prefs.language) }
    val showLanguage = remember { mutableStateOf(false) }
    // null = the clock follows the phone.
    val clockOffset = remember { mutableStateOf(prefs.clockOffset) }
    val showClockSource = remember { mutableStateOf(false) }
    // True while an update check runs; until the check returns, the update row is disabled and
    // shows the checking text.
    val checkingUpdate = remember { mutableStateOf(false) }
    // Release shown in the update dialog; null = no dialog.
    val updateRelease = remember { mutableStateOf<Updates.Release?>(null) }
    // Which settings picker is open.
    val showFormat = remember { mutableStateOf(false) }
    val showCable = remember { mutableStateOf(false) }
    val showAspect = remember { mutableStateOf(false) }
    // The active GPU driver label, resolved once.
    val driver = remember { driverLabel(context) }
    val showScale = remember { mutableStateOf(false) }
    // Collected from AppTheme.mode rather than from prefs, so the theme row and the theme dialog
    // follow whatever AppTheme publishes.
    val themeMode = AppTheme.mode.collectAsState()
    val showTheme = remember { mutableStateOf(false) }
    // Read here because onClockToggle is called from a non-composable callback and cannot read
    // the theme itself.
    val dark = appInDarkTheme()
    // Adds the picked folder, or puts it in the place of the one being replaced.
    val folderLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { tree ->
        onGamesFolderPicked(context, prefs, replaceTarget, folders, tree)
    }
    // One snackbar host for the whole screen: log location results, export progress and update
    // messages all show in the SubScreen that receives it.
    val pathSnackbars = remember { SnackbarHostState() }
    // Picks where logs are written. Storage.chooseLogFolder decides the outcome on a coroutine,
    // and only the subfolder and failed outcomes show a message; a cancelled pick passes a null
    // tree on to chooseLogFolder.
    val logFolderLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { tree: Uri? ->
        scope.launch {
            when (Storage.chooseLogFolder(context, tree)) {
                // The folder was taken as given, so no snackbar is shown.
                Storage.LogLocation.ADOPTED -> {}
                Storage.LogLocation.SUBFOLDER -> pathSnackbars.showSnackbar(context.getString(R.string.settings_logging_subfolder))
                Storage.LogLocation.IMPORT_FAILED -> pathSnackbars.showSnackbar(context.getString(R.string.settings_logging_path_failed))
            }
        }
    }
    // Exports the logs into the picked folder.
    val exportLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { tree ->
        onExportFolderPicked(pathSnackbars, scope, context, tree)
    }
    // The body receives exportLauncher as its pickLogsFolder argument, so the logs folder row
    // exports logs. onLogging opens logFolderLauncher instead, to change where logs are written.
    SubScreen(
        title = stringResource(R.string.settings_title),
        onBack = onBack,
        snackbarHostState = pathSnackbars,
    ) { pad ->
        SettingsScreenContent(
            prefs, folders, context, confirmRemove, folderLauncher, replaceTarget, themeMode, showTheme,
            uncapped, aspect, showAspect, showFps, showHitches, onControls, onControllers, onHdd,
            previous, onMigrateAgain, language, showLanguage, clockOffset, showClockSource, scope,
            format, showFormat, p480, p720, i1080, pal60, cable, showCable, scale, showScale, fxaa,
            upscale, showUpscale, asyncShaders, prebuildShaders, driver, onGpuDriver,
            checkingUpdate, pathSnackbars, updateRelease, exportLauncher, pad,
            onLogging = { logFolderLauncher.launch(null) },
        )
    }
    if (showLanguage.value) {
        // Pairs each tag with its label, for example "ja" with its own-script name and "auto" with
        // the auto text naming the detected language.
        val options = LANGUAGES.map { tag ->
            tag to languageLabel(tag)
        }
        ChoiceDialog(
            title = stringResource(R.string.settings_language),
            options = options,
            current = language.value,
            onSelect = { tag -> onLanguageSelected(prefs, language, showLanguage, tag) },
            onDismiss = { onLanguageDismiss(showLanguage) },
        )
    }
    // Any non-null release shows the update dialog; dismissing it sets the release back to null,
    // which removes the dialog on the next composition.
    updateRelease.value?.let { release ->
        UpdateDialog(release, onDismiss = { onUpdateDismiss(updateRelease) })
    }
    // Only two choices: false for the phone clock, true for a picked time. The current choice
    // comes from whether clockOffset is null.
    if (showClockSource.value) {
        // Picking the phone clock clears the offset at once; picking a set time closes this dialog
        // and opens the date and time pickers.
        ChoiceDialog(
            title = stringResource(R.string.settings_clock),
            options = listOf(
                false to stringResource(R.string.settings_clock_phone),
                true to stringResource(R.string.settings_clock_set_pick),
            ),
            current = clockOffset.value != null,
            onSelect = { pick -> onClockToggle(context, dark, prefs, showClockSource, clockOffset, pick) },
            onDismiss = { onClockDismiss(showClockSource) },
        )
    }
    // Each picker dialog from here on follows the same pattern: options are value-label pairs,
    // current marks the stored value, and the select handler stores the pick and then clears the
    // flag.
    if (showFormat.value) {
        ChoiceDialog(
            title = stringResource(R.string.settings_screen_format),
            options = FORMATS.map { f ->
                f to stringResource(formatLabel(f))
            },
            current = format.value,
            onSelect = { f -> onFormatSelected(prefs, format, showFormat, f) },
            onDismiss = { onFormatDismiss(showFormat) },
        )
    }
    if (showCable.value) {
        ChoiceDialog(
            title = stringResource(R.string.settings_av_cable),
            options = CABLES.map { c ->
                c to stringResource(cableLabel(c))
            },
            current = cable.value,
            onSelect = { c -> onAvPackSelected(prefs, cable, showCable, c) },
            onDismiss = { onCableDismiss(showCable) },
        )
    }
    if (showAspect.value) {
        ChoiceDialog(
            title = stringResource(R.string.settings_aspect),
            options = ASPECTS.map { a ->
                a to stringResource(aspectLabel(a))
            },
            current = aspect.value,
            onSelect = { a -> onAspectSelected(prefs, aspect, showAspect, a) },
            onDismiss = { onAspectDismiss(showAspect) },
        )
    }
    if (showUpscale.value) {
        ChoiceDialog(
            title = stringResource(R.string.settings_upscale),
            options = UPSCALERS.map { u ->
                u to stringResource(upscaleLabel(u))
            },
            current = upscale.value,
            onSelect = { u -> onUpscaleSelected(prefs, upscale, showUpscale, u) },
            onDismiss = { onUpscaleDismiss(showUpscale) },
        )
    }
    // Options carry the Int factor itself, and current reads intValue from the MutableIntState.
    if (showScale.value) {
        ChoiceDialog(
            title = stringResource(R.string.settings_scale),
            options = SCALES.map { s ->
                s to scaleLabel(s)
            },
            current = scale.intValue,
            onSelect = { s -> onScaleSelected(prefs, scale, showScale, s) },
            onDismiss = { onScaleDismiss(showScale) },
        )
    }
    // The current mark comes from the collected AppTheme.mode, and a selection sets the theme
    // through AppTheme without touching any local state.
    if (showTheme.value) {
        ChoiceDialog(
            title = stringResource(R.string.settings_theme),
            options = THEMES.map { mode ->
                mode to stringResource(themeLabel(mode))
            },
            current = themeMode.value,
            onSelect = { mode -> onThemeSelected(context, showTheme, mode) },
            onDismiss = { onThemeDismiss(showTheme) },
        )
    }
    // A non-null confirmRemove opens the confirmation, naming the folder by Storage.folderPlace.
    // Confirming removes the folder and releases its permission; dismissing only clears the
    // target.
    confirmRemove.value?.let { tree ->
        ConfirmDialog(
            title = stringResource(R.string.settings_games_folder_remove),
            text = stringResource(R.string.settings_games_folder_remove_text, Storage.folderPlace(context, tree)),
            confirmLabel = stringResource(R.string.settings_games_folder_remove_confirm),
            onConfirm = { onFolderRemoveConfirm(prefs, tree, context, folders, confirmRemove) },
            onDismiss = { onFolderRemoveDismiss(confirmRemove) },
        )
    }
}


/**
 * Reads the theme State inside this small composable, so the read, and any recomposition it
 * triggers, stays within this Text.
 */
@Composable
fun ThemeValueText(themeDelegate: State<String>){
    val theme by themeDelegate
    Text(stringResource(themeLabel(theme)))
}

/**
 * Setting the flag through the delegate is the same as setting value; SettingsScreen then composes
 * the theme ChoiceDialog.
 */
fun openThemeDialog(themeDialogDelegate: MutableState<Boolean>){
    var themeDialog by themeDialogDelegate
    themeDialog = true
}

/**
 * Sets the switch state so it redraws at once, then writes prefs so the choice persists; every
 * set... helper below uses the same two steps.
 */
fun setUncapped(prefs: AppPrefs, uncappedDelegate: MutableState<Boolean>, it: Boolean){
    var uncapped by uncappedDelegate
    uncapped = it
    prefs.uncapped = it
}

/**
 * Shows the aspect label followed by the note that the change applies on next start, joined with
 * ". ".
 */
@Composable
fun AspectDescription(aspectDelegate: MutableState<String>){
    val aspect by aspectDelegate
    Text(
        stringResource(aspectLabel(aspect)) + ". " +
            stringResource(R.string.settings_applies_next_start),
    )
}

fun openAspectDialog(aspectDialogDelegate: MutableState<Boolean>){
    var aspectDialog by aspectDialogDelegate
    aspectDialog = true
}

/**
 * Same state-then-prefs update as setUncapped, applied to the FPS overlay switch.
 */
fun setShowFps(prefs: AppPrefs, showFpsDelegate: MutableState<Boolean>, it: Boolean){
    var showFps by showFpsDelegate
    showFps = it
    prefs.showFps = it
}

/**
 * State-then-prefs update for the hitches switch, which the body shows only in debug builds.
 */
fun setShowHitches(prefs: AppPrefs, showHitchesDelegate: MutableState<Boolean>, it: Boolean){
    var showHitches by showHitchesDelegate
    showHitches = it
    prefs.showHitches = it
}

/**
 * languageLabel turns language tags into names without a resource lookup, except for "auto".
 */
@Composable
fun LanguageDescription(languageDelegate: MutableState<String>){
    val language by languageDelegate
    Text(
        languageLabel(language) + ". " +
            stringResource(R.string.settings_language_desc),
    )
}

fun openLanguageDialog(languageDialogDelegate: MutableState<Boolean>){
    var languageDialog by languageDialogDelegate
    languageDialog = true
}

/**
 * clockLabel adds the offset to the current time when this composes, so the shown time is the
 * estimate as of the last recomposition and does not tick on its own.
 */
@Composable
fun ClockDescription(clockOffsetDelegate: MutableState<Long?>){
    val clockOffset by clockOffsetDelegate
    Text(
        clockLabel(clockOffset) + ". " +
            stringResource(R.string.settings_clock_desc),
    )
}

fun openClockDialog(clockDialogDelegate: MutableState<Boolean>){
    var clockDialog by clockDialogDelegate
    clockDialog = true
}

@Composable
fun FormatValueText(formatDelegate: MutableState<String>){
    val format by formatDelegate
    Text(stringResource(formatLabel(format)))
}

fun openFormatDialog(formatDialogDelegate: MutableState<Boolean>){
    var formatDialog by formatDialogDelegate
    formatDialog = true
}

/**
 * Each video mode switch (480p, 720p, 1080i, PAL60) stores only its own preference; none of them
 * changes another.
 */
fun setVideo480p(prefs: AppPrefs, p480Delegate: MutableState<Boolean>, it: Boolean){
    var p480 by p480Delegate
    p480 = it
    prefs.video480p = it
}

fun setVideo720p(prefs: AppPrefs, p720Delegate: MutableState<Boolean>, it: Boolean){
    var p720 by p720Delegate
    p720 = it
    prefs.video720p = it
}

fun setVideo1080i(prefs: AppPrefs, i1080Delegate: MutableState<Boolean>, it: Boolean){
    var i1080 by i1080Delegate
    i1080 = it
    prefs.video1080i = it
}

fun setPal60(prefs: AppPrefs, pal60Delegate: MutableState<Boolean>, it: Boolean){
    var pal60 by pal60Delegate
    pal60 = it
    prefs.pal60 = it
}

@Composable
fun CableValueText(avPackDelegate: MutableState<String>){
    val avPack by avPackDelegate
    Text(stringResource(cableLabel(avPack)))
}

fun openCableDialog(cableDialogDelegate: MutableState<Boolean>){
    var cableDialog by cableDialogDelegate
    cableDialog = true
}

/**
 * The factor goes into the string as a format argument, so a scale of 2 fills that resource with
 * 2.
 */
@Composable
fun ScaleDescription(scaleDelegate: MutableIntState){
    val scale by scaleDelegate
    Text(
        stringResource(R.string.settings_scale_value, scale) + ". " +
            stringResource(R.string.settings_applies_next_start),
    )
}

fun openScaleDialog(scaleDialogDelegate: MutableState<Boolean>){
    var scaleDialog by scaleDialogDelegate
    scaleDialog = true
}

fun setFxaa(prefs: AppPrefs, fxaaDelegate: MutableState<Boolean>, it: Boolean){
    var fxaa by fxaaDelegate
    fxaa = it
    prefs.fxaa = it
}

/**
 * Joins the upscale label, its description and the next-start note; the description and the note
 * are separated by a space rather than by ". ".
 */
@Composable
fun UpscaleDescription(upscaleDelegate: MutableState<String>){
    val upscale by upscaleDelegate
    Text(
        stringResource(upscaleLabel(upscale)) + ". " +
            stringResource(R.string.settings_upscale_desc) + " " +
            stringResource(R.string.settings_applies_next_start),
    )
}

fun openUpscaleDialog(upscaleDialogDelegate: MutableState<Boolean>){
    var upscaleDialog by upscaleDialogDelegate
    upscaleDialog = true
}

fun setAsyncShaders(prefs: AppPrefs, asyncShadersDelegate: MutableState<Boolean>, it: Boolean){
    var asyncShaders by asyncShadersDelegate
    asyncShaders = it
    prefs.asyncShaders = it
}

fun setPrebuildShaders(prefs: AppPrefs, prebuildShadersDelegate: MutableState<Boolean>, it: Boolean){
    var prebuildShaders by prebuildShadersDelegate
    prebuildShaders = it
    prefs.prebuildShaders = it
}

@Composable
fun DriverText(driver: String){
    Text(driver)
}

/**
 * While a check runs this shows the checking text; otherwise it shows the description with
 * Updates.installedVersion filled in.
 */
@Composable
fun UpdateCheckText(context: Context, updateCheckingDelegate: MutableState<Boolean>){
    val updateChecking by updateCheckingDelegate
    Text(
        if (updateChecking) {
            stringResource(R.string.settings_update_checking)
        } else {
            stringResource(R.string.settings_update_check_desc, Updates.installedVersion(context))
        },
    )
}


// The option lists, the callbacks that apply a chosen setting and close its dialog,
// and the helpers that turn option values into labels or open the date and time pickers.


fun onCheckUpdates(
    scope: CoroutineScope,
    updateChecking: MutableState<Boolean>,
    context: Context,
    snackbar: SnackbarHostState,
    updateRelease: MutableState<Updates.Release?>,
) {
    // Set before the coroutine starts, so the row is disabled at once and a second tap cannot
    // start a second check.
    updateChecking.value = true
    scope.launch {
        val release = Updates.check(context)
        updateChecking.value = false
        // A non-null release opens the update dialog; null is taken to mean the installed version
        // is the latest, and only a snackbar is shown.
        if (release != null) updateRelease.value = release
        else snackbar.showSnackbar(context.getString(R.string.settings_update_latest))
    }
}

/**
 * Launches the tree picker with no starting location; the chosen folder goes to whichever callback
 * owns the launcher, which here is the log export.
 */
fun onPickLogsFolder(pickLogsFolder: ManagedActivityResultLauncher<Uri?, Uri?>) {
    pickLogsFolder.launch(null)
}

/**
 * Updates the shown language, stores it, then closes the dialog; the other ...Selected handlers
 * use the same order.
 */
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

/**
 * Handles the two-way clock choice, closing the choice dialog first. true opens the pickers and
 * stores an offset only if both pickers are completed; false clears the offset in state and prefs
 * at once.
 */
fun onClockToggle(
    context: Context,
    dark: Boolean,
    prefs: AppPrefs,
    clockDialog: MutableState<Boolean>,
    clockOffset: MutableState<Long?>,
    set: Boolean,
) {
    clockDialog.value = false
    if (set) {
        val now = System.currentTimeMillis()
        // The pickers open at the time the console clock currently shows: with an offset of
        // 3600000 they start one hour past the phone's time, and with no offset they start at the
        // phone's time.
        val offset = clockOffset.value ?: 0L
        pickClock(context, dark, now + offset) { target ->
            onClockSet(prefs, clockOffset, target)
        }
    } else {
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
    // Measured against the moment the time picker confirms: picking 10:00 while the phone shows
    // 09:45 stores 900000, fifteen minutes ahead, and clockLabel later adds that back to the
    // current time.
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

/**
 * Takes a MutableIntState and writes intValue, matching how SettingsScreen holds the render scale.
 */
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

/**
 * Keeps no copy of the theme here; AppTheme.set takes the value, and the screen shows it through
 * AppTheme.mode.
 */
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

/**
 * List minus removes the first entry equal to f. The state is reloaded from prefs after the write,
 * the folder's tree permission is released, and clearing removing last closes the dialog.
 */
fun onFolderRemoveConfirm(
    prefs: AppPrefs,
    f: Uri,
    context: Context,
    folders: MutableState<List<Uri>>,
    removing: MutableState<Uri?>,
) {
    prefs.gamesFolders = folders.value - f
    folders.value = prefs.gamesFolders
    Storage.releasePermission(context, f)
    removing.value = null
}

fun onFolderRemoveDismiss(removing: MutableState<Uri?>) {
    removing.value = null
}

/**
 * Takes a nullable value; null and any unrecognised mode both map to the system label.
 */
fun themeLabel(value: String?): Int = when (value) {
    "light" -> R.string.settings_theme_light
    "dark" -> R.string.settings_theme_dark
    else -> R.string.settings_theme_system
}

/**
 * Factor 1 uses the native resource; anything else is written as the number followed by x, so 3
 * becomes "3x".
 */
@Composable
@ReadOnlyComposable
fun scaleLabel(value: Int): String =
    if (value == 1) stringResource(R.string.settings_scale_native) else "${value}x"

@Composable
@ReadOnlyComposable
fun languageLabel(value: String): String = if (value == "auto") {
    // getValue throws if AppPrefs.autoLanguage returns a tag that LANGUAGE_NAMES lacks, so the two
    // must stay in step.
    stringResource(R.string.settings_language_auto, LANGUAGE_NAMES.getValue(AppPrefs.autoLanguage()))
} else {
    // A tag with no entry in LANGUAGE_NAMES is shown as the raw tag.
    LANGUAGE_NAMES[value] ?: value
}

// Shows a date picker followed by a time picker and reports the chosen instant in milliseconds.
fun pickClock(context: Context, dark: Boolean, from: Long, onSet: (Long) -> Unit) {
    // One Calendar carries the start time into both pickers and is then overwritten with the
    // picked values to build the result.
    val c = Calendar.getInstance().apply { timeInMillis = from }
    // Chooses the picker style from the dark flag; the date dialog and the time dialog use the
    // same style.
    val theme = if (dark) R.style.Theme_HakuX_Picker_Dark else R.style.Theme_HakuX_Picker
    // The time picker is created only when a date is confirmed, so cancelling the date picker
    // reports nothing. The time picker starts at the original hour and minute.
    DatePickerDialog(
        context,
        theme,
        { _, y, mo, d ->
            TimePickerDialog(
                context,
                theme,
                { _, h, mi ->
                    c.set(y, mo, d, h, mi, 0)
                    // set with six fields leaves milliseconds alone, so this clears them as well;
                    // picking 14:30 then gives exactly 14:30:00.000.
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
        // Limits the pickable dates to the years given here. Calendar months count from zero, so 0
        // is January and 11 is December, which makes both ends whole years.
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
    // init runs first because the support check and activeDriver below are read from
    // GpuDriverHelper afterwards.
    GpuDriverHelper.init(context)
    if (!GpuDriverHelper.supportsCustomDriverLoading()) {
        return context.getString(R.string.settings_gpu_driver_not_supported)
    }
    // When no custom driver is active, the system driver label is returned.
    val d = GpuDriverHelper.activeDriver ?: return context.getString(R.string.settings_gpu_driver_system)
    val name = d.name ?: context.getString(R.string.settings_gpu_driver_custom)
    // With a version, the name and the version fill settings_gpu_driver_active_version; without
    // one, the name alone is returned.
    return d.driverVersion?.let { context.getString(R.string.settings_gpu_driver_active_version, name, it) } ?: name
}

/** Whether a previous install's data is there to migrate (again). */
fun previousInstallFound(context: Context): Boolean = PreviousVersion(context).find() != null

/** A row with an icon, a title, an optional line under it, and a tap action. */
@Composable
fun NavRow(icon: Int, title: String, subtitle: String?, onClick: () -> Unit) {
    // A null subtitle passes null as supportingContent, so ListItem draws no second line. The icon
    // is decorative: sized 24 dp, with no content description.
    ListItem(
        headlineContent = { Text(title) },
        supportingContent = subtitle?.let { { Text(it) } },
        leadingContent = { Icon(painterResource(icon), contentDescription = null, modifier = Modifier.size(24.dp)) },
        modifier = Modifier.clickable(onClick = onClick),
    )
}


/*
 * Lays out the settings body and holds the folder, log export and network logic behind it.
 * SettingsScreenContent stacks the sections in one scrolling Column and wires the rows to state
 * objects owned by SettingsScreen: switches go through the set... helpers, and picker rows raise a
 * dialog flag. The games folder rows share one document-tree launcher whose result lands in
 * onGamesFolderPicked, and the folder a pick replaces travels through the replacing state, set
 * before launch and cleared when the result arrives. NetworkSettings keeps its own remembered
 * state seeded from AppPrefs. exportLogsToFolder copies the log directory on the IO dispatcher and
 * reports the file count or a failure by snackbar.
 */
package com.renrivio.haku_x.ui.settings

import android.content.Context
import android.net.Uri
import android.text.format.DateUtils
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.ListItem
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.renrivio.haku_x.BuildConfig
import com.renrivio.haku_x.GpuDriverHelper
import com.renrivio.haku_x.R
import com.renrivio.haku_x.data.AppPrefs
import com.renrivio.haku_x.data.Storage
import com.renrivio.haku_x.data.Updates
import com.renrivio.haku_x.ui.common.ActionItem
import com.renrivio.haku_x.ui.common.DeleteButton
import com.renrivio.haku_x.ui.common.Hint
import com.renrivio.haku_x.ui.common.Section
import com.renrivio.haku_x.ui.common.SwitchItem
import com.renrivio.haku_x.ui.common.notify
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.documentfile.provider.DocumentFile
import com.renrivio.haku_x.data.Logs
import com.renrivio.haku_x.ui.common.ChoiceDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reads the migration flag from SettingsScreen's produceState, which stays false until the
 * background lookup completes.
 */
private fun previousValue(previous: State<Boolean>) = previous.value

// Without an offset the phone's own clock is used; otherwise the corrected time is shown.
@Composable
fun clockLabel(offset: Long?): String = if (offset == null) {
    stringResource(R.string.settings_clock_phone)
} else {
    // The estimate is computed at composition time; for example, an offset of -60000 shows a time
    // one minute behind the phone.
    val estimate = System.currentTimeMillis() + offset
    // Formats the date, the time and the year through DateUtils, using the composition's context.
    stringResource(R.string.settings_clock_set, DateUtils.formatDateTime(LocalContext.current, estimate, DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_TIME or DateUtils.FORMAT_SHOW_YEAR))
}

private fun scaleValue(scale: MutableIntState) = scale.intValue

/**
 * LinkedFolder is the same type as Uri, so these helpers accept the MutableState<List<Uri>> that
 * SettingsScreen creates.
 */
private fun foldersValue(folders: MutableState<List<LinkedFolder>>) = folders.value

private fun setFolders(folders: MutableState<List<LinkedFolder>>, value: List<LinkedFolder>) {
    folders.value = value
}

/**
 * Reads which folder the current picker result should replace; null means the result is appended.
 */
private fun replacingValue(replacing: MutableState<Uri?>) = replacing.value

private fun setReplacing(replacing: MutableState<Uri?>, value: Uri?) {
    replacing.value = value
}

/** A games folder in the settings list: the document tree the user granted. */
typealias LinkedFolder = Uri

/**
 * Mode values stored in prefs.networkMode, listed in dialog order.
 */
private val NETWORK_MODES = listOf("off", "lan", "kai")

/**
 * Any mode other than the two named ones is labelled as off.
 */
private fun networkLabel(mode: String): Int = when (mode) {
    "lan" -> R.string.settings_network_lan
    "kai" -> R.string.settings_network_kai
    else -> R.string.settings_network_off
}

/**
 * The console's network rows: the mode, and the setting that mode needs (the LAN peers, or the
 * XLink Kai engine's address), each stored in prefs when changed.
 */
@Composable
fun NetworkSettings(prefs: AppPrefs) {
    // Seeded from prefs once while these rows stay composed; every change writes both this state
    // and prefs, so the two stay equal.
    var mode by remember { mutableStateOf(prefs.networkMode) }
    var peers by remember { mutableStateOf(prefs.lanPeers) }
    var engine by remember { mutableStateOf(prefs.kaiEngine) }
    var showMode by remember { mutableStateOf(false) }
    // The text setting being edited ("lan" or "kai"); null = no dialog.
    var editing by remember { mutableStateOf<String?>(null) }
    // Shown in place of an empty peers or engine value.
    val none = stringResource(R.string.settings_network_unset)
    ListItem(
        headlineContent = { Text(stringResource(R.string.settings_network)) },
        supportingContent = { Text(stringResource(networkLabel(mode))) },
        modifier = Modifier.clickable { showMode = true }
    )
    // Only the setting for the current mode gets a row; switching modes leaves the other setting's
    // stored value in prefs untouched.
    if (mode == "lan") {
        ListItem(
            headlineContent = { Text(stringResource(R.string.settings_network_peers)) },
            supportingContent = { Text(peers.ifEmpty { none }) },
            modifier = Modifier.clickable { editing = "lan" }
        )
    }
    if (mode == "kai") {
        ListItem(
            headlineContent = { Text(stringResource(R.string.settings_network_engine)) },
            supportingContent = { Text(engine.ifEmpty { none }) },
            modifier = Modifier.clickable { editing = "kai" }
        )
    }
    // Selecting a mode stores it at once and closes the dialog, which also swaps the row shown
    // under the mode row.
    if (showMode) {
        ChoiceDialog(
            title = stringResource(R.string.settings_network),
            options = NETWORK_MODES.map { it to stringResource(networkLabel(it)) },
            current = mode,
            onSelect = { m -> mode = m; prefs.networkMode = m; showMode = false },
            onDismiss = { showMode = false },
        )
    }
    // The draft text is remembered keyed on which, so opening the other setting's dialog starts
    // from that setting's value instead of keeping the earlier draft. Cancelling or dismissing
    // drops the draft without saving.
    editing?.let { which ->
        var text by remember(which) { mutableStateOf(if (which == "lan") peers else engine) }
        // OK trims surrounding whitespace before storing, so a value made only of spaces is saved
        // as empty and then shown as unset.
        AlertDialog(
            onDismissRequest = { editing = null },
            title = { Text(stringResource(if (which == "lan") R.string.settings_network_peers else R.string.settings_network_engine)) },
            text = { OutlinedTextField(value = text, onValueChange = { text = it }, singleLine = true) },
            confirmButton = {
                TextButton(onClick = {
                    val value = text.trim()
                    if (which == "lan") { peers = value; prefs.lanPeers = value } else { engine = value; prefs.kaiEngine = value }
                    editing = null
                }) { Text(stringResource(R.string.common_ok)) }
            },
            dismissButton = { TextButton(onClick = { editing = null }) { Text(stringResource(R.string.common_cancel)) } },
        )
    }
}

/**
 * Copies this install's log files (Logs.dir) into the picked folder and tells how it went.
 */
suspend fun exportLogsToFolder(snackbar: SnackbarHostState, scope: CoroutineScope, context: Context, folder: Uri) {
    // All file work runs on the IO dispatcher inside runCatching, so an exception becomes a failed
    // Result instead of escaping; copied holds either the number of files copied or the error.
    val copied = withContext(Dispatchers.IO) {
        runCatching {
            // A folder that DocumentFile cannot open becomes a failure here.
            val tree = DocumentFile.fromTreeUri(context, folder) ?: error("no folder at $folder")
            // Only regular files are taken, in name order. A null listing, such as for a missing
            // directory, becomes an empty list, and the export succeeds with a count of 0.
            val files = Logs.dir(context).listFiles { f -> f.isFile }?.sortedBy { it.name }.orEmpty()
            for (file in files) {
                // A plain binary type keeps the file's own name (a text type may get ".txt" added).
                val doc = tree.createFile("application/octet-stream", file.name) ?: error("cannot create ${file.name}")
                // A null output stream throws here and is reported through the failure message,
                // and use closes both streams. Files copied before a failure stay in the target
                // folder.
                context.contentResolver.openOutputStream(doc.uri)!!.use { out -> file.inputStream().use { it.copyTo(out) } }
            }
            // The success value of the Result: the count shown in the done message.
            files.size
        }
    }
    // On success the done message is filled with the count; on any failure one fixed message is
    // shown, without the cause.
    notify(
        snackbar, scope,
        copied.fold(
            { context.getString(R.string.settings_export_logs_done, it) },
            { context.getString(R.string.settings_export_logs_failed) },
        )
    )
}


// Scrollable body of the settings screen: the games, controls, display, console,
// graphics, updates and logs sections, each row wired to its state and dialogs.
@Composable
fun SettingsScreenContent(
    prefs: AppPrefs,
    folders: MutableState<List<Uri>>,
    context: Context,
    removing: MutableState<Uri?>,
    pickFolder: ManagedActivityResultLauncher<Uri?, Uri?>,
    replacing: MutableState<Uri?>,
    theme: State<String>,
    themeDialog: MutableState<Boolean>,
    uncapped: MutableState<Boolean>,
    aspect: MutableState<String>,
    aspectDialog: MutableState<Boolean>,
    showFps: MutableState<Boolean>,
    showHitches: MutableState<Boolean>,
    onEditControls: () -> Unit,
    onControllers: () -> Unit,
    onHardDisk: () -> Unit,
    previous: State<Boolean>,
    onMigrate: () -> Unit,
    language: MutableState<String>,
    languageDialog: MutableState<Boolean>,
    clockOffset: MutableState<Long?>,
    clockDialog: MutableState<Boolean>,
    scope: CoroutineScope,
    format: MutableState<String>,
    formatDialog: MutableState<Boolean>,
    p480: MutableState<Boolean>,
    p720: MutableState<Boolean>,
    i1080: MutableState<Boolean>,
    pal60: MutableState<Boolean>,
    avPack: MutableState<String>,
    cableDialog: MutableState<Boolean>,
    scale: MutableIntState,
    scaleDialog: MutableState<Boolean>,
    fxaa: MutableState<Boolean>,
    upscale: MutableState<String>,
    upscaleDialog: MutableState<Boolean>,
    asyncShaders: MutableState<Boolean>,
    prebuildShaders: MutableState<Boolean>,
    driver: String,
    onGpuDriver: () -> Unit,
    updateChecking: MutableState<Boolean>,
    snackbar: SnackbarHostState,
    updateRelease: MutableState<Updates.Release?>,
    pickLogsFolder: ManagedActivityResultLauncher<Uri?, Uri?>,
    padding: PaddingValues,
    onLogging: () -> Unit,
) {
    // Scrolls the whole body vertically inside the scaffold padding passed in by SubScreen.
    Column(
        modifier = Modifier
            .padding(padding)
            .fillMaxSize()
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        /*
         * ---------------------------------------------------------------------------------
         * GAMES
         * ---------------------------------------------------------------------------------
         */

        Section(label = stringResource(R.string.settings_section_games))

        // One row per configured folder; tapping a row starts a replace of that folder rather than
        // opening it.
        folders.value.forEach { uri ->
            // A folder can only be removed while more than one is configured.
            val removable = folders.value.size > 1
            ListItem(
                headlineContent = {
                    folderTitle(context, uri)
                },
                supportingContent = {
                    folderSupporting(context, uri)
                },
                trailingContent = if (removable) {
                    {
                        // The delete button only sets removing, which makes SettingsScreen ask for
                        // confirmation before anything changes.
                        folderRemoveIcon(uri, removing)
                    }
                } else {
                    // With a single folder there is no trailing button, so these rows offer no way
                    // to empty the list.
                    null
                },
                modifier = Modifier.clickable(onClick = {
                    replaceFolderClick(uri, pickFolder, replacing)
                })
            )
        }

        // Adds a folder through the same launcher, after clearing any pending replace target.
        ActionItem(
            title = stringResource(R.string.settings_games_folder_add),
            subtitle = stringResource(R.string.settings_games_folder_add_desc),
            imageVector = Icons.Filled.Add,
            warn = false,
            onClick = {
                addFolder(pickFolder, replacing, folders)
            }
        )

        /*
         * ---------------------------------------------------------------------------------
         * CONTROLS
         * ---------------------------------------------------------------------------------
         */

        Section(label = stringResource(R.string.settings_section_controls))

        // The navigation rows here only forward the click to the callbacks that SettingsScreen
        // received.
        ListItem(
            headlineContent = { Text(stringResource(R.string.settings_edit_controls)) },
            supportingContent = {
                Text(stringResource(R.string.settings_edit_controls_desc))
            },
            modifier = Modifier.clickable(onClick = onEditControls)
        )

        ListItem(
            headlineContent = { Text(stringResource(R.string.settings_controllers)) },
            supportingContent = { Text(stringResource(R.string.settings_controllers_desc)) },
            modifier = Modifier.clickable(onClick = onControllers)
        )

        /*
         * ---------------------------------------------------------------------------------
         * DISPLAY
         * ---------------------------------------------------------------------------------
         */

        Section(label = stringResource(R.string.settings_section_display))

        // Remembered with no key, so the click lambda keeps one identity. It captures the
        // MutableState object itself, so it still raises the current flag after recompositions;
        // the other list... lambdas below work the same way.
        val listThemes = remember {
            {
                openThemeDialog(themeDialog)
            }
        }
        ListItem(
            headlineContent = { Text(stringResource(R.string.settings_theme)) },
            supportingContent = {
                ThemeValueText(theme)
            },
            modifier = Modifier.clickable(onClick = listThemes)
        )

        // Read once and appended to the subtitles of the settings that take effect on the next
        // start.
        val nextStart = stringResource(R.string.settings_applies_next_start)
        // The onCheckedChange lambdas of the switches are remembered per prefs instance; each
        // calls a set... helper that updates state and prefs together.
        SwitchItem(
            title = stringResource(R.string.settings_uncap),
            subtitle = stringResource(R.string.settings_uncap_desc) + " " + nextStart,
            checked = uncappedValue(uncapped),
            onCheckedChange = remember(prefs) {
                { value -> setUncapped(prefs, uncapped, value) }
            }
        )

        val listAspects = remember {
            {
                openAspectDialog(aspectDialog)
            }
        }
        ListItem(
            headlineContent = { Text(stringResource(R.string.settings_aspect)) },
            supportingContent = {
                AspectDescription(aspect)
            },
            modifier = Modifier.clickable(onClick = listAspects)
        )

        SwitchItem(
            title = stringResource(R.string.settings_show_fps),
            subtitle = stringResource(R.string.settings_show_fps_desc),
            checked = showFpsValue(showFps),
            onCheckedChange = remember(prefs) {
                { value -> setShowFps(prefs, showFps, value) }
            }
        )
        // The hitches switch exists only in debug builds; in other builds its stored value is left
        // as it is.
        if (BuildConfig.DEBUG) {
            SwitchItem(
                title = stringResource(R.string.settings_show_hitches),
                subtitle = stringResource(R.string.settings_show_hitches_desc),
                checked = showHitchesValue(showHitches),
                onCheckedChange = remember(prefs) {
                    { value -> setShowHitches(prefs, showHitches, value) }
                }
            )
        }

        /*
         * ---------------------------------------------------------------------------------
         * CONSOLE
         * ---------------------------------------------------------------------------------
         */

        Section(label = stringResource(R.string.settings_section_console))

        ListItem(
            headlineContent = { Text(stringResource(R.string.settings_hard_disk)) },
            supportingContent = { Text(stringResource(R.string.settings_hard_disk_desc)) },
            modifier = Modifier.clickable(onClick = onHardDisk)
        )

        // Shown only once previousInstallFound has returned true; until then the initial false
        // keeps the row hidden.
        if (previousValue(previous)) {
            ListItem(
                headlineContent = { Text(stringResource(R.string.settings_migrate)) },
                supportingContent = { Text(stringResource(R.string.settings_migrate_desc)) },
                modifier = Modifier.clickable(onClick = onMigrate)
            )
        }

        val listLanguages = remember {
            {
                openLanguageDialog(languageDialog)
            }
        }
        ListItem(
            headlineContent = { Text(stringResource(R.string.settings_language)) },
            supportingContent = {
                LanguageDescription(language)
            },
            modifier = Modifier.clickable(onClick = listLanguages)
        )

        val listClocks = remember {
            {
                openClockDialog(clockDialog)
            }
        }
        // The subtitle is either the phone-clock label or the estimated console time produced by
        // clockLabel.
        ListItem(
            headlineContent = { Text(stringResource(R.string.settings_clock)) },
            supportingContent = {
                ClockDescription(clockOffset)
            },
            modifier = Modifier.clickable(onClick = listClocks)
        )

        // The network rows keep their own state and write prefs themselves, so SettingsScreen
        // passes them no state.
        NetworkSettings(prefs)

        /*
         * ---------------------------------------------------------------------------------
         * CONSOLE (VIDEO)
         * ---------------------------------------------------------------------------------
         */

        Section(label = stringResource(R.string.settings_section_console_video))

        Hint(label = stringResource(R.string.settings_console_video_desc))

        val listFormats = remember {
            {
                openFormatDialog(formatDialog)
            }
        }
        ListItem(
            headlineContent = { Text(stringResource(R.string.settings_format)) },
            supportingContent = {
                FormatValueText(format)
            },
            modifier = Modifier.clickable(onClick = listFormats)
        )

        // Each video mode switch writes only its own preference, through its own set... helper.
        SwitchItem(
            title = stringResource(R.string.settings_480p),
            subtitle = stringResource(R.string.settings_480p_desc),
            checked = p480Value(p480),
            onCheckedChange = remember(prefs) {
                { value -> setVideo480p(prefs, p480, value) }
            }
        )

        SwitchItem(
            title = stringResource(R.string.settings_720p),
            subtitle = stringResource(R.string.settings_720p_desc),
            checked = p720Value(p720),
            onCheckedChange = remember(prefs) {
                { value -> setVideo720p(prefs, p720, value) }
            }
        )

        SwitchItem(
            title = stringResource(R.string.settings_1080i),
            subtitle = stringResource(R.string.settings_1080i_desc),
            checked = i1080Value(i1080),
            onCheckedChange = remember(prefs) {
                { value -> setVideo1080i(prefs, i1080, value) }
            }
        )

        SwitchItem(
            title = stringResource(R.string.settings_pal60),
            subtitle = stringResource(R.string.settings_pal60_desc),
            checked = pal60Value(pal60),
            onCheckedChange = remember(prefs) {
                { value -> setPal60(prefs, pal60, value) }
            }
        )

        val listCables = remember {
            {
                openCableDialog(cableDialog)
            }
        }
        ListItem(
            headlineContent = { Text(stringResource(R.string.settings_cable)) },
            supportingContent = {
                CableValueText(avPack)
            },
            modifier = Modifier.clickable(onClick = listCables)
        )

        /*
         * ---------------------------------------------------------------------------------
         * GRAPHICS
         * ---------------------------------------------------------------------------------
         */

        Section(label = stringResource(R.string.settings_section_graphics))

        val listScales = remember {
            {
                openScaleDialog(scaleDialog)
            }
        }
        ListItem(
            headlineContent = { Text(stringResource(R.string.settings_scale)) },
            supportingContent = {
                ScaleDescription(scale)
            },
            modifier = Modifier.clickable(onClick = listScales)
        )

        // Switches whose effect waits for a restart add nextStart to their subtitle; the FPS and
        // video switches do not.
        SwitchItem(
            title = stringResource(R.string.settings_fxaa),
            subtitle = stringResource(R.string.settings_fxaa_desc) + " " + nextStart,
            checked = fxaaValue(fxaa),
            onCheckedChange = remember(prefs) {
                { value -> setFxaa(prefs, fxaa, value) }
            }
        )

        val listUpscales = remember {
            {
                openUpscaleDialog(upscaleDialog)
            }
        }
        ListItem(
            headlineContent = { Text(stringResource(R.string.settings_upscale)) },
            supportingContent = {
                UpscaleDescription(upscale)
            },
            modifier = Modifier.clickable(onClick = listUpscales)
        )

        SwitchItem(
            title = stringResource(R.string.settings_async_shaders),
            subtitle = stringResource(R.string.settings_async_shaders_desc) + " " + nextStart,
            checked = asyncShadersValue(asyncShaders),
            onCheckedChange = remember(prefs) {
                { value -> setAsyncShaders(prefs, asyncShaders, value) }
            }
        )

        SwitchItem(
            title = stringResource(R.string.settings_prebuild_shaders),
            subtitle = stringResource(R.string.settings_prebuild_shaders_desc) + " " + nextStart,
            checked = prebuildShadersValue(prebuildShaders),
            onCheckedChange = remember(prefs) {
                { value -> setPrebuildShaders(prefs, prebuildShaders, value) }
            }
        )

        // The driver row is only clickable when the device can load a custom driver.
        val canLoadDriver = remember { GpuDriverHelper.supportsCustomDriverLoading() }
        // GpuDriverHelper.init has already run by this point, because SettingsScreen computes the
        // remembered driver label before composing this body. A disabled row ignores taps but
        // still shows the driver text.
        ListItem(
            headlineContent = { Text(stringResource(R.string.settings_gpu_driver)) },
            supportingContent = {
                DriverText(driver)
            },
            modifier = Modifier.clickable(enabled = canLoadDriver, onClick = onGpuDriver)
        )

        /*
         * ---------------------------------------------------------------------------------
         * UPDATES
         * ---------------------------------------------------------------------------------
         */

        Section(label = stringResource(R.string.settings_section_updates))

        // Keyed on scope and context, so the lambda is rebuilt if either changes; it also captures
        // the checking, snackbar and release state passed in.
        val checkUpdates = remember(scope, context) {
            {
                onCheckUpdates(scope, updateChecking, context, snackbar, updateRelease)
            }
        }
        // Disabled while updateChecking is true, so taps during a check are ignored.
        ListItem(
            headlineContent = { Text(stringResource(R.string.settings_check_updates)) },
            supportingContent = {
                UpdateCheckText(context, updateChecking)
            },
            modifier = Modifier.clickable(
                enabled = !updateCheckingValue(updateChecking),
                onClick = checkUpdates
            )
        )

        /*
         * ---------------------------------------------------------------------------------
         * LOGS
         * ---------------------------------------------------------------------------------
         */

        Section(label = stringResource(R.string.settings_section_logs))

        // pickLogsFolder is the export launcher from SettingsScreen, so this row copies existing
        // logs into a picked folder rather than changing where logs are written.
        val exportLogs = remember(pickLogsFolder) {
            {
                onPickLogsFolder(pickLogsFolder)
            }
        }
        // Shows fixed text, unlike the other picker rows, because the export stores no folder to
        // display.
        ListItem(
            headlineContent = { Text(stringResource(R.string.settings_logs_folder)) },
            supportingContent = { Text(stringResource(R.string.settings_logs_folder_desc)) },
            modifier = Modifier.clickable(onClick = exportLogs)
        )

        // Where the app keeps writing its logs, picked once.
        NavRow(R.drawable.ic_folder, stringResource(R.string.settings_logging), stringResource(R.string.settings_logging_text)) { onLogging() }

    }
}


// State getters and setters for the settings screen's delegated values, plus the folder picker,
// log export and folder list callbacks.
fun removingValue(removing: MutableState<Uri?>): Uri? = removing.value
/**
 * A non-null Uri here opens SettingsScreen's removal ConfirmDialog for that folder; null closes
 * it.
 */
fun setRemoving(removing: MutableState<Uri?>, uri: Uri?) { removing.value = uri }
fun uncappedValue(uncapped: MutableState<Boolean>): Boolean = uncapped.value
fun setUncappedValue(uncapped: MutableState<Boolean>, v: Boolean) { uncapped.value = v }
fun asyncShadersValue(asyncShaders: MutableState<Boolean>): Boolean = asyncShaders.value
fun setAsyncShadersValue(asyncShaders: MutableState<Boolean>, v: Boolean) { asyncShaders.value = v }
fun prebuildShadersValue(prebuildShaders: MutableState<Boolean>): Boolean = prebuildShaders.value
fun setPrebuildShadersValue(prebuildShaders: MutableState<Boolean>, v: Boolean) { prebuildShaders.value = v }
fun showFpsValue(showFps: MutableState<Boolean>): Boolean = showFps.value
fun setShowFpsValue(showFps: MutableState<Boolean>, v: Boolean) { showFps.value = v }
fun showHitchesValue(showHitches: MutableState<Boolean>): Boolean = showHitches.value
fun setShowHitchesValue(showHitches: MutableState<Boolean>, v: Boolean) { showHitches.value = v }
fun aspectValue(aspect: MutableState<String>): String = aspect.value
fun setScaleValue(scale: MutableIntState, v: Int) { scale.intValue = v }
fun setAspectValue(aspect: MutableState<String>, v: String) { aspect.value = v }
fun fxaaValue(fxaa: MutableState<Boolean>): Boolean = fxaa.value
fun setFxaaValue(fxaa: MutableState<Boolean>, v: Boolean) { fxaa.value = v }
fun upscaleValue(upscale: MutableState<String>): String = upscale.value
fun setUpscaleValue(upscale: MutableState<String>, v: String) { upscale.value = v }
fun upscaleDialogValue(upscaleDialog: MutableState<Boolean>): Boolean = upscaleDialog.value
fun setUpscaleDialogValue(upscaleDialog: MutableState<Boolean>, v: Boolean) { upscaleDialog.value = v }
fun formatValue(format: MutableState<String>): String = format.value
fun setFormatValue(format: MutableState<String>, v: String) { format.value = v }
fun p480Value(p480: MutableState<Boolean>): Boolean = p480.value
fun setP480Value(p480: MutableState<Boolean>, v: Boolean) { p480.value = v }
fun p720Value(p720: MutableState<Boolean>): Boolean = p720.value
fun setP720Value(p720: MutableState<Boolean>, v: Boolean) { p720.value = v }
fun i1080Value(i1080: MutableState<Boolean>): Boolean = i1080.value
fun setI1080Value(i1080: MutableState<Boolean>, v: Boolean) { i1080.value = v }
fun pal60Value(pal60: MutableState<Boolean>): Boolean = pal60.value
fun setPal60Value(pal60: MutableState<Boolean>, v: Boolean) { pal60.value = v }
fun avPackValue(avPack: MutableState<String>): String = avPack.value
fun setAvPackValue(avPack: MutableState<String>, v: String) { avPack.value = v }
fun languageValue(language: MutableState<String>): String = language.value
fun setLanguageValue(language: MutableState<String>, v: String) { language.value = v }
fun languageDialogValue(languageDialog: MutableState<Boolean>): Boolean = languageDialog.value
fun setLanguageDialogValue(languageDialog: MutableState<Boolean>, v: Boolean) { languageDialog.value = v }
fun clockOffsetValue(clockOffset: MutableState<Long?>): Long? = clockOffset.value
/**
 * A null offset means the phone's clock; any other value is the number of milliseconds added to
 * the current time.
 */
fun setClockOffsetValue(clockOffset: MutableState<Long?>, v: Long?) { clockOffset.value = v }
fun clockDialogValue(clockDialog: MutableState<Boolean>): Boolean = clockDialog.value
fun setClockDialogValue(clockDialog: MutableState<Boolean>, v: Boolean) { clockDialog.value = v }
fun updateCheckingValue(updateChecking: MutableState<Boolean>): Boolean = updateChecking.value
fun setUpdateCheckingValue(updateChecking: MutableState<Boolean>, v: Boolean) { updateChecking.value = v }
fun updateReleaseValue(updateRelease: MutableState<Updates.Release?>): Updates.Release? = updateRelease.value
/**
 * A non-null release opens UpdateDialog in SettingsScreen; null closes it.
 */
fun setUpdateReleaseValue(updateRelease: MutableState<Updates.Release?>, v: Updates.Release?) { updateRelease.value = v }
fun formatDialogValue(formatDialog: MutableState<Boolean>): Boolean = formatDialog.value
fun setFormatDialogValue(formatDialog: MutableState<Boolean>, v: Boolean) { formatDialog.value = v }
fun cableDialogValue(cableDialog: MutableState<Boolean>): Boolean = cableDialog.value
fun setCableDialogValue(cableDialog: MutableState<Boolean>, v: Boolean) { cableDialog.value = v }
fun aspectDialogValue(aspectDialog: MutableState<Boolean>): Boolean = aspectDialog.value
fun setAspectDialogValue(aspectDialog: MutableState<Boolean>, v: Boolean) { aspectDialog.value = v }
fun scaleDialogValue(scaleDialog: MutableState<Boolean>): Boolean = scaleDialog.value
fun setScaleDialogValue(scaleDialog: MutableState<Boolean>, v: Boolean) { scaleDialog.value = v }
fun themeValue(theme: State<String>): String = theme.value
fun themeDialogValue(themeDialog: MutableState<Boolean>): Boolean = themeDialog.value
fun setThemeDialogValue(themeDialog: MutableState<Boolean>, v: Boolean) { themeDialog.value = v }

// Folder picker result: replaces the folder being replaced, or appends a new one.
fun onGamesFolderPicked(
    context: Context,
    prefs: AppPrefs,
    replacing: MutableState<Uri?>,
    folders: MutableState<List<Uri>>,
    uri: Uri?
) {
    // The target is read and cleared before anything else, so a cancelled pick (a null uri) also
    // ends the replace, and the next add starts clean.
    val old = replacingValue(replacing)
    setReplacing(replacing, null)
    if (uri != null) {
        // Persists the grant for the new tree before the tree is stored in prefs.
        Storage.persistPermission(context, uri)
        // A replace swaps every entry equal to old in place and keeps the order; an add appends.
        // For example, [A, B] replacing A with C gives [C, B], and adding C gives [A, B, C];
        // picking a tree that is already listed adds it a second time.
        prefs.gamesFolders =
            if (old != null) foldersValue(folders).map { if (it == old) uri else it }
            else foldersValue(folders) + uri
        // The state is refilled from what prefs returns, not from the list just built.
        setFolders(folders, prefs.gamesFolders)
        // Releases the old grant only when the old folder is gone from the list; re-picking the
        // same folder keeps it in the list, and so keeps its permission.
        if (old != null && old !in foldersValue(folders)) {
            Storage.releasePermission(context, old)
        }
    }
}

fun onExportFolderPicked(snackbar: SnackbarHostState, scope: CoroutineScope, context: Context, folder: Uri?) {
    // A cancelled picker passes null, and nothing happens.
    val uri = folder ?: return

    // The working message is shown before the copy starts; exportLogsToFolder posts the result
    // afterwards.
    notify(snackbar, scope, context.getString(R.string.settings_export_logs_working))
    scope.launch {
        exportLogsToFolder(snackbar, scope, context, uri)
    }
}

@Composable
fun folderTitle(context: Context, folder: Uri) {
    // The headline is Storage.folderLabel, and folderSupporting adds Storage.folderPlace, the same
    // text the removal dialog uses.
    Text(Storage.folderLabel(context, folder))
}

@Composable
fun folderSupporting(context: Context, folder: Uri) {
    Text(Storage.folderPlace(context, folder))
}

@Composable
fun folderRemoveIcon(folder: Uri, removing: MutableState<Uri?>) {
    DeleteButton({ onFolderRemoveClick(folder, removing) }, label = stringResource(R.string.settings_games_folder_remove))
}

fun onFolderRemoveClick(folder: Uri, removing: MutableState<Uri?>) {
    setRemoving(removing, folder)
}

fun replaceFolderClick(
    folder: Uri,
    pickFolder: ManagedActivityResultLauncher<Uri?, Uri?>,
    replacing: MutableState<Uri?>
) {
    // The target is set before launching so that onGamesFolderPicked knows which entry to swap;
    // the picker opens at the folder being replaced.
    setReplacing(replacing, folder)
    pickFolder.launch(folder)
}

fun addFolder(
    pickFolder: ManagedActivityResultLauncher<Uri?, Uri?>,
    replacing: MutableState<Uri?>,
    folders: MutableState<List<Uri>>
) {
    // Clears any leftover target so the result is appended, and opens the picker at the last
    // listed folder, or with no start location when the list is empty.
    setReplacing(replacing, null)
    pickFolder.launch(foldersValue(folders).lastOrNull())
}

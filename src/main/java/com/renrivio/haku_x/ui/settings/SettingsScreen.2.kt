package com.renrivio.haku_x.ui.settings

import android.content.Context
import android.net.Uri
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
import androidx.compose.ui.res.stringResource
import com.renrivio.haku_x.BuildConfig
import com.renrivio.haku_x.GpuDriverHelper
import com.renrivio.haku_x.R
import com.renrivio.haku_x.data.AppPrefs
import com.renrivio.haku_x.ui.common.ActionItem
import com.renrivio.haku_x.ui.common.Hint
import com.renrivio.haku_x.ui.common.Section
import com.renrivio.haku_x.ui.common.SwitchItem
import kotlinx.coroutines.CoroutineScope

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
    theme: State<Int>,
    themeDialog: MutableState<Boolean>,
    uncapped: MutableState<Boolean>,
    aspect: MutableState<Int>,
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
    clockOffset: MutableState<Int>,
    clockDialog: MutableState<Boolean>,
    scope: CoroutineScope,
    format: MutableState<Int>,
    formatDialog: MutableState<Boolean>,
    p480: MutableState<Boolean>,
    p720: MutableState<Boolean>,
    i1080: MutableState<Boolean>,
    pal60: MutableState<Boolean>,
    avPack: MutableState<Int>,
    cableDialog: MutableState<Boolean>,
    scale: MutableIntState,
    scaleDialog: MutableState<Boolean>,
    fxaa: MutableState<Boolean>,
    upscale: MutableState<Int>,
    upscaleDialog: MutableState<Boolean>,
    asyncShaders: MutableState<Boolean>,
    prebuildShaders: MutableState<Boolean>,
    driver: String,
    onGpuDriver: () -> Unit,
    updateChecking: MutableState<Boolean>,
    snackbar: SnackbarHostState,
    updateRelease: MutableState<String?>,
    pickLogsFolder: ManagedActivityResultLauncher<Uri?, Uri?>,
    padding: PaddingValues,
) {
    // padding() comes before fillMaxSize() so the screen insets are kept clear of content, and
    // verticalScroll lets the long list of sections scroll as one column.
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

        // Every row reads the same folders list, so the remove decision is the same for all rows.
        // With one folder no row can be removed, and with two or more every row can.
        folders.value.forEach { uri ->
            // A folder can only be removed while more than one is configured.
            val crop = folders.value.size > 1
            // Tapping a folder row starts a replace for that folder's uri rather than an add. The
            // row passes both the picker and the replacing state.
            ListItem(
                headlineContent = {
                    folderTitle(context, uri)
                },
                supportingContent = {
                    folderSupporting(context, uri)
                },
                trailingContent = if (crop) {
                    {
                        folderRemoveIcon(uri, removing)
                    }
                } else {
                    // A null trailing slot means no remove icon at all, so the last remaining
                    // folder can never be removed from this list.
                    null
                },
                modifier = Modifier.clickable(onClick = {
                    replaceFolderClick(uri, pickFolder, replacing)
                })
            )
        }

        // Adding a folder goes through the same picker as replacing one, which is why the
        // replacing state is handed over too.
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

        // Remembered with no keys, so the same lambda instance survives every recomposition and
        // keeps the themeDialog state it saw on first composition. The other no-key dialog openers
        // below behave the same way.
        val listThemes = remember {
            {
                openThemeDialog(themeDialog)
            }
        }
        ListItem(
            headlineContent = { Text(stringResource(R.string.settings_theme)) },
            supportingContent = {
                themeSupporting(theme)
            },
            modifier = Modifier.clickable(onClick = listThemes)
        )

        // Read once and appended after a space to the subtitles of settings that only take effect
        // on the next start: uncap, FXAA, async shaders and prebuild shaders.
        val nextStart = stringResource(R.string.settings_applies_next_start)
        // The change handler is rebuilt only when prefs changes. Until then it writes through the
        // prefs and state captured when it was last built. The same holds for every other
        // remember(prefs) switch handler.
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
                aspectSupporting(aspect)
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
        // The hitch overlay switch exists only in debug builds. Release builds never show it or
        // write that setting from here.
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

        // The migrate row appears only while previous is true, so a value that changes mid-session
        // shows or hides the row on the next recomposition.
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
                languageSupporting(language)
            },
            modifier = Modifier.clickable(onClick = listLanguages)
        )

        val listClocks = remember {
            {
                openClockDialog(clockDialog)
            }
        }
        ListItem(
            headlineContent = { Text(stringResource(R.string.settings_clock)) },
            supportingContent = {
                clockOffsetSupporting(clockOffset)
            },
            modifier = Modifier.clickable(onClick = listClocks)
        )

        // Network rows are drawn by NetworkSettings from prefs alone and sit at the end of the
        // console section, before the video hint.
        NetworkSettings(prefs)

        /*
         * ---------------------------------------------------------------------------------
         * CONSOLE (VIDEO)
         * ---------------------------------------------------------------------------------
         */

        Section(label = stringResource(R.string.settings_section_console_video))

        // This hint heads the console video section and explains the format, resolution, PAL60 and
        // cable rows that follow.
        Hint(label = stringResource(R.string.settings_console_video_desc))

        val listFormats = remember {
            {
                openFormatDialog(formatDialog)
            }
        }
        ListItem(
            headlineContent = { Text(stringResource(R.string.settings_format)) },
            supportingContent = {
                formatSupporting(format)
            },
            modifier = Modifier.clickable(onClick = listFormats)
        )

        SwitchItem(
            title = stringResource(R.string.settings_480p),
            subtitle = stringResource(R.string.settings_480p_desc),
            checked = p480Value(p480),
            onCheckedChange = remember(prefs) {
                { value -> set480p(prefs, p480, value) }
            }
        )

        SwitchItem(
            title = stringResource(R.string.settings_720p),
            subtitle = stringResource(R.string.settings_720p_desc),
            checked = p720Value(p720),
            onCheckedChange = remember(prefs) {
                { value -> set720p(prefs, p720, value) }
            }
        )

        SwitchItem(
            title = stringResource(R.string.settings_1080i),
            subtitle = stringResource(R.string.settings_1080i_desc),
            checked = i1080Value(i1080),
            onCheckedChange = remember(prefs) {
                { value -> set1080i(prefs, i1080, value) }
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
                avPackSupporting(avPack)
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
                scaleSupporting(scale)
            },
            modifier = Modifier.clickable(onClick = listScales)
        )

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
                upscaleSupporting(upscale)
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
        val gpu = remember { GpuDriverHelper.supportsCustomDriverLoading() }
        // With enabled = false the row is still drawn with its driver text, but taps do nothing
        // and onGpuDriver is never called.
        ListItem(
            headlineContent = { Text(stringResource(R.string.settings_gpu_driver)) },
            supportingContent = {
                driverSupporting(driver)
            },
            modifier = Modifier.clickable(enabled = gpu, onClick = onGpuDriver)
        )

        /*
         * ---------------------------------------------------------------------------------
         * UPDATES
         * ---------------------------------------------------------------------------------
         */

        Section(label = stringResource(R.string.settings_section_updates))

        // Rebuilt only when scope or context changes. The updateChecking, snackbar and
        // updateRelease states captured at that point are the ones the check uses.
        val listUpdates = remember(scope, context) {
            {
                checkForUpdates(scope, updateChecking, context, snackbar, updateRelease)
            }
        }
        // Clicks are disabled while updateChecking is true, so this row cannot start a second
        // check while one is already running.
        ListItem(
            headlineContent = { Text(stringResource(R.string.settings_check_updates)) },
            supportingContent = {
                updateSupporting(context, updateChecking)
            },
            modifier = Modifier.clickable(
                enabled = !updateCheckingValue(updateChecking),
                onClick = listUpdates
            )
        )

        /*
         * ---------------------------------------------------------------------------------
         * LOGS
         * ---------------------------------------------------------------------------------
         */

        Section(label = stringResource(R.string.settings_section_logs))

        // Keyed on the launcher so that a new launcher instance replaces the stale one in the
        // click handler.
        val selectFolders = remember(pickLogsFolder) {
            {
                pickLogsFolderClick(pickLogsFolder)
            }
        }
        ListItem(
            headlineContent = { Text(stringResource(R.string.settings_logs_folder)) },
            supportingContent = { Text(stringResource(R.string.settings_logs_folder_desc)) },
            modifier = Modifier.clickable(onClick = selectFolders)
        )

    }
}

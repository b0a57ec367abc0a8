package com.renrivio.haku_x.ui.settings

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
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
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * List order sets the order of choices in each picker. The strings themselves are what gets stored
 * in prefs.
 */
private val THEMES = listOf("system", "light", "dark")
/**
 * Render scale choices: [1, 2, 3, 4].
 */
private val SCALES = (1..4).toList()
private val ASPECTS = listOf("auto", "4:3", "16:9", "stretch")
private val UPSCALERS = listOf("bilinear", "sgsr")
private val FORMATS = listOf("normal", "letterbox", "widescreen")
private val CABLES = listOf("hdtv", "standard", "svideo")

/** Language choices: "auto" plus [AppPrefs.XBOX_LANGUAGES]. */
private val LANGUAGES = listOf("auto") + com.renrivio.haku_x.data.AppPrefs.XBOX_LANGUAGES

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
 * Settings list with pickers and dialogs. Each value is read from AppPrefs once, held in local
 * state, and written back to prefs whenever it changes.
 */
@Composable
fun SettingsScreen(
    onBack: () -> Unit,
    onEditControls: () -> Unit,
    onControllers: () -> Unit,
    onHardDisk: () -> Unit,
    onGpuDriver: () -> Unit,
    onMigrate: () -> Unit,
) {
    val context = LocalContext.current
    // Held with remember so one AppPrefs instance serves every recomposition.
    val prefs = remember { AppPrefs(context) }
    // Starts false so the migrate row stays hidden until loadingPrevious finishes on the IO
    // dispatcher.
    val previous by produceState(initialValue = false) {
        value = withContext(Dispatchers.IO) { loadingPrevious(context) }
    }
    val scope = rememberCoroutineScope()
    // A local copy of prefs.gamesFolders. It must be re-read after every add or remove, or the
    // list shows stale folders.
    var folders by remember { mutableStateOf(prefs.gamesFolders) }
    var replaceTarget by remember { mutableStateOf<Uri?>(null) }
    // The folder awaiting removal confirmation; null = no dialog.
    var confirmRemove by remember { mutableStateOf<Uri?>(null) }
    var uncapped by remember { mutableStateOf(prefs.uncapped) }
    var asyncShaders by remember { mutableStateOf(prefs.asyncShaders) }
    var prebuildShaders by remember { mutableStateOf(prefs.prebuildShaders) }
    var showFps by remember { mutableStateOf(prefs.showFps) }
    var showHitches by remember { mutableStateOf(prefs.showHitches) }
    var scale by remember { mutableIntStateOf(prefs.renderScale) }
    var aspect by remember { mutableStateOf(prefs.aspectRatio) }
    var fxaa by remember { mutableStateOf(prefs.fxaa) }
    var upscale by remember { mutableStateOf(prefs.upscaleFilter) }
    var showUpscale by remember { mutableStateOf(false) }
    var format by remember { mutableStateOf(prefs.screenFormat) }
    var p480 by remember { mutableStateOf(prefs.video480p) }
    var p720 by remember { mutableStateOf(prefs.video720p) }
    var i1080 by remember { mutableStateOf(prefs.video1080i) }
    var pal60 by remember { mutableStateOf(prefs.pal60) }
    var cable by remember { mutableStateOf(prefs.avPack) }
    var language by remember { mutableStateOf(prefs.language) }
    var showLanguage by remember { mutableStateOf(false) }
    // null = the clock follows the phone.
    var clockOffset by remember { mutableStateOf(prefs.clockOffset) }
    var showClockSource by remember { mutableStateOf(false) }
    var checkingUpdate by remember { mutableStateOf(false) }
    // Release shown in the update dialog; null = no dialog.
    var updateCheck by remember { mutableStateOf<Updates.Release?>(null) }
    // Which settings picker is open.
    var showFormat by remember { mutableStateOf(false) }
    var showCable by remember { mutableStateOf(false) }
    var showAspect by remember { mutableStateOf(false) }
    // The active GPU driver label, resolved once.
    val driverState = remember { driverLabel(context) }
    var showScale by remember { mutableStateOf(false) }
    val themeMode by AppTheme.mode.collectAsState()
    var showTheme by remember { mutableStateOf(false) }
    // Read here because pickClockOffset is called from a non-composable callback and cannot read
    // the theme itself.
    val dark = appInDarkTheme()
    val folderLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { tree ->
        if (tree != null) {
            // tree is null when the folder picker is cancelled, and then nothing is imported.
            val result = Storage.addAndImportFolder(context, prefs, tree)
            // Copied into a local val so the null check below can smart-cast it.
            val otherFolder = result.replacedFolder
            if (result.added && otherFolder != null) {
                replaceTarget = otherFolder
            }
            // Re-read even when nothing was added, so the list always matches prefs.
            folders = prefs.gamesFolders
        }
    }
    val pathSnackbars = remember { SnackbarHostState() }
    val scope2 = scope
    val logFolderLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { tree: Uri? ->
        scope2.launch {
            // tree is passed through even when null, which happens on a cancelled picker. ADOPTED
            // shows no message.
            when (Storage.chooseLogFolder(context, tree)) {
                Storage.LogLocation.ADOPTED -> {}
                Storage.LogLocation.SUBFOLDER -> pathSnackbars.showSnackbar(context.getString(R.string.settings_logging_subfolder))
                Storage.LogLocation.IMPORT_FAILED -> pathSnackbars.showSnackbar(context.getString(R.string.settings_logging_path_failed))
            }
        }
    }
    SubScreen(
        title = stringResource(R.string.settings_title),
        onBack = onBack,
        snackbarHostState = pathSnackbars,
    ) { pad ->
        Column(Modifier.padding(pad).verticalScroll(rememberScrollState())) {
            SectionLabel(stringResource(R.string.settings_general))
            // null gives the folder picker no starting location.
            NavRow(R.drawable.ic_folder, stringResource(R.string.settings_games_folder_add), stringResource(R.string.settings_games_folder_add_text)) { folderLauncher.launch(null) }
            NavRow(R.drawable.ic_folder, stringResource(R.string.settings_logging), stringResource(R.string.settings_logging_text)) { logFolderLauncher.launch(null) }
            // The first folder is labelled as the primary one.
            val primary = folders.firstOrNull()
            folders.forEach { tree ->
                val path = Storage.folderPlace(context, tree)
                // Only the folder equal to the first entry gets the primary label and detail text.
                val isPrimary = tree == primary
                val title = if (isPrimary) stringResource(R.string.settings_games_folder, path) else path
                val detail = if (isPrimary) stringResource(R.string.settings_games_folder_primary) else null
                NavRow(R.drawable.ic_folder, title, detail) { confirmRemove = tree }
            }
            NavRow(R.drawable.ic_settings, stringResource(R.string.settings_controls), stringResource(R.string.settings_controls_text)) { onEditControls() }
            NavRow(R.drawable.ic_network, stringResource(R.string.settings_controllers), stringResource(R.string.settings_controllers_text)) { onControllers() }
            NavRow(R.drawable.ic_shield, stringResource(R.string.settings_emu_disk), stringResource(R.string.settings_emu_disk_text)) { onHardDisk() }
            if (previous) {
                NavRow(R.drawable.ic_system, stringResource(R.string.settings_migrate), stringResource(R.string.settings_migrate_text)) { onMigrate() }
            }

            SectionLabel(stringResource(R.string.settings_engine))
            NavRow(R.drawable.ic_gpu, stringResource(R.string.settings_gpu_driver), stringResource(R.string.settings_gpu_driver_for, driverState)) { onGpuDriver() }
            // Each toggle flips local state first, then writes the new value, so the row and the
            // stored pref agree.
            ToggleSetting(R.drawable.ic_gpu, stringResource(R.string.settings_uncapped_frame_rate), enabled = uncapped) {
                uncapped = !uncapped
                prefs.uncapped = uncapped
            }
            ToggleSetting(R.drawable.ic_gpu, stringResource(R.string.settings_async_shader_compilation), enabled = asyncShaders) {
                asyncShaders = !asyncShaders
                prefs.asyncShaders = asyncShaders
            }
            ToggleSetting(R.drawable.ic_gpu, stringResource(R.string.settings_prebuild_ubershaders), enabled = prebuildShaders) {
                prebuildShaders = !prebuildShaders
                prefs.prebuildShaders = prebuildShaders
            }
            // The raw offset value is shown as-is. null means the clock follows the phone.
            NavRow(
                R.drawable.ic_cpu,
                stringResource(R.string.settings_clock),
                if (clockOffset == null) stringResource(R.string.settings_clock_phone) else clockOffset.toString(),
            ) { showClockSource = true }

            SectionLabel(stringResource(R.string.settings_video))
            NavRow(R.drawable.ic_cable, stringResource(R.string.settings_av_cable), stringResource(cableLabel(cable))) { showCable = true }
            NavRow(R.drawable.ic_cable, stringResource(R.string.settings_screen_format), stringResource(formatLabel(format))) { showFormat = true }
            ToggleSetting(R.drawable.ic_video, stringResource(R.string.settings_video_480p), enabled = p480) {
                p480 = !p480
                prefs.video480p = p480
            }
            ToggleSetting(R.drawable.ic_video, stringResource(R.string.settings_video_720p), enabled = p720) {
                p720 = !p720
                prefs.video720p = p720
            }
            ToggleSetting(R.drawable.ic_video, stringResource(R.string.settings_video_1080i), enabled = i1080) {
                i1080 = !i1080
                prefs.video1080i = i1080
            }
            ToggleSetting(R.drawable.ic_video, stringResource(R.string.settings_pal60), enabled = pal60) {
                pal60 = !pal60
                prefs.pal60 = pal60
            }
            NavRow(R.drawable.ic_video, stringResource(R.string.settings_scale), scaleLabel(scale)) { showScale = true }
            NavRow(R.drawable.ic_video, stringResource(R.string.settings_aspect), stringResource(aspectLabel(aspect))) { showAspect = true }
            NavRow(R.drawable.ic_video, stringResource(R.string.settings_upscale), stringResource(upscaleLabel(upscale))) { showUpscale = true }
            ToggleSetting(R.drawable.ic_video, stringResource(R.string.settings_fxaa), enabled = fxaa) {
                fxaa = !fxaa
                prefs.fxaa = fxaa
            }
            ToggleSetting(R.drawable.ic_gpu, stringResource(R.string.settings_show_fps), enabled = showFps) {
                showFps = !showFps
                prefs.showFps = showFps
            }
            ToggleSetting(R.drawable.ic_gpu, stringResource(R.string.settings_show_hitches), enabled = showHitches) {
                showHitches = !showHitches
                prefs.showHitches = showHitches
            }

            SectionLabel(stringResource(R.string.settings_appearance))
            NavRow(R.drawable.ic_video, stringResource(R.string.settings_theme), stringResource(themeLabel(themeMode))) { showTheme = true }

            SectionLabel(stringResource(R.string.settings_advanced))
            NavRow(R.drawable.ic_menu_more, stringResource(R.string.settings_app_language), languageLabel(language)) { showLanguage = true }
            NavRow(R.drawable.ic_menu_more, stringResource(R.string.settings_update_latest), if (checkingUpdate) stringResource(R.string.settings_update_checking) else stringResource(R.string.settings_update_check)) {
                // Set before the coroutine starts, so the row reads "checking" while the request
                // runs.
                checkingUpdate = true
                scope.launch {
                    val release = Updates.changedAvailable()
                    // Cleared before branching, so the label resets whether or not a release was
                    // found.
                    checkingUpdate = false
                    if (release != null) {
                        updateCheck = release
                    } else {
                        // A null release from changedAvailable is reported with a snackbar instead
                        // of the dialog.
                        pathSnackbars.showSnackbar(context.getString(R.string.settings_update_snack))
                    }
                }
            }
        }
    }
    // Dialogs sit outside SubScreen and appear only while their flag or target is set. Each one
    // clears its flag on select and on dismiss.
    if (showLanguage) {
        // Each language tag is shown through languageLabel, including "auto".
        val options = LANGUAGES.map { tag ->
            tag to languageLabel(tag)
        }
        ChoiceDialog(
            title = stringResource(R.string.settings_language),
            options = options,
            current = language,
            onSelect = { tag ->
                language = tag
                prefs.language = tag
                showLanguage = false
            },
            onDismiss = { showLanguage = false },
        )
    }
    updateCheck?.let { release ->
        UpdateDialog(release, onDismiss = { updateCheck = null })
    }
    // Only two choices: false for the phone clock, true for a picked offset. The current choice
    // comes from whether clockOffset is null.
    if (showClockSource) {
        ChoiceDialog(
            title = stringResource(R.string.settings_clock),
            options = listOf(
                false to stringResource(R.string.settings_clock_phone),
                true to stringResource(R.string.settings_clock_set_pick),
            ),
            current = clockOffset != null, onSelect = { pick ->
                showClockSource = false
                if (pick) {
                    // The dialog is already closed here. The offset is stored only if
                    // pickClockOffset calls back, so the old value stays otherwise.
                    pickClockOffset(context, dark) { offset ->
                        clockOffset = offset
                        prefs.clockOffset = offset
                    }
                } else {
                    // null in both state and prefs switches the clock back to the phone.
                    clockOffset = null
                    prefs.clockOffset = null
                }
            },
            onDismiss = { showClockSource = false },
        )
    }
    if (showFormat) {
        ChoiceDialog(
            title = stringResource(R.string.settings_screen_format),
            options = FORMATS.map { f ->
                f to stringResource(formatLabel(f))
            },
            current = format,
            onSelect = { f ->
                format = f
                prefs.screenFormat = f
                showFormat = false
            },
            onDismiss = { showFormat = false },
        )
    }
    if (showCable) {
        ChoiceDialog(
            title = stringResource(R.string.settings_av_cable),
            options = CABLES.map { c ->
                c to stringResource(cableLabel(c))
            },
            current = cable,
            onSelect = { c ->
                cable = c
                prefs.avPack = c
                showCable = false
            },
            onDismiss = { showCable = false },
        )
    }
    if (showAspect) {
        ChoiceDialog(
            title = stringResource(R.string.settings_aspect),
            options = ASPECTS.map { a ->
                a to stringResource(aspectLabel(a))
            },
            current = aspect,
            onSelect = { a ->
                aspect = a
                prefs.aspectRatio = a
                showAspect = false
            },
            onDismiss = { showAspect = false },
        )
    }
    if (showUpscale) {
        ChoiceDialog(
            title = stringResource(R.string.settings_upscale),
            options = UPSCALERS.map { u ->
                u to stringResource(upscaleLabel(u))
            },
            current = upscale,
            onSelect = { u ->
                upscale = u
                prefs.upscaleFilter = u
                showUpscale = false
            },
            onDismiss = { showUpscale = false },
        )
    }
    // Choices are the ints from SCALES, labelled through scaleLabel.
    if (showScale) {
        ChoiceDialog(
            title = stringResource(R.string.settings_scale),
            options = SCALES.map { s ->
                s to scaleLabel(s)
            },
            current = scale,
            onSelect = { s ->
                scale = s
                prefs.renderScale = s
                showScale = false
            },
            onDismiss = { showScale = false },
        )
    }
    // Theme has no local copy. The row and this dialog read AppTheme.mode, and a choice goes
    // through AppTheme.set.
    if (showTheme) {
        ChoiceDialog(
            title = stringResource(R.string.settings_theme),
            options = THEMES.map { mode ->
                mode to stringResource(themeLabel(mode))
            },
            current = themeMode,
            onSelect = { mode -> AppTheme.set(context, mode); showTheme = false },
            onDismiss = { showTheme = false },
        )
    }
    // After removal the folder list is re-read from prefs and the target is cleared, which closes
    // the dialog.
    confirmRemove?.let { tree ->
        ConfirmDialog(
            title = stringResource(R.string.settings_games_folder_remove),
            text = stringResource(R.string.settings_games_folder_remove_text, Storage.folderPlace(context, tree)),
            confirmLabel = stringResource(R.string.settings_games_folder_remove_confirm),
            onConfirm = {
                Storage.removeFolder(context, prefs, tree)
                folders = prefs.gamesFolders
                confirmRemove = null
            },
            onDismiss = { confirmRemove = null },
        )
    }
}

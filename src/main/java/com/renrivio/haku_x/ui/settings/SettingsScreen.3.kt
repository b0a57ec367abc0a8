package com.renrivio.haku_x.ui.settings

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import com.renrivio.haku_x.R
import com.renrivio.haku_x.data.AppPrefs
import com.renrivio.haku_x.data.Storage
import com.renrivio.haku_x.data.Updates
import com.renrivio.haku_x.ui.common.DeleteButton
import com.renrivio.haku_x.ui.common.notify
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// State getters and setters for the settings screen's delegated values, plus the folder picker,
// log export and folder list callbacks.
fun SettingsScreen_lambda_10(removing: MutableState<Uri?>): Uri? = removing.value
fun SettingsScreen_lambda_11(removing: MutableState<Uri?>, uri: Uri?) { removing.value = uri }
fun SettingsScreen_lambda_13(uncapped: MutableState<Boolean>): Boolean = uncapped.value
fun SettingsScreen_lambda_14(uncapped: MutableState<Boolean>, v: Boolean) { uncapped.value = v }
fun SettingsScreen_lambda_16(asyncShaders: MutableState<Boolean>): Boolean = asyncShaders.value
fun SettingsScreen_lambda_17(asyncShaders: MutableState<Boolean>, v: Boolean) { asyncShaders.value = v }
fun SettingsScreen_lambda_19(prebuildShaders: MutableState<Boolean>): Boolean = prebuildShaders.value
fun SettingsScreen_lambda_20(prebuildShaders: MutableState<Boolean>, v: Boolean) { prebuildShaders.value = v }
fun SettingsScreen_lambda_22(showFps: MutableState<Boolean>): Boolean = showFps.value
fun SettingsScreen_lambda_23(showFps: MutableState<Boolean>, v: Boolean) { showFps.value = v }
fun SettingsScreen_lambda_25(showHitches: MutableState<Boolean>): Boolean = showHitches.value
fun SettingsScreen_lambda_26(showHitches: MutableState<Boolean>, v: Boolean) { showHitches.value = v }
fun SettingsScreen_lambda_31(aspect: MutableState<String>): String = aspect.value
fun SettingsScreen_lambda_29(scale: MutableIntState, v: Int) { scale.intValue = v }
fun SettingsScreen_lambda_32(aspect: MutableState<String>, v: String) { aspect.value = v }
fun SettingsScreen_lambda_34(fxaa: MutableState<Boolean>): Boolean = fxaa.value
fun SettingsScreen_lambda_35(fxaa: MutableState<Boolean>, v: Boolean) { fxaa.value = v }
fun SettingsScreen_lambda_37(upscale: MutableState<String>): String = upscale.value
fun SettingsScreen_lambda_38(upscale: MutableState<String>, v: String) { upscale.value = v }
fun SettingsScreen_lambda_40(upscaleDialog: MutableState<Boolean>): Boolean = upscaleDialog.value
fun SettingsScreen_lambda_41(upscaleDialog: MutableState<Boolean>, v: Boolean) { upscaleDialog.value = v }
fun SettingsScreen_lambda_43(format: MutableState<String>): String = format.value
fun SettingsScreen_lambda_44(format: MutableState<String>, v: String) { format.value = v }
fun SettingsScreen_lambda_46(p480: MutableState<Boolean>): Boolean = p480.value
fun SettingsScreen_lambda_47(p480: MutableState<Boolean>, v: Boolean) { p480.value = v }
fun SettingsScreen_lambda_49(p720: MutableState<Boolean>): Boolean = p720.value
fun SettingsScreen_lambda_50(p720: MutableState<Boolean>, v: Boolean) { p720.value = v }
fun SettingsScreen_lambda_52(i1080: MutableState<Boolean>): Boolean = i1080.value
fun SettingsScreen_lambda_53(i1080: MutableState<Boolean>, v: Boolean) { i1080.value = v }
fun SettingsScreen_lambda_55(pal60: MutableState<Boolean>): Boolean = pal60.value
fun SettingsScreen_lambda_56(pal60: MutableState<Boolean>, v: Boolean) { pal60.value = v }
fun SettingsScreen_lambda_58(avPack: MutableState<String>): String = avPack.value
fun SettingsScreen_lambda_59(avPack: MutableState<String>, v: String) { avPack.value = v }
fun SettingsScreen_lambda_61(language: MutableState<String>): String = language.value
fun SettingsScreen_lambda_62(language: MutableState<String>, v: String) { language.value = v }
fun SettingsScreen_lambda_64(languageDialog: MutableState<Boolean>): Boolean = languageDialog.value
fun SettingsScreen_lambda_65(languageDialog: MutableState<Boolean>, v: Boolean) { languageDialog.value = v }
fun SettingsScreen_lambda_67(clockOffset: MutableState<Long?>): Long? = clockOffset.value
fun SettingsScreen_lambda_68(clockOffset: MutableState<Long?>, v: Long?) { clockOffset.value = v }
fun SettingsScreen_lambda_70(clockDialog: MutableState<Boolean>): Boolean = clockDialog.value
fun SettingsScreen_lambda_71(clockDialog: MutableState<Boolean>, v: Boolean) { clockDialog.value = v }
fun SettingsScreen_lambda_73(updateChecking: MutableState<Boolean>): Boolean = updateChecking.value
fun SettingsScreen_lambda_74(updateChecking: MutableState<Boolean>, v: Boolean) { updateChecking.value = v }
fun SettingsScreen_lambda_76(updateRelease: MutableState<Updates.Release?>): Updates.Release? = updateRelease.value
fun SettingsScreen_lambda_77(updateRelease: MutableState<Updates.Release?>, v: Updates.Release?) { updateRelease.value = v }
fun SettingsScreen_lambda_79(formatDialog: MutableState<Boolean>): Boolean = formatDialog.value
fun SettingsScreen_lambda_80(formatDialog: MutableState<Boolean>, v: Boolean) { formatDialog.value = v }
fun SettingsScreen_lambda_82(cableDialog: MutableState<Boolean>): Boolean = cableDialog.value
fun SettingsScreen_lambda_83(cableDialog: MutableState<Boolean>, v: Boolean) { cableDialog.value = v }
fun SettingsScreen_lambda_85(aspectDialog: MutableState<Boolean>): Boolean = aspectDialog.value
fun SettingsScreen_lambda_86(aspectDialog: MutableState<Boolean>, v: Boolean) { aspectDialog.value = v }
fun SettingsScreen_lambda_89(scaleDialog: MutableState<Boolean>): Boolean = scaleDialog.value
fun SettingsScreen_lambda_90(scaleDialog: MutableState<Boolean>, v: Boolean) { scaleDialog.value = v }
fun SettingsScreen_lambda_91(theme: State<String>): String = theme.value
fun SettingsScreen_lambda_93(themeDialog: MutableState<Boolean>): Boolean = themeDialog.value
fun SettingsScreen_lambda_94(themeDialog: MutableState<Boolean>, v: Boolean) { themeDialog.value = v }

// Folder picker result: replaces the folder being replaced, or appends a new one.
fun SettingsScreen_lambda_95_0(
    context: Context,
    prefs: AppPrefs,
    replacing: MutableState<Uri?>,
    folders: MutableState<List<Uri>>,
    uri: Uri?
) {
    // The pending replacement target is read before it is cleared, because the result below needs
    // it to tell a replace from an add.
    val old = SettingsScreen_lambda_7(replacing)
    // This is cleared before the null check so that a cancelled picker also drops the target.
    // Otherwise a later add would replace that folder.
    SettingsScreen_lambda_8(replacing, null)
    if (uri != null) {
        // Permission is taken on the new folder before it is written to prefs.
        Storage.persistPermission(context, uri)
        // A replace keeps the folder's position: replacing B with D in [A, B, C] gives [A, D, C].
        // An add appends: [A, B] plus D gives [A, B, D].
        prefs.gamesFolders =
            if (old != null) SettingsScreen_lambda_4(folders).map { if (it == old) uri else it }
            else SettingsScreen_lambda_4(folders) + uri
        // The list state is reloaded from prefs.gamesFolders rather than from the computed list,
        // so the screen shows what prefs holds.
        SettingsScreen_lambda_5(folders, prefs.gamesFolders)
        // The old folder's permission is released only when it has really left the list. Picking
        // the same folder again (A replaced by A) leaves [A], and its permission must stay.
        if (old != null && old !in SettingsScreen_lambda_4(folders)) {
            Storage.releasePermission(context, old)
        }
    }
}

/**
 * A null folder means the picker was cancelled, so nothing is shown or exported.
 */
fun SettingsScreen_lambda_97_0(snackbar: SnackbarHostState, scope: CoroutineScope, context: Context, folder: Uri?) {
    val uri = folder ?: return

    // The working notice is posted before the export coroutine starts, so feedback appears while
    // the export runs.
    notify(snackbar, scope, context.getString(R.string.settings_export_logs_working))
    scope.launch {
        exportLogsToFolder(snackbar, scope, context, uri)
    }
}

@Composable
fun SettingsScreen_lambda_98_0_2(context: Context, folder: Uri) {
    Text(Storage.folderLabel(context, folder))
}

@Composable
fun SettingsScreen_lambda_98_0_3(context: Context, folder: Uri) {
    Text(Storage.folderPlace(context, folder))
}

@Composable
fun SettingsScreen_lambda_98_0_0(folder: Uri, removing: MutableState<Uri?>) {
    DeleteButton({ SettingsScreen_lambda_98_0_0_0_0(folder, removing) }, label = stringResource(R.string.settings_games_folder_remove))
}

fun SettingsScreen_lambda_98_0_0_0_0(folder: Uri, removing: MutableState<Uri?>) {
    // This only marks the folder as pending removal. The folder list and its permission are not
    // changed here.
    SettingsScreen_lambda_11(removing, folder)
}

fun SettingsScreen_lambda_98_0_1_0(
    folder: Uri,
    pickFolder: ManagedActivityResultLauncher<Uri?, Uri?>,
    replacing: MutableState<Uri?>
) {
    // The target must be set before launch so the result callback swaps this entry instead of
    // appending. The folder itself is the launch input.
    SettingsScreen_lambda_8(replacing, folder)
    pickFolder.launch(folder)
}

fun SettingsScreen_lambda_98_0_4_0(
    pickFolder: ManagedActivityResultLauncher<Uri?, Uri?>,
    replacing: MutableState<Uri?>,
    folders: MutableState<List<Uri>>
) {
    // A stale replacement target is cleared so the result appends a new folder.
    SettingsScreen_lambda_8(replacing, null)
    // The picker is given the last folder as input, or null when the list is empty.
    pickFolder.launch(SettingsScreen_lambda_4(folders).lastOrNull())
}

package com.renrivio.haku_x.mc3

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.renrivio.haku_x.R
import com.renrivio.haku_x.data.AppPrefs
import com.renrivio.haku_x.data.Lang

@Composable
fun AdvancedPage(vm: Mc3ViewModel, state: Mc3State) {
    val context = LocalContext.current
    val prefs = remember { AppPrefs(context) }
    // These presence checks run once per composition, so the summaries will not change if assets
    // appear while this page is shown.
    val musicPresent = remember { Mc3Assets.has(context, "mc3_music") }
    val introPresent = remember { Mc3VideoAssets.hasIntro(context) }
    var dialog by remember { mutableStateOf<String?>(null) }
    // Any stage other than HOME counts as busy, and busy disables the folder button below.
    val busy = state.stage != Mc3Stage.HOME

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Mc3SectionLabel(stringResource(R.string.mc3_cat_advanced))

        Mc3ChoiceRow(
            title = stringResource(R.string.mc3_language),
            value = if (Lang.choice(context) == "auto") {
                stringResource(R.string.mc3_language_auto) + " · " + Lang.nameOf(Lang.current(context))
            } else {
                Lang.nameOf(Lang.current(context))
            },
            onClick = { dialog = "language" },
        )
        Mc3LateText(stringResource(R.string.mc3_language_desc), Mc3Type.small)
        Spacer(Modifier.height(6.dp))

        Mc3SectionLabel(stringResource(R.string.mc3_section_launcher))
        Column(
            modifier = Modifier.fillMaxWidth().mc3Divider().padding(horizontal = 4.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text(
                stringResource(R.string.mc3_folder_title),
                style = Mc3Type.body.copy(fontWeight = FontWeight.SemiBold),
            )
            Text(
                state.folderLabel ?: stringResource(R.string.mc3_folder_none),
                style = Mc3Type.small,
            )
            Mc3Button(
                label = stringResource(R.string.mc3_change_folder),
                onClick = { vm.togglePlayer() },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy,
            )
            // The notice line is shown only while state.notice is non-null.
            state.notice?.let { Text(it, style = Mc3Type.body.copy(color = Mc3Colors.bloodSoft)) }
        }
        Mc3SwitchRow(
            stringResource(R.string.mc3_music),
            stringResource(if (musicPresent) R.string.mc3_music_present else R.string.mc3_music_missing),
            state.musicEnabled,
            vm::setMusicEnabled,
        )
        // Mirrors prefs.introVideo locally so the switch updates immediately.
        var introOn by remember { mutableStateOf(prefs.introVideo) }
        // The summary only reports whether the intro asset exists; the switch can still be turned
        // on when it is missing.
        Mc3SwitchRow(
            title = stringResource(R.string.mc3_intro_video),
            summary = stringResource(
                if (introPresent) R.string.mc3_intro_video_present else R.string.mc3_intro_video_missing,
            ),
            checked = introOn,
            onChange = { on ->
                introOn = on
                prefs.introVideo = on
            },
        )
        // Mirrors prefs.mc3ReduceEffects locally so the toggle reflects changes immediately.
        var reduceOn by remember { mutableStateOf(prefs.mc3ReduceEffects) }
        val tape = LocalMc3Tape.current
        // The flag goes to both the stored pref and the current LocalMc3Tape; setting only one
        // would leave them out of step.
        Mc3SwitchRow(
            title = stringResource(R.string.mc3_reduce_fx),
            summary = stringResource(R.string.mc3_reduce_fx_desc),
            checked = reduceOn,
            onChange = { on ->
                reduceOn = on
                prefs.mc3ReduceEffects = on
                tape.reduceEffects = on
            },
        )
    }

    // The dialog is keyed by a string, and only "language" opens one. Both picking and dismissing
    // reset it to null so it closes.
    if (dialog == "language") {
        Mc3ChoiceDialog(
            title = stringResource(R.string.mc3_language),
            options = listOf("auto" to stringResource(R.string.mc3_language_auto)) +
                Lang.CODES.map { it to Lang.nameOf(it) },
            current = Lang.choice(context),
            onPick = {
                Lang.selectionChanged(context, it)
                dialog = null
            },
            onDismiss = { dialog = null },
        )
    }
}

/*
 * Shows one game's settings as rows grouped into sections, each row showing either the game's own
 * value or the global value it inherits. A static table pairs each GameSetting with a title, its
 * allowed raw string values, a reader for the global value from AppPrefs and a composable label.
 * On entry every override for the game is copied into a snapshot state map, so rows recompose when
 * an entry changes. Tapping a row opens a choice dialog whose pick is written to GameOverrides and
 * to the map together, with null meaning inherit.
 */
package com.renrivio.haku_x.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.renrivio.haku_x.R
import com.renrivio.haku_x.data.AppPrefs
import com.renrivio.haku_x.data.GameOverrides
import com.renrivio.haku_x.data.GameSetting
import com.renrivio.haku_x.ui.common.ChoiceDialog
import com.renrivio.haku_x.ui.common.Hint
import com.renrivio.haku_x.ui.common.Section
import com.renrivio.haku_x.ui.common.SubScreen

/**
 * Boolean settings keep their raw values as the strings "true" and "false", matching the
 * Boolean.toString() the global readers return, so local and global values share one labelling
 * path.
 */
private val ON_OFF = listOf("true", "false")

/**
 * Only the exact string "true" gets the on label; any other string shows as off.
 */
@Composable
private fun onOff(value: String) = stringResource(if (value == "true") R.string.game_settings_on else R.string.game_settings_off)

/**
 * Sections and their rows are drawn in this list's order. The label lambdas call stringResource,
 * so they only run inside composition. Render scale values are ints stored as strings, and their
 * label parses them back with toInt().
 */
private val SECTIONS = listOf(
    R.string.settings_section_display to listOf(
        Overridable(GameSetting.UNCAPPED, R.string.settings_uncap, ON_OFF, { it.uncapped.toString() }, { onOff(it) }),
        Overridable(GameSetting.ASPECT, R.string.settings_aspect, ASPECTS, { it.aspectRatio }, { stringResource(aspectLabel(it)) }),
    ),
    R.string.settings_section_graphics to listOf(
        Overridable(GameSetting.RENDER_SCALE, R.string.settings_scale, SCALES.map { it.toString() }, { it.renderScale.toString() }, { scaleLabel(it.toInt()) }),
        Overridable(GameSetting.FXAA, R.string.settings_fxaa, ON_OFF, { it.fxaa.toString() }, { onOff(it) }),
        Overridable(GameSetting.UPSCALE, R.string.settings_upscale, UPSCALERS, { it.upscaleFilter }, { stringResource(upscaleLabel(it)) }),
        Overridable(GameSetting.ASYNC_SHADERS, R.string.settings_async_shaders, ON_OFF, { it.asyncShaders.toString() }, { onOff(it) }),
        Overridable(GameSetting.PREBUILD_SHADERS, R.string.settings_prebuild_shaders, ON_OFF, { it.prebuildShaders.toString() }, { onOff(it) }),
    ),
    R.string.settings_section_console to listOf(
        Overridable(GameSetting.LANGUAGE, R.string.settings_language, LANGUAGES, { it.language }, { languageLabel(it) }),
    ),
    R.string.settings_section_console_video to listOf(
        Overridable(GameSetting.SCREEN_FORMAT, R.string.settings_screen_format, FORMATS, { it.screenFormat }, { stringResource(formatLabel(it)) }),
        Overridable(GameSetting.VIDEO_480P, R.string.settings_480p, ON_OFF, { it.video480p.toString() }, { onOff(it) }),
        Overridable(GameSetting.VIDEO_720P, R.string.settings_720p, ON_OFF, { it.video720p.toString() }, { onOff(it) }),
        Overridable(GameSetting.VIDEO_1080I, R.string.settings_1080i, ON_OFF, { it.video1080i.toString() }, { onOff(it) }),
        Overridable(GameSetting.PAL60, R.string.settings_pal60, ON_OFF, { it.pal60.toString() }, { onOff(it) }),
        Overridable(GameSetting.AV_PACK, R.string.settings_av_cable, CABLES, { it.avPack }, { stringResource(cableLabel(it)) }),
    ),
)

/** One game's own [GameOverrides] layer: the global value as the default, a tap to set a local one. */
@Composable
fun GameSettingsScreen(gameKey: String, title: String, onBack: () -> Unit) {
    val context = LocalContext.current
    // Created once and only read here, to get each setting's global value.
    val prefs = remember { AppPrefs(context) }
    // Keyed on gameKey, so a different game gets its own GameOverrides and a freshly loaded state
    // map.
    val overrides = remember(gameKey) { GameOverrides(context, gameKey) }
    // Held as state so rows react; writes go through `overrides`.
    val values = remember(gameKey) { mutableStateMapOf<GameSetting, String?>().apply { for (s in GameSetting.entries) put(s, overrides[s]) } }
    // The row whose dialog is open; null means no dialog is shown.
    var editing by remember { mutableStateOf<Overridable?>(null) }

    // The clear action is enabled only while at least one entry is non-null. It clears storage
    // first, then nulls every map entry so all rows fall back to their global values.
    SubScreen(
        stringResource(R.string.game_settings_title),
        onBack,
        title,
        actions = {
            TextButton(
                enabled = values.values.any { it != null },
                onClick = {
                    overrides.clear()
                    for (s in GameSetting.entries) values[s] = null
                },
            ) { Text(stringResource(R.string.game_settings_clear)) }
        },
    ) { paddingValues ->
        Column(Modifier.padding(paddingValues).fillMaxSize().verticalScroll(rememberScrollState())) {
            Hint(stringResource(R.string.game_settings_desc))
            for ((section, items) in SECTIONS) {
                Section(stringResource(section))
                for (item in items) {
                    // A null here means this game has no local value for the setting.
                    val own = values[item.setting]
                    ListItem(
                        headlineContent = { Text(stringResource(item.title)) },
                        supportingContent = {
                            if (own != null) {
                                // The primary colour marks a row that uses the game's own value.
                                Text(stringResource(R.string.game_settings_this_game, item.label(own)), color = MaterialTheme.colorScheme.primary)
                            } else {
                                // The global value is read again each time the row composes.
                                Text(stringResource(R.string.game_settings_global, item.label(item.global(prefs))))
                            }
                        },
                        modifier = Modifier.clickable { editing = item },
                    )
                }
            }
        }
    }

    // The dialog is composed after SubScreen, outside its scrolling content.
    editing?.let { item ->
        val inherit = stringResource(R.string.game_settings_use_global, item.label(item.global(prefs)))
        // The first option is null, labelled with the current global value, followed by each
        // allowed raw value. A null current value selects the inherit entry. A pick is stored
        // before the map updates and the dialog closes. Choosing null passes null to overrides,
        // the same value the map uses for inherit. Dismissing closes the dialog without writing
        // anything.
        ChoiceDialog(
            title = stringResource(item.title),
            options = listOf(null to inherit) + item.values.map { it to item.label(it) },
            current = values[item.setting],
            onSelect = { value ->
                overrides[item.setting] = value
                values[item.setting] = value
                editing = null
            },
            onDismiss = { editing = null },
        )
    }
}

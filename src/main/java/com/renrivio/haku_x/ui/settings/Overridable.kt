package com.renrivio.haku_x.ui.settings

import androidx.compose.runtime.Composable
import com.renrivio.haku_x.data.AppPrefs
import com.renrivio.haku_x.data.GameSetting

/**
 * A row of the game settings: the [setting] it overrides, its [title], the [values] it can take,
 * how to read the [global] value from prefs, and the [label] a value is shown with.
 */
class Overridable(
    val setting: GameSetting,
    val title: Int,
    val values: List<String>,
    val global: (AppPrefs) -> String,
    val label: @Composable (String) -> String,
)

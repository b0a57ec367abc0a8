package com.renrivio.haku_x.mc3

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.renrivio.haku_x.GpuDriverHelper
import com.renrivio.haku_x.R
import com.renrivio.haku_x.data.AppPrefs
import com.renrivio.haku_x.ui.settings.ASPECTS
import com.renrivio.haku_x.ui.settings.FORMATS
import com.renrivio.haku_x.ui.settings.SCALES
import com.renrivio.haku_x.ui.settings.UPSCALERS

@Composable
fun GraphicsPage(onGpuDriver: () -> Unit) {
    val context = LocalContext.current
    // Remembered so that recomposition reuses one AppPrefs instead of creating a new one on every
    // pass.
    val prefs = remember { AppPrefs(context) }
    // Each value is read from prefs only on first composition. After that, every handler writes
    // both the state and the preference, so the screen and the stored value stay equal without
    // reading prefs again.
    var scale by remember { mutableStateOf(prefs.renderScale) }
    var upscale by remember { mutableStateOf(prefs.upscaleFilter) }
    var fxaa by remember { mutableStateOf(prefs.fxaa) }
    var asyncShaders by remember { mutableStateOf(prefs.asyncShaders) }
    var prebuild by remember { mutableStateOf(prefs.prebuildShaders) }
    var aspect by remember { mutableStateOf(prefs.aspectRatio) }
    var showFps by remember { mutableStateOf(prefs.showFps) }
    var uncapped by remember { mutableStateOf(prefs.uncapped) }
    var refresh by remember { mutableStateOf(prefs.refreshRate) }
    var format by remember { mutableStateOf(prefs.screenFormat) }
    var hd480 by remember { mutableStateOf(prefs.video480p) }
    var hd720 by remember { mutableStateOf(prefs.video720p) }
    var hd1080 by remember { mutableStateOf(prefs.video1080i) }
    // Null means no dialog is open. Otherwise it holds one of the keys handled by the when block
    // below.
    var dialog by remember { mutableStateOf<String?>(null) }
    // Checked once per composition and shared by the driver text and the row's enabled flag, so
    // both always agree.
    val customDrivers = remember { GpuDriverHelper.supportsCustomDriverLoading() }
    val driver = driverText(customDrivers)

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Mc3SectionLabel(stringResource(R.string.mc3_cat_graphics))
        Mc3LateText(stringResource(R.string.mc3_applies_next), Mc3Type.small)
        Mc3ActionRow(
            label = stringResource(R.string.mc3_gpu),
            value = driver,
            onClick = onGpuDriver,
            // Disabled where custom driver loading isn't supported
            enabled = customDrivers,
        )
        Mc3ChoiceRow(
            label = stringResource(R.string.mc3_refresh),
            value = refreshText(refresh),
            onClick = { dialog = "refresh" },
        )
        // Same pattern as every switch below: update the local state for the UI, then save the
        // preference right away, with no separate save step.
        Mc3SwitchRow(
            title = stringResource(R.string.mc3_uncap),
            description = stringResource(R.string.mc3_uncap_desc),
            checked = uncapped,
            onCheckedChange = { uncapped = it; prefs.uncapped = it },
        )
        Mc3ChoiceRow(
            label = stringResource(R.string.mc3_screen_format),
            value = formatText(format),
            onClick = { dialog = "format" },
        )
        Mc3SwitchRow(
            title = stringResource(R.string.mc3_480p),
            description = stringResource(R.string.mc3_480p_desc),
            checked = hd480,
            onCheckedChange = { hd480 = it; prefs.video480p = it },
        )
        Mc3SwitchRow(
            title = stringResource(R.string.mc3_720p),
            description = stringResource(R.string.mc3_720p_desc),
            checked = hd720,
            onCheckedChange = { hd720 = it; prefs.video720p = it },
        )
        Mc3SwitchRow(
            title = stringResource(R.string.mc3_1080i),
            description = stringResource(R.string.mc3_1080i_desc),
            checked = hd1080,
            onCheckedChange = { hd1080 = it; prefs.video1080i = it },
        )
        Mc3ChoiceRow(
            label = stringResource(R.string.mc3_scale),
            value = scaleText(scale),
            onClick = { dialog = "scale" },
        )
        Mc3ChoiceRow(
            label = stringResource(R.string.mc3_upscale),
            value = upscaleText(upscale),
            onClick = { dialog = "upscale" },
        )
        Mc3SwitchRow(
            title = stringResource(R.string.mc3_fxaa),
            description = stringResource(R.string.mc3_fxaa_desc),
            checked = fxaa,
            onCheckedChange = { fxaa = it; prefs.fxaa = it },
        )
        Mc3SwitchRow(
            title = stringResource(R.string.mc3_async),
            description = stringResource(R.string.mc3_async_desc),
            checked = asyncShaders,
            onCheckedChange = { asyncShaders = it; prefs.asyncShaders = it },
        )
        Mc3SwitchRow(
            title = stringResource(R.string.mc3_prebuild),
            description = stringResource(R.string.mc3_prebuild_desc),
            checked = prebuild,
            onCheckedChange = { prebuild = it; prefs.prebuildShaders = it },
        )
        Mc3ChoiceRow(
            label = stringResource(R.string.mc3_aspect),
            value = aspectText(aspect),
            onClick = { dialog = "aspect" },
        )
        Mc3SwitchRow(
            title = stringResource(R.string.mc3_fps),
            description = stringResource(R.string.mc3_fps_desc),
            checked = showFps,
            onCheckedChange = { showFps = it; prefs.showFps = it },
        )
        Mc3LateText(stringResource(R.string.mc3_refresh_desc), Mc3Type.small)
    }

    // Only one choice dialog shows at a time. Selecting an option saves it and closes the dialog,
    // while dismissing closes it without saving. A key with no branch here shows nothing, so each
    // row's dialog string must match a branch exactly.
    when (dialog) {
        "refresh" -> Mc3ChoiceDialog(
            title = stringResource(R.string.mc3_refresh),
            options = REFRESH_RATES.map { it to refreshText(it) },
            selected = refresh,
            onSelect = { refresh = it; prefs.refreshRate = it; dialog = null },
            onDismiss = { dialog = null },
        )
        "aspect" -> Mc3ChoiceDialog(
            title = stringResource(R.string.mc3_aspect),
            options = ASPECTS.map { it to aspectText(it) },
            selected = aspect,
            onSelect = { aspect = it; prefs.aspectRatio = it; dialog = null },
            onDismiss = { dialog = null },
        )
        "scale" -> Mc3ChoiceDialog(
            title = stringResource(R.string.mc3_scale),
            options = SCALES.map { it to scaleText(it) },
            selected = scale,
            onSelect = { scale = it; prefs.renderScale = it; dialog = null },
            onDismiss = { dialog = null },
        )
        "upscale" -> Mc3ChoiceDialog(
            title = stringResource(R.string.mc3_upscale),
            options = UPSCALERS.map { it to upscaleText(it) },
            selected = upscale,
            onSelect = { upscale = it; prefs.upscaleFilter = it; dialog = null },
            onDismiss = { dialog = null },
        )
        "format" -> Mc3ChoiceDialog(
            title = stringResource(R.string.mc3_screen_format),
            options = FORMATS.map { it to formatText(it) },
            selected = format,
            onSelect = { format = it; prefs.screenFormat = it; dialog = null },
            onDismiss = { dialog = null },
        )
    }
}

/**
 * Must be assigned before the refresh dialog opens, because reading a lateinit var that was never
 * set throws UninitializedPropertyAccessException. Each entry is both the stored preference value
 * and the key matched against the current selection.
 */
lateinit var REFRESH_RATES: List<Int>

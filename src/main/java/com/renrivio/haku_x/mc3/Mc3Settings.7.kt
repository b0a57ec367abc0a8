package com.renrivio.haku_x.mc3

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Read-only switch: the surrounding option row handles the click.
@Composable
private fun RowScope.Mc3SwitchRowContent(
    title: String,
    summary: String?,
    checked: Boolean,
) {
    // Weight takes all width left after the spacer and switch, so long titles wrap instead of
    // pushing the switch off the row.
    Column(
        modifier = Modifier.weight(1f),
    ) {
        Mc3RowText(title, Mc3Type.body.copy(fontWeight = FontWeight.SemiBold))
        // With no summary, the second line is left out entirely rather than shown as blank space.
        if (summary != null) {
            Mc3LateText(summary, Mc3Type.small)
        }
    }
    Spacer(Modifier.width(12.dp))
    // A null handler leaves the switch with no click behaviour, so taps fall through to the row.
    Switch(
        checked = checked,
        onCheckedChange = null,
        colors = SwitchDefaults.colors(
            checkedThumbColor = Color(0xFF111112),
            checkedTrackColor = Mc3Colors.bone,
            checkedBorderColor = Mc3Colors.bone,
            uncheckedThumbColor = Mc3Colors.bone,
            uncheckedTrackColor = Color(0x33FFFFFF),
            uncheckedBorderColor = Mc3Colors.bone.copy(alpha = 0.6f),
        ),
    )
}

/**
 * These getters read State.value, so calling one during composition subscribes that composable to
 * recompose when the value changes.
 */
private fun readAdvancedDialog(dialog: MutableState<String?>): String? = dialog.value

private fun readAdvancedIntroVideo(introVideo: MutableState<Boolean>): Boolean = introVideo.value

private fun readAdvancedReduceFx(reduceFx: MutableState<Boolean>): Boolean = reduceFx.value

private fun readGraphicsAsyncShaders(asyncShaders: MutableState<Boolean>): Boolean = asyncShaders.value

private fun readGraphicsPrebuild(prebuild: MutableState<Boolean>): Boolean = prebuild.value

private fun readGraphicsAspect(aspect: MutableState<String>): String = aspect.value

private fun readGraphicsScale(scale: MutableState<Int>): Int = scale.value

private fun readGraphicsShowFps(showFps: MutableState<Boolean>): Boolean = showFps.value

private fun readGraphicsUncapped(uncapped: MutableState<Boolean>): Boolean = uncapped.value

private fun readGraphicsRefresh(refresh: MutableState<Int>): Int = refresh.value

private fun readGraphicsFormat(format: MutableState<String>): String = format.value

private fun readGraphicsP480(p480: MutableState<Boolean>): Boolean = p480.value

private fun readGraphicsP720(p720: MutableState<Boolean>): Boolean = p720.value

private fun readGraphicsP1080(p1080: MutableState<Boolean>): Boolean = p1080.value

private fun readGraphicsDialog(dialog: MutableState<String?>): String? = dialog.value

private fun readGraphicsUpscale(upscale: MutableState<String?>): String? = upscale.value

private fun readGraphicsFxaa(fxaa: MutableState<Boolean>): Boolean = fxaa.value

private fun readMc3NavItemFocused(focused: State<Boolean>): Boolean = focused.value

private fun readMc3NavItemPressed(pressed: State<Boolean>): Boolean = pressed.value

private fun readMc3OptionRowFocused(focused: State<Boolean>): Boolean = focused.value

private fun readMc3OptionRowPressed(pressed: State<Boolean>): Boolean = pressed.value

private fun readMc3SettingsState(state: State<Mc3State>): Mc3State = state.value

private fun readMc3SettingsCategory(category: MutableState<Int>): Int = category.value

/**
 * Starts on category 0, the first page shown when settings open.
 */
private fun newMc3CategoryState(): MutableState<Int> = mutableStateOf(0)

private fun writeMc3SettingsCategory(category: MutableState<Int>, value: Int) {
    category.value = value
}

/**
 * Sound effects follow the musicEnabled flag; there is no separate sound-effects flag read here.
 * This must run again whenever that flag changes, or vm.sfx stays stale.
 */
private fun syncMc3SfxEnabled(vm: Mc3ViewModel, state: State<Mc3State>) {
    vm.sfx.enabled = readMc3SettingsState(state).musicEnabled
}

/**
 * Each setter replaces the value, which recomposes every composable that read it. Assigning an
 * equal value triggers nothing.
 */
private fun writeAdvancedDialog(dialog: MutableState<String?>, value: String?) {
    dialog.value = value
}

private fun writeAdvancedIntroVideo(introVideo: MutableState<Boolean>, value: Boolean) {
    introVideo.value = value
}

private fun writeAdvancedReduceFx(reduceFx: MutableState<Boolean>, value: Boolean) {
    reduceFx.value = value
}

private fun writeGraphicsAsyncShaders(asyncShaders: MutableState<Boolean>, value: Boolean) {
    asyncShaders.value = value
}

private fun writeGraphicsPrebuild(prebuild: MutableState<Boolean>, value: Boolean) {
    prebuild.value = value
}

private fun writeGraphicsAspect(aspect: MutableState<String>, value: String) {
    aspect.value = value
}

private fun writeGraphicsShowFps(showFps: MutableState<Boolean>, value: Boolean) {
    showFps.value = value
}

private fun writeGraphicsUncapped(uncapped: MutableState<Boolean>, value: Boolean) {
    uncapped.value = value
}

private fun writeGraphicsRefresh(refresh: MutableState<Int>, value: Int) {
    refresh.value = value
}

private fun writeGraphicsScale(scale: MutableState<Int>, value: Int) {
    scale.value = value
}

private fun writeGraphicsFormat(format: MutableState<String>, value: String) {
    format.value = value
}

private fun writeGraphicsP480(p480: MutableState<Boolean>, value: Boolean) {
    p480.value = value
}

private fun writeGraphicsP720(p720: MutableState<Boolean>, value: Boolean) {
    p720.value = value
}

private fun writeGraphicsP1080(p1080: MutableState<Boolean>, value: Boolean) {
    p1080.value = value
}

private fun writeGraphicsDialog(dialog: MutableState<String?>, value: String?) {
    dialog.value = value
}

private fun writeGraphicsUpscale(upscale: MutableState<String?>, value: String?) {
    upscale.value = value
}

private fun writeGraphicsFxaa(fxaa: MutableState<Boolean>, value: Boolean) {
    fxaa.value = value
}

/**
 * Only 0, 1 and 2 are ever written to the category here, one fixed index per tab.
 */
private fun selectMc3Category0(category: MutableState<Int>) {
    writeMc3SettingsCategory(category, 0)
}

private fun selectMc3Category1(category: MutableState<Int>) {
    writeMc3SettingsCategory(category, 1)
}

private fun selectMc3Category2(category: MutableState<Int>) {
    writeMc3SettingsCategory(category, 2)
}

@Composable
private fun BoxScope.Mc3SettingsBackdropContent(
    category: MutableState<Int>,
    onBack: () -> Unit,
    onGpuDriver: () -> Unit,
    vm: Mc3ViewModel,
    onTouchControls: () -> Unit,
    onControllers: () -> Unit,
    state: State<Mc3State>,
) {
    // Order matters: system insets are removed first, then 16 dp is added inside the safe area, so
    // the constraints seen by the layout already exclude both.
    BoxWithConstraints(Modifier.fillMaxSize().safeDrawingPadding().padding(16.dp)) {
        Mc3SettingsLayout(category, onBack, onGpuDriver, vm, onTouchControls, onControllers, state)
    }
}

@Composable
private fun ColumnScope.Mc3SettingsPanelContent(
    category: MutableState<Int>,
    onGpuDriver: () -> Unit,
    vm: Mc3ViewModel,
    onTouchControls: () -> Unit,
    onControllers: () -> Unit,
    state: State<Mc3State>,
) {
    // Changing the category replays this transition. The new page fades in over 220 ms while
    // sliding in by a fourteenth of its width (700 px wide starts 50 px right), and the old page
    // fades out in 120 ms, so it is gone before the new one settles.
    AnimatedContent(
        targetState = readMc3SettingsCategory(category),
        transitionSpec = {
            (fadeIn(tween(220)) + slideInHorizontally(tween(220)) { it / 14 }) togetherWith fadeOut(
                tween(120),
            )
        },
        label = "mc3-settings-category",
    ) { target ->
        Mc3SettingsCategoryPage(target, onGpuDriver, vm, onTouchControls, onControllers, state)
    }
}

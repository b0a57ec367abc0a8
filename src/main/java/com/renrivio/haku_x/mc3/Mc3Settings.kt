/*
 * Builds the emulator front end's settings screen in Compose: a backdrop holding an upper-case
 * title, a left column of category tabs, and a panel that animates between the Controls, Graphics
 * and Advanced pages. The screen reads the view model's state as a lifecycle-aware State and keeps
 * the chosen category (0 controls, 1 graphics, 2 advanced) in a saveable MutableState. It hands
 * both down through the backdrop, body and panel composables to the page switcher. The Graphics
 * and Advanced pages copy AppPrefs values into remembered local state, and most switches and
 * pickers write the local copy and the preference together, so the row redraws at once while the
 * value is stored. All rows sit in one frame, Mc3OptionRow, and all pickers share one AlertDialog
 * over value/label pairs, opened by setting a string key in a nullable dialog state.
 */
package com.renrivio.haku_x.mc3

import android.content.Context
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CutCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.renrivio.haku_x.GpuDriverHelper
import com.renrivio.haku_x.R
import com.renrivio.haku_x.data.AppPrefs
import com.renrivio.haku_x.data.Lang
import com.renrivio.haku_x.ui.settings.ASPECTS
import com.renrivio.haku_x.ui.settings.FORMATS
import com.renrivio.haku_x.ui.settings.SCALES
import com.renrivio.haku_x.ui.settings.UPSCALERS
import kotlinx.coroutines.delay

/**
 * Only the bottom-end corner is cut, by 6 dp; CutCornerShape takes topStart, topEnd, bottomEnd,
 * bottomStart in that order, so the other three corners stay square.
 */
val RowShape = CutCornerShape(0.dp, 0.dp, 6.dp, 0.dp)

/**
 * Same single bottom-end cut as RowShape, but 8 dp deep.
 */
val NavShape = CutCornerShape(0.dp, 0.dp, 8.dp, 0.dp)

/**
 * Each entry is both the stored preference value and the key matched against the current
 * selection; 0 is automatic.
 */
val REFRESH_RATES = listOf(0, 30, 60, 90, 120)

/**
 * One item in the left navigation spine. It is lit while selected or focused,
 * and its focus and press state drive the tape selection.
 */
@Composable
fun Mc3NavItem(text: String, selected: Boolean, onClick: () -> Unit, accent: Boolean = false) {
    // One interaction source feeds both the clickable and the focus and press collectors, so the
    // flags below describe this item's own input and no other.
    val source = remember { MutableInteractionSource() }
    val focused by source.collectIsFocusedAsState()
    val pressed by source.collectIsPressedAsState()
    // Pressing alone does not light a nav item; only selection or focus does, which differs from
    // Mc3OptionRow.
    val lit = selected || focused
    Mc3TapeSelect(focused, pressed)
    // indication = null removes the default ripple, so the selection bar is the only visual
    // feedback, and Role.Tab lets accessibility services announce the items as tabs.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 44.dp)
            .mc3SelectionBar(lit, LocalMc3Tape.current)
            .clickable(
                interactionSource = source,
                indication = null,
                role = Role.Tab,
                onClick = onClick
            )
            .padding(horizontal = 10.dp, vertical = 8.dp),
        contentAlignment = Alignment.CenterStart
    ) {
        // Colour is picked in order: a lit item uses the bar text colour; an unlit accent item
        // (the Back entry) uses boneDim at 16 sp; any other unlit item uses bone at 17 sp.
        Mc3TapeText(
            text = text.uppercase(),
            style = Mc3Type.button.copy(
                color = if (lit) mc3BarTextColor else if (accent) Mc3Colors.boneDim else Mc3Colors.bone,
                fontSize = if (accent) 16.sp else 17.sp,
                letterSpacing = 1.2.sp,
                // A lit bar drops the button's shadow.
                shadow = if (lit) null else Mc3Type.button.shadow
            ),
            lit
        )
    }
}

/**
 * Entry composable of the settings screen; it wires the view model's state, the saved category and
 * the sound effects into the backdrop and leaves the layout to the helpers below.
 */
@Composable
fun Mc3SettingsScreen(
    vm: Mc3ViewModel,
    onBack: () -> Unit,
    onTouchControls: () -> Unit,
    onControllers: () -> Unit,
    onGpuDriver: () -> Unit
) {
    // The State holder itself is kept, not just its value, so the panel can read it lower down and
    // only the readers recompose when the state changes.
    val settingsState = vm.state.collectAsStateWithLifecycle()
    val state by settingsState
    // rememberSaveable stores the Int inside the MutableState, so the open category survives
    // rotation and the activity recreation that follows a language change, and the user returns to
    // the same page.
    val category = rememberSaveable { newMc3CategoryState() }
    // Leaving this screen clears the view model's current notice (Mc3SettingsDisposeResult).
    DisposableEffect(Unit) {
        // Keyed on Unit, so the effect is set up once when the screen enters composition and its
        // dispose result runs only when the screen leaves.
        Mc3SettingsDisposeResult(vm)
    }
    // This runs after every successful recomposition, so the sound effects always follow the
    // music flag the screen last drew.
    SideEffect { syncMc3SfxEnabled(vm, settingsState) }
    // On the first visit with the music on, the scream plays once after a short delay.
    val context = LocalContext.current
    // Keyed on the music flag: turning music off within the 3500 ms wait cancels the coroutine
    // before the heard flag is written, so the scream is still pending on a later visit with music
    // on.
    LaunchedEffect(state.musicEnabled) {
        if (!state.musicEnabled) return@LaunchedEffect
        // A fresh AppPrefs is built for each run of the effect, so the heard flag is read from
        // storage at that moment.
        val prefs = AppPrefs(context)
        if (prefs.mc3SettingsScreamHeard) return@LaunchedEffect
        delay(3500)
        // The flag is written before the sound starts, so any restart of this effect after this
        // point returns early instead of playing it again.
        prefs.mc3SettingsScreamHeard = true
        vm.sfx.firstScream()
    }
    // The backdrop gets the view model's sfx object together with the screen content.
    Mc3Backdrop(streaks = 18, sfx = vm.sfx) {
        Mc3SettingsBackdropContent(category, onBack, onGpuDriver, vm, onTouchControls, onControllers, settingsState)
    }
}

@Composable
fun Mc3SwitchRow(title: String, summary: String?, checked: Boolean, onChange: (Boolean) -> Unit) {
    // The tape is read here, during composition, because a CompositionLocal cannot be read from
    // inside the click lambda.
    val tape = LocalMc3Tape.current
    // checked is part of the remember key, so the lambda is rebuilt after each toggle; with
    // checked = false a click ticks the tape and calls onChange(true), and the next click, against
    // the rebuilt lambda, calls onChange(false).
    val click = remember(tape, onChange, checked) { { tape.tick(); onChange(!checked) } }
    // Role.Switch makes accessibility services announce the whole row as a switch, since the
    // Switch inside it takes no clicks.
    Mc3OptionRow(onClick = click, role = Role.Switch) {
        Mc3SwitchRowContent(title, summary, checked)
    }
}

@Composable
fun AdvancedPage(vm: Mc3ViewModel, state: Mc3State) {
    val context = LocalContext.current
    // Remembered without keys, so the AppPrefs and the two asset checks below are taken from the
    // first composition and kept while the page stays composed.
    val prefs = remember { AppPrefs(context) }
    val musicPresent = remember { Mc3Assets.has(context, "mc3_music") }
    val introPresent = remember { Mc3VideoAssets.hasIntro(context) }
    // The dialog state is kept as a holder as well as delegated, because onLanguageSelected needs
    // the holder itself to close the dialog.
    val dialogState = remember { mutableStateOf<String?>(null) }
    var dialog by dialogState
    // Any stage other than HOME counts as busy and disables the folder button below.
    val busy = state.stage != Mc3Stage.HOME

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Mc3SectionLabel(stringResource(R.string.mc3_cat_advanced))

        // In automatic mode the value shows the auto label followed by the language that is
        // actually in effect, for example the auto label, " · ", then the resolved language's
        // name; otherwise it shows only the resolved name.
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
                text = stringResource(R.string.mc3_change_folder),
                onClick = { requestPickFromAdvanced(vm) },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy,
            )
            // A non-null notice from the view model is shown under the folder button in bloodSoft;
            // null shows nothing.
            state.notice?.let { Text(it, style = Mc3Type.body.copy(color = Mc3Colors.bloodSoft)) }
        }
        // The music switch goes through the view model instead of AppPrefs; the screen's
        // SideEffect then passes the new flag on to the sound effects.
        Mc3SwitchRow(
            stringResource(R.string.mc3_music),
            stringResource(if (musicPresent) R.string.mc3_music_present else R.string.mc3_music_missing),
            state.musicEnabled,
            vm::setMusicEnabled,
        )
        // Mirrors prefs.introVideo locally so the switch updates immediately.
        var introOn by remember { mutableStateOf(prefs.introVideo) }
        // Both the local copy and the stored preference are written, so the switch redraws without
        // waiting for AppPrefs to be read again.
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
        // Read during composition so the reduce-effects callback below can push the new value to
        // the tape.
        val tape = LocalMc3Tape.current
        // Three writes per toggle: the local copy for the switch, the stored preference, and the
        // tape's reduced flag so the running effects change at once.
        Mc3SwitchRow(
            title = stringResource(R.string.mc3_reduce_fx),
            summary = stringResource(R.string.mc3_reduce_fx_desc),
            checked = reduceOn,
            onChange = { on ->
                reduceOn = on
                prefs.mc3ReduceEffects = on
                tape.reduced = on
            },
        )
    }

    // The language picker is the only dialog on this page; a null key keeps it closed.
    if (dialog == "language") {
        // "auto" is listed first, ahead of every code in Lang.CODES, and current is the raw saved
        // choice, so the auto radio is the one marked while automatic mode is on.
        Mc3ChoiceDialog(
            title = stringResource(R.string.mc3_language),
            options = listOf("auto" to stringResource(R.string.mc3_language_auto)) +
                Lang.CODES.map { it to Lang.nameOf(it) },
            current = Lang.choice(context),
            onPick = { onLanguageSelected(context, dialogState, it) },
            onDismiss = { dialog = null },
        )
    }
}

@Composable
fun GraphicsPage(onGpuDriver: () -> Unit) {
    val context = LocalContext.current
    // Each graphics preference is read once into local state; because the page leaves composition
    // when another category is shown, switching away and back reads them afresh.
    val prefs = remember { AppPrefs(context) }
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
    // Key of the open picker, or null for none; only one picker can be open at a time.
    var dialog by remember { mutableStateOf<String?>(null) }
    // Queried once per page composition; the same flag selects the driver text and disables the
    // GPU row.
    val customDrivers = remember { GpuDriverHelper.supportsCustomDriverLoading() }
    val driver = driverText(customDrivers)

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Mc3SectionLabel(stringResource(R.string.mc3_cat_graphics))
        Mc3LateText(stringResource(R.string.mc3_applies_next), Mc3Type.small)
        // A disabled row is drawn at 45 % opacity and ignores clicks (see Mc3OptionRow).
        Mc3ActionRow(
            title = stringResource(R.string.mc3_gpu),
            summary = driver,
            onClick = onGpuDriver,
            // Disabled where custom driver loading isn't supported
            enabled = customDrivers,
        )
        // A stored rate of 0 shows the automatic label (see refreshText).
        Mc3ChoiceRow(
            title = stringResource(R.string.mc3_refresh),
            value = refreshText(refresh),
            onClick = { dialog = "refresh" },
        )
        Mc3SwitchRow(
            title = stringResource(R.string.mc3_uncap),
            summary = stringResource(R.string.mc3_uncap_desc),
            checked = uncapped,
            onChange = { uncapped = it; prefs.uncapped = it },
        )
        Mc3ChoiceRow(
            title = stringResource(R.string.mc3_screen_format),
            value = formatText(format),
            onClick = { dialog = "format" },
        )
        Mc3SwitchRow(
            title = stringResource(R.string.mc3_480p),
            summary = stringResource(R.string.mc3_480p_desc),
            checked = hd480,
            onChange = { hd480 = it; prefs.video480p = it },
        )
        Mc3SwitchRow(
            title = stringResource(R.string.mc3_720p),
            summary = stringResource(R.string.mc3_720p_desc),
            checked = hd720,
            onChange = { hd720 = it; prefs.video720p = it },
        )
        Mc3SwitchRow(
            title = stringResource(R.string.mc3_1080i),
            summary = stringResource(R.string.mc3_1080i_desc),
            checked = hd1080,
            onChange = { hd1080 = it; prefs.video1080i = it },
        )
        Mc3ChoiceRow(
            title = stringResource(R.string.mc3_scale),
            value = scaleText(scale),
            onClick = { dialog = "scale" },
        )
        Mc3ChoiceRow(
            title = stringResource(R.string.mc3_upscale),
            value = upscaleText(upscale),
            onClick = { dialog = "upscale" },
        )
        Mc3SwitchRow(
            title = stringResource(R.string.mc3_fxaa),
            summary = stringResource(R.string.mc3_fxaa_desc),
            checked = fxaa,
            onChange = { fxaa = it; prefs.fxaa = it },
        )
        Mc3SwitchRow(
            title = stringResource(R.string.mc3_async),
            summary = stringResource(R.string.mc3_async_desc),
            checked = asyncShaders,
            onChange = { asyncShaders = it; prefs.asyncShaders = it },
        )
        // Changing the prebuild switch also clears mc3PrebuildDone, so the prebuild is done again
        // under the new setting.
        Mc3SwitchRow(
            title = stringResource(R.string.mc3_prebuild),
            summary = stringResource(R.string.mc3_prebuild_desc),
            checked = prebuild,
            onChange = { prebuild = it; prefs.prebuildShaders = it; prefs.mc3PrebuildDone = false },
        )
        Mc3ChoiceRow(
            title = stringResource(R.string.mc3_aspect),
            value = aspectText(aspect),
            onClick = { dialog = "aspect" },
        )
        Mc3SwitchRow(
            title = stringResource(R.string.mc3_fps),
            summary = stringResource(R.string.mc3_fps_desc),
            checked = showFps,
            onChange = { showFps = it; prefs.showFps = it },
        )
        Mc3LateText(stringResource(R.string.mc3_refresh_desc), Mc3Type.small)
    }

    // Each picker's onPick writes the local copy, then the preference, then clears the key, which
    // closes the dialog; dismissing only clears the key.
    when (dialog) {
        "refresh" -> Mc3ChoiceDialog(
            title = stringResource(R.string.mc3_refresh),
            options = REFRESH_RATES.map { it to refreshText(it) },
            current = refresh,
            onPick = { refresh = it; prefs.refreshRate = it; dialog = null },
            onDismiss = { dialog = null },
        )
        "aspect" -> Mc3ChoiceDialog(
            title = stringResource(R.string.mc3_aspect),
            options = ASPECTS.map { it to aspectText(it) },
            current = aspect,
            onPick = { aspect = it; prefs.aspectRatio = it; dialog = null },
            onDismiss = { dialog = null },
        )
        "scale" -> Mc3ChoiceDialog(
            title = stringResource(R.string.mc3_scale),
            options = SCALES.map { it to scaleText(it) },
            current = scale,
            onPick = { scale = it; prefs.renderScale = it; dialog = null },
            onDismiss = { dialog = null },
        )
        "upscale" -> Mc3ChoiceDialog(
            title = stringResource(R.string.mc3_upscale),
            options = UPSCALERS.map { it to upscaleText(it) },
            current = upscale,
            onPick = { upscale = it; prefs.upscaleFilter = it; dialog = null },
            onDismiss = { dialog = null },
        )
        "format" -> Mc3ChoiceDialog(
            title = stringResource(R.string.mc3_screen_format),
            options = FORMATS.map { it to formatText(it) },
            current = format,
            onPick = { format = it; prefs.screenFormat = it; dialog = null },
            onDismiss = { dialog = null },
        )
    }
}


/**
 * Builds the GPU driver summary once per call site: remember has no key, so a later change of
 * customDrivers or of the active driver is not shown while this stays composed.
 */
@Composable
fun driverText(customDrivers: Boolean): String {
    val context = LocalContext.current
    return remember {
        // The helper is initialised before activeDriver and isMali are read.
        GpuDriverHelper.init(context)
        buildString {
            // Without custom driver support only the unsupported message is shown, and the Mali
            // line is skipped too.
            if (!customDrivers) append(context.getString(R.string.mc3_gpu_unsupported))
            else {
                val d = GpuDriverHelper.activeDriver
                // No active custom driver means the system driver message.
                if (d == null) append(context.getString(R.string.mc3_gpu_system))
                else {
                    // A driver without a name falls back to the generic custom label, and a known
                    // version is added in brackets, giving "name (version)".
                    append(d.name ?: context.getString(R.string.mc3_gpu_custom))
                    d.driverVersion?.let { append(" ($it)") }
                }
                // On Mali hardware a second line with a short note is appended after a newline.
                if (GpuDriverHelper.isMali()) {
                    append("\n"); append(context.getString(R.string.mc3_gpu_mali_short))
                }
            }
        }
    }
}

// ---- Controls ----------------------------------------------------------------
@Composable
fun ControlsPage(onTouch: () -> Unit, onControllers: () -> Unit) {
    // The Controls page holds only two action rows that forward to the screens passed in.
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Mc3SectionLabel(stringResource(R.string.mc3_cat_controls))
        Mc3ActionRow(
            stringResource(R.string.mc3_touch_title),
            stringResource(R.string.mc3_touch_desc),
            onClick = onTouch
        )
        Mc3ActionRow(
            stringResource(R.string.mc3_pads_title),
            stringResource(R.string.mc3_pads_desc),
            onClick = onControllers
        )
    }
}

/** Content of an action row: stacked title and optional summary, then a chevron. */
@Composable
private fun RowScope.Mc3ActionRowContent(title: String, summary: String?) {
    // weight(1f) gives the text column all width left after the chevron, so long titles wrap
    // instead of pushing the chevron off the row.
    Column(Modifier.weight(1f)) {
        Mc3RowText(title, Mc3Type.body.copy(fontWeight = FontWeight.SemiBold))
        if (summary != null) Mc3LateText(summary, Mc3Type.small)
    }
    Spacer(Modifier.width(12.dp))
    Text("›", style = Mc3Type.heading.copy(fontSize = 22.sp))
}

// Scrollable list of options, one radio-button row each; tapping a row picks its value.
@Composable
fun <T : Any> Mc3ChoiceDialogContent(
    options: List<Pair<T, String>>,
    onPick: (T) -> Unit,
    current: T?,
) {
    // verticalScroll lets long option lists, such as the language list, scroll inside the dialog.
    Column(
        Modifier.verticalScroll(rememberScrollState()),
    ) {
        // The whole row takes the click; the RadioButton below has onClick = null, so it only
        // shows the selection and does not take clicks of its own.
        options.forEach { (v, label) ->
            Row(
                Modifier
                    .fillMaxWidth()
                    .clickable { onPick(v) }
                    .padding(vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                RadioButton(
                    selected = v == current,
                    onClick = null,
                    colors =
                        RadioButtonDefaults.colors(
                            selectedColor = Mc3Colors.blood,
                            unselectedColor = Mc3Colors.boneDim,
                        ),
                )
                Spacer(Modifier.width(10.dp))
                Text(label, style = Mc3Type.body)
            }
        }
    }
}

@Composable
private fun RowScope.Mc3ChoiceRowContent(title: String, valueText: String) {
    // Same weighted text column as the action row, with the current value in bone under the title.
    Column(Modifier.weight(1f)) {
        Mc3RowText(title, style = Mc3Type.body.copy(fontWeight = FontWeight.SemiBold))
        // Current value shown under the title.
        Text(valueText, style = Mc3Type.small.copy(color = Mc3Colors.bone))
    }
    Spacer(Modifier.width(12.dp))
    Text("›", style = Mc3Type.heading.copy(fontSize = 22.sp))
}

/** Settings screen body: an upper-case title above a row holding the category
 *  navigation panel and the panel with the selected category's content. */
@Composable
private fun BoxWithConstraintsScope.Mc3SettingsBody(
    category: MutableState<Int>,
    onBack: () -> Unit,
    onGpuDriver: () -> Unit,
    vm: Mc3ViewModel,
    onTouchControls: () -> Unit,
    onControllers: () -> Unit,
    state: State<Mc3State>,
) {
    // Width share of the screen, narrowing the layout on wide screens.
    val fraction = if (maxWidth >= 900.dp) {
        // Column width as a share of the usable width: 900 dp or more gives 0.62, 720–899 dp gives
        // 0.74, less gives 0.94; for example 800 dp × 0.74 is 592 dp.
        0.62f
    } else if (maxWidth >= 720.dp) {
        0.74f
    } else {
        0.94f
    }
    // The nav column is 210 dp wide from 720 dp up, 150 dp below.
    val navWidth = if (maxWidth >= 720.dp) 210.dp else 150.dp
    // A height under 380 dp, for example a phone in landscape, shrinks the title from 44 sp to 30
    // sp and the gap under it from 12 dp to 6 dp.
    val compact = maxHeight < 380.dp
    val titleSize = if (compact) 30.sp else 44.sp

    // The column is pinned to the start edge and keeps the full height, so on wide screens the
    // remaining width on the end side shows only the backdrop.
    Column(
        Modifier
            .align(Alignment.CenterStart)
            .fillMaxHeight()
            .fillMaxWidth(fraction)
    ) {
        Text(
            stringResource(R.string.mc3_settings_title).uppercase(),
            style = Mc3Type.heading.copy(fontSize = titleSize),
        )
        Spacer(Modifier.height(if (compact) 6.dp else 12.dp))
        // weight(1f) gives the two panels all height left under the title.
        Row(Modifier.weight(1f).fillMaxWidth()) {
            Mc3Panel(Modifier.width(navWidth).fillMaxHeight()) {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The indices 0, 1 and 2 set here are the same values Mc3SettingsPageContent
                    // switches on.
                    Mc3NavItem(stringResource(R.string.mc3_cat_controls), category.value == 0, { category.value = 0 })
                    Mc3NavItem(stringResource(R.string.mc3_cat_graphics), category.value == 1, { category.value = 1 })
                    Mc3NavItem(stringResource(R.string.mc3_cat_advanced), category.value == 2, { category.value = 2 })
                    Spacer(Modifier.height(10.dp))
                    // Back passes selected = false, so it lights only while focused.
                    Mc3NavItem(stringResource(R.string.mc3_back), false, onBack, accent = true)
                }
            }
            Spacer(Modifier.width(12.dp))
            // The content panel takes all width left after the nav column and the 12 dp gap.
            Mc3Panel(Modifier.weight(1f).fillMaxHeight()) {
                Mc3SettingsPanelContent(category, onGpuDriver, vm, onTouchControls, onControllers, state)
            }
        }
    }
}

// Read-only switch: the surrounding option row handles the click.
@Composable
private fun RowScope.Mc3SwitchRowContent(
    title: String,
    summary: String?,
    checked: Boolean,
) {
    Column(
        modifier = Modifier.weight(1f),
    ) {
        Mc3RowText(title, Mc3Type.body.copy(fontWeight = FontWeight.SemiBold))
        if (summary != null) {
            Mc3LateText(summary, Mc3Type.small)
        }
    }
    Spacer(Modifier.width(12.dp))
    // onCheckedChange = null leaves the Switch for display only; the enclosing Mc3OptionRow takes
    // the click and flips the value.
    Switch(
        checked = checked,
        onCheckedChange = null,
        colors = SwitchDefaults.colors(
            checkedThumbColor = Mc3Colors.ink,
            checkedTrackColor = Mc3Colors.bone,
            checkedBorderColor = Mc3Colors.bone,
            uncheckedThumbColor = Mc3Colors.bone,
            uncheckedTrackColor = Color(0x33FFFFFF),
            uncheckedBorderColor = Mc3Colors.bone.copy(alpha = 0.6f),
        ),
    )
}

/**
 * The readers below return a holder's current value; reading .value during composition subscribes
 * the caller to later changes, while reading it from a callback does not.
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

/**
 * Used by the panel and the sfx sync so the view-model state is read where it is needed, not at
 * the top of the screen.
 */
private fun readMc3SettingsState(state: State<Mc3State>): Mc3State = state.value

private fun readMc3SettingsCategory(category: MutableState<Int>): Int = category.value

/**
 * A plain Int state starting at 0, which the page switcher maps to Controls; rememberSaveable in
 * the screen stores it.
 */
private fun newMc3CategoryState(): MutableState<Int> = mutableStateOf(0)

/**
 * The writers below set a holder's value, which recomposes every composable that read it.
 */
private fun writeMc3SettingsCategory(category: MutableState<Int>, value: Int) {
    category.value = value
}

/**
 * Called from SideEffect, so it reads the state when the effect runs and passes the current music
 * flag to the sound effects.
 */
private fun syncMc3SfxEnabled(vm: Mc3ViewModel, state: State<Mc3State>) {
    vm.sfx.setEnabled(readMc3SettingsState(state).musicEnabled)
}

private fun setAdvancedDialog(dialog: MutableState<String?>, value: String?) {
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

private fun setGraphicsDialog(dialog: MutableState<String?>, value: String?) {
    dialog.value = value
}

private fun writeGraphicsUpscale(upscale: MutableState<String?>, value: String?) {
    upscale.value = value
}

private fun writeGraphicsFxaa(fxaa: MutableState<Boolean>, value: Boolean) {
    fxaa.value = value
}

/**
 * Category selectors with the same 0, 1, 2 mapping as the nav items.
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
    // BoxWithConstraints measures after the safe-drawing insets and the 16 dp padding, so the
    // width and height breakpoints in Mc3SettingsBody apply to the usable area, not the whole
    // display.
    BoxWithConstraints(Modifier.fillMaxSize().safeDrawingPadding().padding(16.dp)) {
        Mc3SettingsBody(category, onBack, onGpuDriver, vm, onTouchControls, onControllers, state)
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
    // Content changes whenever the category value changes; the new page fades in over 220 ms while
    // sliding in from one fourteenth of its width to the right (a 700 px page starts 50 px over),
    // and the old page fades out in 120 ms.
    AnimatedContent(
        targetState = readMc3SettingsCategory(category),
        transitionSpec = {
            (fadeIn(tween(220)) + slideInHorizontally(tween(220)) { it / 14 }) togetherWith fadeOut(
                tween(120),
            )
        },
        label = "mc3-settings-category",
    ) { target ->
        Mc3SettingsPageContent(target, readMc3SettingsState(state), vm, onGpuDriver, onTouchControls, onControllers)
    }
}

// Settings page switcher: 1 = graphics, 2 = advanced, anything else = controls.
@Composable
private fun Mc3SettingsPageContent(
    page: Int,
    state: Mc3State,
    vm: Mc3ViewModel,
    onGpuDriver: () -> Unit,
    onTouch: () -> Unit,
    onControllers: () -> Unit,
) {
    // Any value other than 1 or 2, including 0, shows the Controls page.
    when (page) {
        1 -> GraphicsPage(onGpuDriver)
        2 -> AdvancedPage(vm, state)
        else -> ControlsPage(onTouch, onControllers)
    }
}


/**
 * Local copy first for the immediate redraw, then the stored preference.
 */
private fun setUncappedToggle(prefs: AppPrefs, uncapped: MutableState<Boolean>, v: Boolean) {
    uncapped.value = v
    prefs.uncapped = v
}
/**
 * The dialog keys set here must match the strings GraphicsPage's when block checks, or no picker
 * opens.
 */
private fun openRefreshDialog(dialog: androidx.compose.runtime.MutableState<String?>)= setGraphicsDialog(dialog, "refresh")
private fun openFormatDialog(dialog: androidx.compose.runtime.MutableState<String?>) = setGraphicsDialog(dialog, "format")

// ---- GRAPHICS pickers --------------------------------------------------------------------
// 480p/720p/1080i are independent toggles.

private fun set480pToggle(prefs: AppPrefs, p480: MutableState<Boolean>, v: Boolean) {
    // Each resolution toggle writes only its own preference; none of the three changes the others.
    p480.value = v; prefs.video480p = v
}
private fun set720pToggle(prefs: AppPrefs, p720: MutableState<Boolean>, v: Boolean) {
    p720.value = v; prefs.video720p = v
}
private fun set1080iToggle(prefs: AppPrefs, p1080: MutableState<Boolean>, v: Boolean) {
    p1080.value = v; prefs.video1080i = v
}
private fun openScaleDialog(dialog: androidx.compose.runtime.MutableState<String?>) = setGraphicsDialog(dialog, "scale")
private fun openUpscaleDialog(dialog: androidx.compose.runtime.MutableState<String?>) = setGraphicsDialog(dialog, "upscale")
private fun setFxaaToggle(prefs: AppPrefs, fxaa: MutableState<Boolean>, v: Boolean) {
    fxaa.value = v; prefs.fxaa = v
}
private fun setAsyncShadersToggle(prefs: AppPrefs, asyncShaders: MutableState<Boolean>, v: Boolean) {
    asyncShaders.value = v; prefs.asyncShaders = v
}
private fun setPrebuildToggle(prefs: AppPrefs, prebuild: MutableState<Boolean>, v: Boolean) {
    prebuild.value = v; prefs.prebuildShaders = v
    prefs.mc3PrebuildDone = false  // rebuild the shader cache under the new setting
}
private fun openAspectDialog(dialog: androidx.compose.runtime.MutableState<String?>) = setGraphicsDialog(dialog, "aspect")
private fun setShowFpsToggle(prefs: AppPrefs, showFps: MutableState<Boolean>, v: Boolean) {
    showFps.value = v; prefs.showFps = v
}

/**
 * Any value of 0 or below shows the automatic label; for example 60 is passed as the format
 * argument of mc3_refresh_hz.
 */
@Composable fun refreshText(value: Int): String =
    if (value <= 0) stringResource(R.string.mc3_refresh_auto) else stringResource(R.string.mc3_refresh_hz, value)
/**
 * The picker handlers write local state, then the preference, then close the dialog by clearing
 * its key.
 */
private fun onRefreshRateSelected(prefs: AppPrefs, refresh: MutableState<Int>, dialog: androidx.compose.runtime.MutableState<String?>, hz: Int) {
    refresh.value = hz; prefs.refreshRate = hz; setGraphicsDialog(dialog, null)
}
private fun dismissGraphicsDialog(dialog: androidx.compose.runtime.MutableState<String?>)= setGraphicsDialog(dialog, null)
private fun onScreenFormatSelected(prefs: AppPrefs, format: MutableState<String>, dialog: androidx.compose.runtime.MutableState<String?>, v: String) {
    format.value = v; prefs.screenFormat = v; setGraphicsDialog(dialog, null)
}
private fun onRenderScaleSelected(prefs: AppPrefs, scale: MutableState<Int>, dialog: androidx.compose.runtime.MutableState<String?>, n: Int) {
    scale.value = n; prefs.renderScale = n; setGraphicsDialog(dialog, null)
}
private fun onUpscaleFilterSelected(prefs: AppPrefs, upscale: MutableState<String>, dialog: androidx.compose.runtime.MutableState<String?>, v: String) {
    upscale.value = v; prefs.upscaleFilter = v; setGraphicsDialog(dialog, null)
}
private fun onAspectRatioSelected(prefs: AppPrefs, aspect: MutableState<String>, dialog: androidx.compose.runtime.MutableState<String?>, v: String) {
    aspect.value = v; prefs.aspectRatio = v; setGraphicsDialog(dialog, null)
}

// ---- ADVANCED page ------------------------------------------------------------------------

private fun openLanguageDialog(dialog: androidx.compose.runtime.MutableState<String?>) = setAdvancedDialog(dialog, "language")

/**
 * Delegates the folder pick to the view model with false as the argument.
 */
private fun requestPickFromAdvanced(vm: Mc3ViewModel) = vm.requestPick(false)
private fun setIntroVideoToggle(prefs: AppPrefs, introVideo: MutableState<Boolean>, v: Boolean) {
    introVideo.value = v; prefs.introVideo = v
}
/**
 * The tape is nullable here, so the local state and the preference are still written when there is
 * no tape.
 */
private fun setReduceEffectsToggle(prefs: AppPrefs, tape: Mc3Tape?, state: MutableState<Boolean>, v: Boolean) {
    state.value = v
    prefs.mc3ReduceEffects = v
    // Push the change to the running tape, if there is one.
    tape?.reduced = v
}

/**
 * The dialog is closed first; picking the choice already saved changes nothing further.
 */
private fun onLanguageSelected(context: Context, dialog: MutableState<String?>, code: String) {
    setAdvancedDialog(dialog, null)
    if (code != Lang.choice(context)) {
        // The choice is stored before the activity restarts, so the recreated activity starts with
        // the new language.
        Lang.save(context, code)
        // Recreate the hosting activity so the new language is applied.
        var c: Context? = context
        // The Compose context can be a wrapper, such as a theme wrapper, around the activity; the
        // loop follows baseContext until it finds an Activity, and if none turns up the choice
        // stays saved with no restart.
        while (c is android.content.ContextWrapper) {
            if (c is android.app.Activity) { c.recreate(); break }
            c = c.baseContext
        }
    }
}

private fun dismissAdvancedDialog(dialog: androidx.compose.runtime.MutableState<String?>)= setAdvancedDialog(dialog, null)

/**
 * 1 shows the native label; any other value is shown as a multiplier, for example 2 becomes "2x".
 */
@Composable
fun scaleText(value: Int): String = if (value == 1) stringResource(R.string.mc3_scale_native) else "${value}x"
/**
 * Only "sgsr" gets its own label; every other value, unknown ones included, shows the bilinear
 * label.
 */
@Composable
fun upscaleText(value: String): String =
    stringResource(if (value == "sgsr") R.string.mc3_upscale_sgsr else R.string.mc3_upscale_bilinear)
/**
 * Values outside the three listed ones, for example "auto" or an unknown string, show the
 * automatic label.
 */
@Composable
fun aspectText(value: String): String = stringResource(when (value) {
    "stretch" -> R.string.mc3_aspect_stretch
    "4:3"     -> R.string.mc3_aspect_4_3
    "16:9"    -> R.string.mc3_aspect_16_9
    else      -> R.string.mc3_aspect_auto
})
/**
 * Values other than "widescreen" and "letterbox" show the normal label.
 */
@Composable
fun formatText(value: String): String = stringResource(when (value) {
    "widescreen" -> R.string.mc3_format_widescreen
    "letterbox"  -> R.string.mc3_format_letterbox
    else         -> R.string.mc3_format_normal
})

/**
 * Upper-case, bold, 13 sp bone text with 2 sp letter spacing heads each page section.
 */
@Composable
fun Mc3SectionLabel(text: String) {
    Text(
        text.uppercase(),
        style = Mc3Type.small.copy(color = Mc3Colors.bone, fontSize = 13.sp, fontWeight = FontWeight.Bold, letterSpacing = 2.sp)
    )
}

// ---------- the rows the settings screen builds from -------------------------------

/**
 * The frame every setting row sits in; it is lit while it is enabled and
 * focused or pressed.
 */

@Composable
fun Mc3OptionRow(
    onClick: () -> Unit,
    enabled: Boolean = true,
    role: Role = Role.Button,
    content: @Composable RowScope.() -> Unit,
) {
    // As in Mc3NavItem, one interaction source is shared by the clickable and the focus and press
    // collectors.
    val source = remember { MutableInteractionSource() }
    val focused by source.collectIsFocusedAsState()
    val pressed by source.collectIsPressedAsState()
    Mc3TapeSelect(focused, pressed)
    // Unlike a nav item, an option row lights on press as well as focus, and never while disabled.
    val lit = enabled && (focused || pressed)
    val tape = LocalMc3Tape.current
    // The lit flag is offered to the row content through LocalMc3RowActive, so the content can
    // follow the row's highlight.
    CompositionLocalProvider(LocalMc3RowActive provides lit) {
        // Modifier order matters here: alpha comes first so a disabled row dims its bar and
        // divider too, and padding comes after clickable so the padded area also takes touches.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .alpha(if (enabled) 1f else 0.45f)
                .mc3SelectionBar(lit, tape)
                .mc3Divider()
                .clickable(
                    interactionSource = source,
                    indication = null,
                    enabled = enabled,
                    role = role,
                    onClick = onClick,
                )
                .padding(horizontal = 14.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            content = content,
        )
    }
}

/** A row with a setting's title and its current value. */
@Composable
private fun Mc3ChoiceRow(title: String, value: String, onClick: () -> Unit) {
    // Choice rows keep the default Button role and enabled state.
    Mc3OptionRow(onClick = onClick) {
        Mc3ChoiceRowContent(title, value)
    }
}

/** A plain action row with a title and an optional summary. */
@Composable
fun Mc3ActionRow(title: String, summary: String?, onClick: () -> Unit, enabled: Boolean = true) {
    // Only action rows pass an enabled flag through; the GPU row uses it when custom drivers are
    // not supported.
    Mc3OptionRow(onClick = onClick, enabled = enabled) {
        Mc3ActionRowContent(title, summary)
    }
}

// ---------- pickers --------------------------------------------------------------

/** A picker dialog over [options]; the chosen one is handed to [onPick]. */
@Composable
private fun <T : Any> Mc3ChoiceDialog(
    title: String,
    options: List<Pair<T, String>>,
    current: T?,
    onPick: (T) -> Unit,
    onDismiss: () -> Unit,
) {
    // The only button is Cancel, which dismisses just like tapping outside; choosing is done by
    // tapping an option row, and onPick does not close the dialog itself, so each caller clears
    // its own dialog key.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text(stringResource(android.R.string.cancel), color = Mc3Colors.bone) } },
        title = { Text(title, style = Mc3Type.heading.copy(fontSize = 18.sp)) },
        text = {
            Mc3ChoiceDialogContent(options, onPick, current)
        },
        containerColor = Mc3Colors.ink,
        titleContentColor = Mc3Colors.bone,
        textContentColor = Mc3Colors.boneDim,
    )
}

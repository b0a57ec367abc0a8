/*
 * Shows an in-game pause menu as a full-screen Compose dialog and routes between its pages. show()
 * builds a PauseState, a sound helper and a PauseDialog, sets PauseContent as the content, and
 * wires Back and dismissal; the dialog's dismiss is passed down as the resume callback.
 * PauseContent crossfades between RootPage and the category pages according to state.screen, which
 * the pages assign themselves to navigate. PadsPage and PickPage also share state.padsVersion to
 * know when controller lists must be re-read. Settings pages take their starting values from
 * PauseMenuHost and write each change straight back to it.
 */
package com.renrivio.haku_x.overlay

import android.app.Dialog
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.ViewGroup
import android.view.WindowManager
import androidx.activity.OnBackPressedCallback
import androidx.compose.animation.Crossfade
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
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
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.renrivio.haku_x.R
import com.renrivio.haku_x.data.AppPrefs
import com.renrivio.haku_x.mc3.LocalMc3Tape
import com.renrivio.haku_x.mc3.Mc3ActionRow
import com.renrivio.haku_x.mc3.Mc3Assets
import com.renrivio.haku_x.mc3.Mc3Backdrop
import com.renrivio.haku_x.mc3.Mc3Button
import com.renrivio.haku_x.mc3.Mc3Colors
import com.renrivio.haku_x.mc3.Mc3CorruptingText
import com.renrivio.haku_x.mc3.Mc3GlitchValue
import com.renrivio.haku_x.mc3.Mc3Logo
import com.renrivio.haku_x.mc3.Mc3NavItem
import com.renrivio.haku_x.mc3.Mc3OptionRow
import com.renrivio.haku_x.mc3.Mc3Panel
import com.renrivio.haku_x.mc3.Mc3RowText
import com.renrivio.haku_x.mc3.Mc3Sfx
import com.renrivio.haku_x.mc3.Mc3SwitchRow
import com.renrivio.haku_x.mc3.Mc3Type
import com.renrivio.haku_x.mc3.glitchText
import com.renrivio.haku_x.mc3.mc3Divider
import com.renrivio.haku_x.mc3.rememberRawImage
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Each show() call creates its own PauseState, so page, stall and pad-version state never carry
 * over from one opening to the next.
 */
object Mc3PauseMenu {

    /**
     * Returns a dialog that is already showing; the caller's onDismiss runs after the sound helper
     * is released, however the dialog closes.
     */
    fun show(context: Context, host: PauseMenuHost, onDismiss: () -> Unit): Dialog {
        val state = PauseState()
        val dlg = PauseDialog(context, R.style.Theme_HakuX_Mc3Full)
        // The sound preference is read once per opening, and if reading prefs throws, sound
        // defaults to on. The same flag enables the helper and is stored on the dialog.
        val musicOn = runCatching { AppPrefs(context).mc3Music }.getOrDefault(true)
        val sfx = Mc3Sfx(context).apply {
            setEnabled(musicOn)
        }
        dlg.sfx = sfx
        dlg.soundOn = musicOn

        val root = ComposeView(context).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
            )
            // The resume callback is dlg::dismiss, remembered against the dialog so recompositions
            // keep the same lambda instance.
            setContent {
                PauseContent(
                    host,
                    state,
                    sfx,
                    remember(dlg) { dlg::dismiss },
                )
            }
        }
        dlg.setContentView(root)

        // Back first goes to state.back(); only a false result closes the dialog.
        dlg.onBackPressedDispatcher.addCallback(object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (!state.back()) dlg.dismiss()
            }
        })

        // Cleanup order: release the sounds, evict the "fondo_ui" entry that PauseContent loads as
        // its backdrop, then notify the caller.
        dlg.setOnDismissListener {
            sfx.release()
            Mc3Assets.evict("fondo_ui")
            onDismiss()
        }
        dlg.window?.let { w ->
            w.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
            w.setBackgroundDrawable(ColorDrawable(android.graphics.Color.BLACK))
            // The window draws edge to edge, and into short-edge cutouts just below, which is why
            // every page applies safeDrawingPadding.
            WindowCompat.setDecorFitsSystemWindows(w, false)
            w.attributes = w.attributes.also {
                it.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            }
        }
        dlg.show()
        // After show(), the system bars are hidden and come back only transiently when swiped in.
        dlg.window?.let { w ->
            val ctrl = WindowCompat.getInsetsController(w, w.decorView)
            ctrl.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            ctrl.hide(WindowInsetsCompat.Type.systemBars())
        }
        return dlg
    }
}


/**
 * The in-game pause overlay in the MC3 style: a root menu plus touch, camera
 * and controller pages, drawn over the raw backdrop with the shared [Mc3Sfx].
 */

// ---- Root ------------------------------------------------------------------
@Composable
fun RootPage(host: PauseMenuHost, state: PauseState, sfx: Mc3Sfx, resume: () -> Unit) {
    val art = rememberRawImage("mc3_logo")
    val tape = LocalMc3Tape.current
    val scope = rememberCoroutineScope()
    // stalling drives the glitched resume title and is local to this page, while the
    // once-per-opening flag lives in state.resumeStalled.
    var stalling by remember { mutableStateOf(false) }
    // Tracks the focused or last-clicked button and picks the description shown above the title.
    // It resets to 0 each time this page re-enters the composition after a crossfade.
    var selected by remember { mutableIntStateOf(0) }
    // Attached only to the resume button; the runCatching in the effect below keeps a failed focus
    // request from throwing.
    val first = remember { FocusRequester() }
    // Focus the first button when the menu opens.
    LaunchedEffect(Unit) { runCatching { first.requestFocus() } }
    // Order matters: index 0 must be the resume row, because the stall title swap and the focus
    // requester both assume it.
    val items = listOf(
        RootItem(R.string.overlay_menu_resume, R.string.pause_desc_resume) {
            // GLITCH MODE: the resume row glitches and stalls before resuming.
            // Once armed (or with reduced effects) resume is instant, so
            // pressing again never re-arms the stall.
            if (!state.resumeStalled && tape != null && !tape.reduced) {
                state.resumeStalled = true
                scope.launch {
                    stalling = true
                    // Example: a first press with effects on shows glitchText for 1000 ms, then
                    // plays confirm and dismisses. A second press during that second finds
                    // resumeStalled set and dismisses at once.
                    delay(1000)
                    stalling = false
                    sfx.confirm()
                    resume()
                }
            } else resume()
        },
        RootItem(R.string.pause_cat_touch, R.string.pause_desc_touch) {
            state.screen = Screen.Touch
        },
        RootItem(R.string.pause_cat_camera, R.string.pause_desc_camera) {
            state.screen = Screen.Camera
        },
        RootItem(R.string.overlay_menu_controllers, R.string.pause_desc_pads) {
            state.screen = Screen.Pads
        },
        RootItem(host.exitLabel, R.string.pause_desc_exit) { host.exitGame() },
    )
    BoxWithConstraints(Modifier.fillMaxSize().safeDrawingPadding()) {
        // Below 380dp of height the logo goes compact and the text and gaps shrink, for example
        // the description drops from 15sp to 13sp.
        val short = maxHeight < 380.dp
        Mc3Panel(
            Modifier
                .align(Alignment.CenterStart)
                .padding(16.dp)
                .fillMaxWidth(0.42f),
        ) {
            Mc3Logo(logo = art, compact = short)
            Spacer(Modifier.height(if (short) 10.dp else 22.dp))
            Text(
                stringResource(items[selected.coerceIn(items.indices)].description),
                style = Mc3Type.body.copy(fontSize = if (short) 13.sp else 15.sp),
            )
            Spacer(Modifier.height(4.dp))
            // Explicit all-caps: zh locales ignore textTransform, and this is a Latin logo slot.
            Text(
                stringResource(R.string.overlay_menu_title).uppercase(),
                style = Mc3Type.heading.copy(fontSize = if (short) 15.sp else 18.sp, letterSpacing = 1.sp),
            )
            Spacer(Modifier.height(if (short) 6.dp else 12.dp))
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                items.forEachIndexed { index, item ->
                    val title = stringResource(item.label)
                    Mc3Button(
                        // GLITCH MODE: the resume row's title is glitched while it stalls.
                        text = if (index == 0 && stalling) glitchText(title) else title,
                        onClick = { selected = index; item.onClick() },
                        modifier = Modifier.fillMaxWidth(),
                        selected = selected == index,
                        onFocused = { selected = index },
                        focusRequester = if (index == 0) first else null,
                    )
                }
            }
        }
        // The note: a fixed red spine beside a scrolling body.
        Row(
            Modifier
                .align(Alignment.BottomEnd)
                .padding(16.dp)
                .fillMaxWidth(0.4f)
                .heightIn(max = maxHeight * 0.6f)
                .height(IntrinsicSize.Min),
        ) {
            Box(
                Modifier
                    .width(3.dp)
                    .fillMaxHeight()
                    .background(Mc3Colors.bloodSoft),
            )
            Column(Modifier.padding(start = 12.dp).verticalScroll(rememberScrollState())) {
                Text(stringResource(R.string.pause_note_title), style = Mc3Type.heading.copy(fontSize = if (short) 14.sp else 16.sp))
                Spacer(Modifier.height(4.dp))
                Mc3CorruptingText(
                    stringResource(R.string.pause_note_text),
                    style = Mc3Type.small.copy(color = Mc3Colors.boneDim, fontSize = if (short) 11.sp else 13.sp),
                )
            }
        }
    }
}

// ---- Category panels -------------------------------------------------------
@Composable
fun CategoryPage(title: String, onBack: () -> Unit, content: @Composable () -> Unit) {
    BoxWithConstraints(Modifier.fillMaxSize().safeDrawingPadding().padding(16.dp)) {
        // Width follows the available space.
        val fraction = when {
            // Example: a width of 800dp falls to the 720dp branch, so the column is 0.74 × 800 =
            // 592dp wide.
            maxWidth >= 900.dp -> 0.62f
            maxWidth >= 720.dp -> 0.74f
            else -> 0.94f
        }
        val short = maxHeight < 380.dp
        Column(
            Modifier
                .align(Alignment.CenterStart)
                .fillMaxHeight()
                .fillMaxWidth(fraction),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The title is upper-cased in code, the same way as the root heading.
            Text(title.uppercase(), style = Mc3Type.heading.copy(fontSize = if (short) 30.sp else 44.sp))
            Spacer(Modifier.height(if (short) 6.dp else 12.dp))
            // The panel fills the remaining height and holds the page rows plus Back.
            Mc3Panel(Modifier.weight(1f).fillMaxWidth()) {
                // Page rows are stacked 8dp apart, above the Back item that every category page
                // gets.
                Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) { content() }
                Spacer(Modifier.height(10.dp))
                Mc3NavItem(stringResource(R.string.mc3_back), false, onBack, true)
            }
        }
    }
}

// ---- Menu screens ------------------------------------------------------------
@Composable
fun PauseContent(host: PauseMenuHost, state: PauseState, sfx: Mc3Sfx, resume: () -> Unit) {
    // This name matches the entry that show() evicts on dismiss.
    val bg = rememberRawImage("fondo_ui")
    Mc3Backdrop(
        streaks = 18,
        image = bg,
        sfx = sfx,
    ) {
        // Pick is matched with is because it carries the player index.
        Crossfade(state.screen, label = "pause-screen") { screen ->
            when (screen) {
                Screen.Root -> RootPage(host, state, sfx, resume)
                // Only TouchPage receives resume, because starting the control editor closes the
                // menu.
                Screen.Touch -> TouchPage(host, state, resume)
                Screen.Camera -> CameraPage(host, state)
                Screen.Pads -> PadsPage(host, state)
                is Screen.Pick -> PickPage(host, state, screen.player)
            }
        }
    }
}

@Composable
fun TouchPage(host: PauseMenuHost, state: PauseState, resume: () -> Unit) {
    // Seeded from the host once per page entry; the switch updates both this copy and the host.
    var shown by remember { mutableStateOf(host.controlsShown()) }
    CategoryPage(stringResource(R.string.pause_cat_touch), onBack = { state.screen = Screen.Root }) {
        // Edit starts the host's control editor and then calls resume, which dismisses the dialog.
        Mc3ActionRow(
            title = stringResource(R.string.overlay_menu_edit),
            summary = stringResource(R.string.pause_edit_desc),
            onClick = { host.editControls(); resume() },
        )
        Mc3SwitchRow(
            title = stringResource(R.string.overlay_menu_show),
            summary = null,
            checked = shown,
            onChange = { shown = it; host.setControlsShown(it) },
        )
    }
}

@Composable
fun CameraPage(host: PauseMenuHost, state: PauseState) {
    // All three local copies are seeded once per page entry and written through to the host on
    // every change.
    var sens by remember { mutableFloatStateOf(host.lookSensitivity()) }
    var float by remember { mutableStateOf(host.floatingMove()) }
    var invert by remember { mutableStateOf(host.lookInvertY()) }
    CategoryPage(stringResource(R.string.pause_cat_camera), onBack = { state.screen = Screen.Root }) {
        // The Look block: sensitivity readout, stepped slider and reset.
        Column(Modifier.fillMaxWidth().mc3Divider().padding(horizontal = 14.dp, vertical = 10.dp)) {
            Text(stringResource(R.string.overlay_menu_look), style = Mc3Type.body.copy(fontWeight = FontWeight.SemiBold))
            // Locale.US fixes the decimal point, so 5.0 shows as "5.00" in every locale.
            val value = String.format(Locale.US, "%.2f", sens)
            Mc3GlitchValue(
                stringResource(R.string.look_sens_value, value),
                Mc3Type.small.copy(color = Mc3Colors.bone),
            )
            // The slider runs over progress 0..190, i.e. 0.50–10.00 in steps of 0.05.
            Slider(
                value = sensToProgress(sens).toFloat(),
                onValueChange = {
                    sens = sensToValue(Math.round(it))
                    host.setLookSensitivity(sens)
                },
                valueRange = 0f..190f,
                steps = 189,
                colors = SliderDefaults.colors(
                    thumbColor = Mc3Colors.bone,
                    activeTrackColor = Mc3Colors.bloodSoft,
                    activeTickColor = Color.Transparent,
                    inactiveTrackColor = Color(0x66FFFFFF),
                    inactiveTickColor = Color.Transparent,
                ),
            )
            // Reset writes 5.0, which sensToProgress maps to (5.0 − 0.5) / 0.05 = 90, the middle
            // of the 0..190 track.
            Mc3Button(
                text = stringResource(R.string.look_sens_reset),
                onClick = { sens = 5.0f; host.setLookSensitivity(5.0f) },
                modifier = Modifier.fillMaxWidth(),
            )
        }
        Mc3SwitchRow(
            title = stringResource(R.string.pause_invert_title),
            summary = stringResource(R.string.pause_invert_desc),
            checked = invert,
            onChange = { invert = it; host.setLookInvertY(it) },
        )
        Mc3SwitchRow(
            title = stringResource(R.string.pause_float_title),
            summary = stringResource(R.string.pause_float_desc),
            checked = float,
            onChange = { float = it; host.setFloatingMove(it) },
        )
        // Reduce effects: persisted in AppPrefs and applied to the live tape.
        val context = LocalContext.current
        // The tape may be null; in that case the switch only persists the preference.
        val tape = LocalMc3Tape.current
        // If reading the preference fails, it starts off.
        var reduce by remember {
            mutableStateOf(
                runCatching { AppPrefs(context).mc3ReduceEffects }.getOrDefault(false),
            )
        }
        // Setting tape.reduced also affects RootPage, where reduced effects skip the resume stall.
        Mc3SwitchRow(
            title = stringResource(R.string.mc3_reduce_fx),
            summary = stringResource(R.string.mc3_reduce_fx_desc),
            checked = reduce,
            onChange = {
                reduce = it
                runCatching { AppPrefs(context).mc3ReduceEffects = it }
                tape?.apply { reduced = it }
            },
        )
    }
}

@Composable
fun PadsPage(host: PauseMenuHost, state: PauseState) {
    // Lines are re-read whenever a pad assignment bumps padsVersion.
    val version = state.padsVersion
    // Re-queried only when padsVersion changes, which PickPage bumps after applying a choice. Each
    // row's index becomes the player of Screen.Pick.
    val rows = remember(version) { host.playerLines() }
    CategoryPage(stringResource(R.string.overlay_menu_controllers), onBack = { state.screen = Screen.Root }) {
        // An empty list shows only the "none" text and no rows.
        if (rows.isEmpty()) Text(stringResource(R.string.controllers_none), style = Mc3Type.body)
        rows.forEachIndexed { index, (title, desc) ->
            Mc3ActionRow(title = title, summary = desc, onClick = { state.screen = Screen.Pick(index) })
        }
    }
}

@Composable
fun PickPage(host: PauseMenuHost, state: PauseState, player: Int) {
    val version = state.padsVersion
    // Keyed on both version and player, so switching to another player or making a new assignment
    // re-queries the choices.
    val options = remember(version, player) { host.controllerChoices(player) }
    // player is zero-based, so player 0 is titled with 1.
    CategoryPage(
        stringResource(R.string.controllers_player, player + 1),
        onBack = { state.screen = Screen.Pads },
    ) {
        // On click the option is applied first, then padsVersion is bumped so both pages re-read
        // host data, then the screen returns to Pads.
        options.forEach { option ->
            Mc3OptionRow(
                onClick = { option.apply(); state.padsVersion++; state.screen = Screen.Pads },
            ) {
                Mc3RowText(
                    option.label,
                    Mc3Type.body.copy(fontWeight = if (option.selected) FontWeight.Bold else FontWeight.SemiBold),
                    Modifier.weight(1f),
                )
                // The check mark appears only on the selected option, which is also drawn bold.
                if (option.selected) {
                    Text("✓", style = Mc3Type.heading.copy(fontSize = 20.sp))
                }
            }
        }
    }
}

/**
 * Maps a sensitivity to slider progress as (v − 0.50) / 0.05, rounded and clamped. For example,
 * 1.23 gives 14.6, which rounds to 15. Values below 0.50 give 0 and values above 10.00 give 190.
 */
fun sensToProgress(v: Float): Int =
    Math.round((v - 0.50f) / 0.05f).coerceIn(0, 190)

/**
 * The inverse of sensToProgress, rounded to two decimals to drop float error; for example, 15
 * gives 0.50 + 0.75 = 1.25.
 */
fun sensToValue(p: Int): Float =
    Math.round((0.50f + p * 0.05f) * 100f) / 100f

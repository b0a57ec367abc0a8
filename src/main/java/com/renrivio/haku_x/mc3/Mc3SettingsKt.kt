package com.renrivio.haku_x.mc3

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.renrivio.haku_x.data.AppPrefs
import kotlinx.coroutines.delay

@Composable
fun Mc3SettingsScreen(
    vm: Mc3ViewModel,
    onBack: () -> Unit,
    onTouchControls: () -> Unit,
    onControllers: () -> Unit,
    onGpuDriver: () -> Unit
) {
    val state by vm.state.collectAsStateWithLifecycle()
    var category by rememberSaveable { mutableStateOf<String?>(null) } // null = top-level list
    // The world stays frozen only while this screen is in composition, and leaving it always
    // unfreezes it.
    DisposableEffect(Unit) {
        vm.setFreezeWorld(true)
        onDispose { vm.setFreezeWorld(false) }
    }
    // This runs after every successful recomposition, so the view model always holds the versus
    // value the screen last drew.
    SideEffect { vm.setActiveVersus(state.versus) }
    // On the first visit with the music on, the scream plays once after a short delay.
    val context = LocalContext.current
    // Keyed on the music flag, so turning music off cancels a pending delay. The flag is written
    // only after the full 3.5 s, so leaving early lets the scream play on a later visit.
    LaunchedEffect(state.musicEnabled) {
        if (!state.musicEnabled) return@LaunchedEffect
        val prefs = AppPrefs(context)
        if (prefs.mc3SettingsScreamHeard) return@LaunchedEffect
        delay(3500)
        prefs.mc3SettingsScreamHeard = true
        vm.sfx.firstScream()
    }
    Mc3Backdrop(motif = 18, sfx = vm.sfx) {
        val back = { if (category != null) category = null else onBack() } // Back leaves a page before the screen
        // A category string not listed here renders nothing inside the backdrop.
        when (category) {
            null -> MainMenu(
                state = state, vm = vm, onBack = back, onIdentity = { category = "graphics" },
                onLimiter = { category = "graphics" }, onBattle = { category = "about" },
                onVolume = { category = "graphics" }, onTouchControls = onTouchControls,
                onControllers = onControllers, onCategory = { category = it })
            "graphics" -> BiteMeScope(enabled = true) { spec ->
                SettingsConfig(
                    title = spec.title ?: "Graphics Config",
                    state = state, vm = vm, onBack = back,
                    mischiefModifier = Modifier.bite(spec),
                )
            }
            "battle" -> BattleConfig(state = state, vm = vm, onBack = back)
            "locks" -> BiteMeScope(enabled = true) { spec ->
                LocksPage(state = state, vm = vm, onBack = back, mischiefModifier = Modifier.bite(spec))
            }
            "import" -> ImportPage(onBack = back, onManage = { category = "registry" })
            "registry" -> RegistryScreen(onBack = back)
            "controls" -> ControlsPage(vm = vm, onBack = back)
            "profiles" -> ProfilePanel(state = state, vm = vm, onBack = back)
            "cookies" -> CookiesPage(
                state = state, vm = vm, onBack = back, onGpuDriver = onGpuDriver,
                progression = vm.progression,
            )
            "about" -> AboutPage(
                vm = vm, onBack = back,
                onUpdateDancers = { updater -> updater.updateDancers() },
                dancersUpdating = state.dancersUpdating, dancersProgress = state.dancersProgress,
                updateMessage = state.updateMessage, onOpenAscii = { category = "ascii" },
            )
            "ascii" -> AsciiPage(onBack = back)
        }
    }
}

@Composable
fun Mc3OptionRow(
    onClick: () -> Unit,
    enabled: Boolean = true,
    role: Role,
    content: @Composable RowScope.() -> Unit,
) {
    // The clickable and the focus reader share one source, so the bar follows this row's own
    // focus.
    val source = remember { MutableInteractionSource() }
    val lit by source.collectIsFocusedAsState() // selection bar shows while focused
    val tape = LocalMc3Tape.current
    // With indication off, the focus bar is the only press or focus feedback. Disabled rows dim to
    // 45% and ignore clicks.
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

@Composable
fun Mc3SwitchRow(title: String, summary: String?, checked: Boolean, onChange: (Boolean) -> Unit) {
    val tape = LocalMc3Tape.current
    // Keyed on checked so the lambda never inverts a stale value. The tick sounds before the
    // change is sent.
    val click = remember(tape, onChange, checked) { { tape.tick(); onChange(!checked) } }
    Mc3OptionRow(onClick = click, role = Role.Switch) {
        Box(Modifier.weight(1f)) { Mc3GenericSetting(title, summary) }
        // With a null handler the switch takes no clicks itself, so the whole row is the single
        // toggle target.
        MegaSwitch(checked = checked, onCheckedChange = null)
    }
}

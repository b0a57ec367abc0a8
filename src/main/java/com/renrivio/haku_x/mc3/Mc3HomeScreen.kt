/*
 * Shows the MC3 home menu and turns its button presses into view-model calls and timed sequences.
 * Mc3HomeScreen reads the view model's state for the folder line and notice, and draws inside
 * Mc3Backdrop, whose tape effects it reads from LocalMc3Tape. Three pieces of remembered state tie
 * the parts together: osd is the corner label that PLAY resets and the rewind and eject sequences
 * receive; kick is the counter PlayGate reads to jolt the slot; gesture holds the running rewind
 * or eject job, so only one runs at a time.
 */
package com.renrivio.haku_x.mc3

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.renrivio.haku_x.R
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** The camcorder's on-screen display in the top-right corner. */
enum class Osd(val label: String) {
    /**
     * Shown as is in the top-right corner; PLAY is the label the screen starts with and the one a
     * PLAY press sets again.
     */
    PLAY("▶ PLAY"),
    REW("◀◀ REW"),
    EJECT("⏏ EJECT"),
}

/**
 * The MC3 home screen, under the tape effects: the play gate (PLAY starts the press-PLAY
 * sequence with the gate's kick), rewind → settings, eject → exit, the OSD, the games folder and
 * the notices. The hum plays while the screen is resumed.
 */
@Composable
fun Mc3HomeScreen(vm: Mc3ViewModel, onSettings: () -> Unit, onExit: () -> Unit) {
    val state by vm.state.collectAsStateWithLifecycle()
    val logo = rememberRawImage("mc3_logo")
    val scope = rememberCoroutineScope()
    val osd = remember { mutableStateOf(Osd.PLAY) }
    // Read by PlayGate as the current jolt of the slot; runCamPlayGateKick changes it, and 0 means
    // the slot is at rest.
    val kick = remember { mutableIntStateOf(0) }
    // The running rewind or eject; while it runs the other buttons wait.
    val gesture = remember { mutableStateOf<Job?>(null) }
    val playFocus = remember { FocusRequester() }
    // requestFocus can throw if the requester is not yet attached to a node, and runCatching drops
    // that error so the screen still shows.
    LaunchedEffect(Unit) { runCatching { playFocus.requestFocus() } }

    // Keyed on vm, so a new view model restarts the hum; the block's result is the pause handler
    // that LifecycleResumeEffect requires.
    LifecycleResumeEffect(vm) {
        vm.sfx.startHum()
        HomeScreenStopHumOnPause(this, vm.sfx)
    }

    Mc3Backdrop(streaks = 8, sfx = vm.sfx) {
        val fx = LocalMc3Tape.current as CamFx
        // A tap while the previous job is still active is dropped; once that job finishes or is
        // cancelled, the next tap starts a new one.
        fun launchGesture(block: suspend () -> Unit) {
            if (gesture.value?.isActive == true) return
            gesture.value = scope.launch { block() }
        }
        BoxWithConstraints(Modifier.fillMaxSize().safeDrawingPadding()) {
            // A window 360 dp tall counts as short and gets the compact logo and the smaller text
            // and gaps; one 400 dp tall does not.
            val short = maxHeight < 380.dp
            Text(
                osd.value.label,
                Modifier.align(Alignment.TopEnd).padding(16.dp),
                style = Mc3Type.heading.copy(fontSize = if (short) 18.sp else 22.sp, letterSpacing = 2.sp),
            )
            Mc3Panel(Modifier.align(Alignment.CenterStart).fillMaxWidth(0.46f)) {
                Mc3Logo(logo = logo, compact = short)
                Spacer(Modifier.height(if (short) 10.dp else 20.dp))
                PlayGate(kick.intValue) {
                    Mc3Button(
                        text = stringResource(R.string.mc3_play),
                        onClick = {
                            if (gesture.value?.isActive != true) {
                                // PLAY skips launchGesture but checks the same job, so a PLAY
                                // press during rewind or eject does nothing.
                                osd.value = Osd.PLAY
                                // The kick runs in its own coroutine and is not stored in gesture,
                                // so it never holds back a later rewind or eject.
                                scope.launch { runCamPlayGateKick(kick) }
                                vm.onPlayClicked()
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        primary = true,
                        focusRequester = playFocus,
                    )
                }
                Spacer(Modifier.height(6.dp))
                Mc3Button(
                    text = stringResource(R.string.mc3_rewind),
                    onClick = { launchGesture { runRewindThenSettings(fx, vm.sfx, onSettings, osd) } },
                    modifier = Modifier.fillMaxWidth(),
                )
                Mc3Button(
                    text = stringResource(R.string.mc3_eject),
                    onClick = { launchGesture { runEjectThenExit(vm.sfx, onExit, osd) } },
                    modifier = Modifier.fillMaxWidth(),
                )
                Spacer(Modifier.height(if (short) 8.dp else 16.dp))
                FolderLine(state.folderLabel)
                // The notice stays until it is tapped, and clearNotice then takes it out of the
                // state.
                state.notice?.let { notice ->
                    Spacer(Modifier.height(8.dp))
                    Text(
                        notice,
                        Modifier.clickable(onClick = vm::clearNotice),
                        style = Mc3Type.body.copy(color = Mc3Colors.bloodSoft),
                    )
                }
            }
        }
    }
}

/** The play gate: a tape slot around PLAY that jolts with [kick] and keeps taps from falling through. */
@Composable
private fun PlayGate(kick: Int, content: @Composable () -> Unit) {
    val tape = LocalMc3Tape.current
    Box(
        Modifier
            .fillMaxWidth()
            .graphicsLayer {
                // The kick pushes the slot in and lets it spring back; reduced effects keep it still.
                if (!tape.reduced) {
                    // With kick 2 at density 3, the slot moves 9 px to the right and scales to
                    // 0.988 on both axes.
                    translationX = kick * 1.5f * density
                    scaleX = 1f - kick * 0.006f
                    scaleY = scaleX
                }
            }
            .pointerInput(Unit, CamPlayGateTapHandler)
            .border(1.dp, Mc3Colors.steel.copy(alpha = 0.45f))
            .padding(4.dp),
    ) { content() }
}

/** The games folder in use, or the note that none is chosen yet. */
@Composable
private fun FolderLine(label: String?) {
    val text = if (label != null) stringResource(R.string.mc3_home_folder, label)
    else stringResource(R.string.mc3_home_no_folder)
    Text(text, style = Mc3Type.small)
}

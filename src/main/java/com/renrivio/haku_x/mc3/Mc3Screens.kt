/*
 * Builds the Compose UI for the MC3 flow on top of Mc3ViewModel. The screens read the view model's
 * state flow with collectAsStateWithLifecycle and send user actions back as view model calls.
 * Mc3MainScreen chooses the home, verify or loading screen from state.stage. Mc3Effects turns
 * one-shot state flags (a pending folder pick or a game to launch) into the folder picker and the
 * launch callback, and acknowledges each with a consume call. Mc3Dialog serves both the error and
 * the notice dialog, while Mc3Immersive uses findActivity to reach the hosting window and hide the
 * system bars.
 */
package com.renrivio.haku_x.mc3

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.LifecycleStartEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.renrivio.haku_x.R
import com.renrivio.haku_x.data.Game

/** Side effects of the MC3 flow: folder picker, game launch, lifecycle music, back and error dialog. */
@Composable
fun Mc3Effects(vm: Mc3ViewModel, onLaunchMc3: (Game) -> String?) {
    val state by vm.state.collectAsStateWithLifecycle()
    // OpenDocumentTree hands back a nullable Uri, which is null when the user cancels the picker,
    // and that value goes to onFolderPicked as it is.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        vm.onFolderPicked(uri)
    }

    val needPick = state.pickRequested
    // The effect is keyed on the boolean, so it reruns only when pickRequested changes. A request
    // that stays true would not reopen the picker until the flag has first gone false.
    LaunchedEffect(needPick) {
        if (needPick) {
            // A null initial location lets the system picker choose its own starting folder;
            // pickConsumed then acknowledges the request.
            picker.launch(null)
            vm.pickConsumed()
        }
    }

    val request = state.game
    // The effect is keyed on the Game value, so an equal request arriving twice in a row does not
    // launch again unless state.game passes through null in between.
    LaunchedEffect(request) {
        if (request != null) {
            // The launch is consumed before onLaunchMc3 runs, so consumeLaunch is called even if
            // the launch callback throws.
            vm.consumeLaunch()
            // A non-null result is the failure message.
            val failure = onLaunchMc3(request)
            if (failure != null) {
                vm.onLaunchFailed(failure)
            }
        }
    }

    // The block runs on every ON_RESUME. The result returned by Mc3PauseOrDisposeResult is what
    // the library runs on the next pause or when the effect leaves composition.
    LifecycleResumeEffect(vm) {
        vm.music.resume()
        Mc3PauseOrDisposeResult(vm)
    }

    // The start block itself does nothing. Only the stop-or-dispose result from
    // Mc3StopOrDisposeResult takes part, running on ON_STOP or disposal.
    LifecycleStartEffect(vm) {
        Mc3StopOrDisposeResult(vm)
    }

    // At HOME the handler is disabled, so Back falls through to the next handler or the system. On
    // any other stage, Back cancels the sequence instead.
    BackHandler(enabled = state.stage != Mc3Stage.HOME) {
        vm.cancelSequence()
    }

    val error = state.error
    if (error != null) {
        // dismissError runs first in both branches, and then confirm either reopens the folder
        // picker (passing playAfterPick along) or retries through onPlayClicked. Dismiss and
        // tapping outside only clear the error.
        Mc3Dialog(
            title = stringResource(R.string.mc3_error_title),
            text = error.message,
            confirm = stringResource(if (error.offerFolderPick) R.string.mc3_choose_folder else R.string.mc3_retry),
            onConfirm = {
                vm.dismissError()
                if (error.offerFolderPick) {
                    vm.requestPick(error.playAfterPick)
                } else {
                    vm.onPlayClicked()
                }
            },
            dismiss = stringResource(R.string.mc3_back),
            onDismiss = vm::dismissError
        )
    }
}

/**
 * Shared dialog styled with the MC3 colours and type. A null dismiss label leaves out the second
 * button, but onDismiss still handles taps outside the dialog and Back.
 */
@Composable
fun Mc3Dialog(
    title: String,
    text: String,
    confirm: String,
    onConfirm: () -> Unit,
    dismiss: String?,
    onDismiss: () -> Unit
) {
    // AlertDialog takes a nullable slot, so a null here removes the dismiss button rather than
    // drawing an empty one.
    val dismissButton: (@Composable () -> Unit)? = if (dismiss != null) {
        {
            TextButton(onClick = onDismiss) {
                Text(text = dismiss, style = Mc3Type.button.copy(fontSize = 14.sp))
            }
        }
    } else {
        null
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onConfirm) {
                Text(
                    text = confirm,
                    style = Mc3Type.button.copy(color = Mc3Colors.bloodSoft, fontSize = 14.sp)
                )
            }
        },
        dismissButton = dismissButton,
        title = {
            Text(text = title, style = Mc3Type.heading.copy(fontSize = 18.sp))
        },
        text = {
            Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                // The body sits in a vertical scroll so that long error messages stay readable on
                // short screens without pushing the buttons off.
                Text(text = text, style = Mc3Type.body)
            }
        },
        containerColor = Mc3Colors.ink,
        titleContentColor = Mc3Colors.bone,
        textContentColor = Mc3Colors.boneDim
    )
}

/** Hides the system bars while [enabled], shows them again otherwise. */
@Composable
fun Mc3Immersive(enabled: Boolean) {
    val view = LocalView.current
    // Keyed on enabled, so each toggle reruns the block and hides or shows the bars again.
    // Mc3ImmersiveDisposeResult supplies what runs on disposal.
    DisposableEffect(enabled) {
        // Without an Activity up the context chain, window and controller stay null and every call
        // below is skipped.
        val window = view.context.findActivity()?.window
        val controller = window?.let { WindowCompat.getInsetsController(it, view) }
        if (enabled) {
            // With this behaviour, a swipe from the edge shows the bars only temporarily, and they
            // hide again without the app doing anything.
            controller?.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            controller?.hide(WindowInsetsCompat.Type.systemBars())
        } else {
            controller?.show(WindowInsetsCompat.Type.systemBars())
        }
        Mc3ImmersiveDisposeResult()
    }
}

@Composable
fun Mc3MainScreen(vm: Mc3ViewModel, autoStart: Boolean, onSettings: () -> Unit, onExit: () -> Unit) {
    val state by vm.state.collectAsStateWithLifecycle()

    // Keyed on Unit, so this runs once each time the screen enters composition and not on
    // recomposition.
    LaunchedEffect(Unit) {
        if (autoStart) {
            vm.autoStartOnce()
        }
    }

    // HOME maps to 0, VERIFYING to 1, and every other stage (VALIDATING included) to 2. Crossfade
    // therefore animates only between these three screens and not between stages that share the
    // loading screen.
    val window = when (state.stage) {
        Mc3Stage.HOME -> 0
        Mc3Stage.VERIFYING -> 1
        else -> 2
    }
    Crossfade(targetState = window, label = "mc3-stage") { w ->
        when (w) {
            0 -> Mc3HomeScreen(vm, onSettings, onExit)
            1 -> Mc3VerifyScreen(vm)
            else -> Mc3LoadingScreen(vm)
        }
    }

    // The notice is held back while an error is shown or the flow has left HOME, so it never
    // stacks on the error dialog or on a running sequence. Both buttons and outside taps call
    // dismissMaliNotice.
    if (state.maliNotice && state.stage == Mc3Stage.HOME && state.error == null) {
        Mc3Dialog(
            title = stringResource(R.string.mc3_mali_title),
            text = stringResource(R.string.mc3_mali_text),
            confirm = stringResource(R.string.mc3_mali_ok),
            onConfirm = vm::dismissMaliNotice,
            dismiss = null,
            onDismiss = vm::dismissMaliNotice
        )
    }
}

/**
 * Draws the logo image when it loaded, and otherwise falls back to the two logo strings as styled
 * text.
 */
@Composable
fun Mc3Logo(logo: ImageBitmap?, compact: Boolean) {
    if (logo != null) {
        val description = stringResource(R.string.mc3_logo_line1) + " " + stringResource(R.string.mc3_logo_line2)
        Image(
            bitmap = logo,
            contentDescription = description.trim(),
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = if (compact) 84.dp else 140.dp),
            contentScale = ContentScale.Fit,
            alignment = Alignment.CenterStart
        )
    } else {
        Text(
            text = stringResource(R.string.mc3_logo_line1),
            style = Mc3Type.logo.copy(fontSize = if (compact) 26.sp else 34.sp)
        )
        val sub = stringResource(R.string.mc3_logo_line2)
        // A blank second line is skipped so that no empty text row adds height under the title.
        if (sub.isNotBlank()) Text(text = sub, style = Mc3Type.logoSub)
    }
}

@Composable
fun Mc3LoadingScreen(vm: Mc3ViewModel) {
    val state by vm.state.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val logo = rememberRawImage("mc3_logo")
    val car = rememberRawImage("mc3_car")
    // remember has no key, so the lookup runs once per entry into composition, and a video added
    // later is not noticed until the screen is recomposed from scratch.
    val hasLoadingVideo = remember { Mc3VideoAssets.find(context, "raw/video_carga") != null }
    val validating = state.stage == Mc3Stage.VALIDATING
    val phaseIndex = Mc3Timing.phaseAt(state.elapsed)
    // Example: progress 0.457f gives 45.7, which toInt truncates to 45. A progress of 1.2f would
    // give 120, which is clamped to 100, and negatives become 0.
    val percent = (state.progress * 100f).toInt().coerceIn(0, 100)
    val carTransition = rememberInfiniteTransition(label = "mc3-car")
    // Runs from 0 to 1 over 2400 ms and back, so one full bob takes 4800 ms.
    val carBob by carTransition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(2400, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "mc3-car-bob"
    )
    Mc3Backdrop(
        streaks = 0,
        videoDirs = listOf("raw/video_carga", "raw/sonidos_ui/video_ui")
    ) {
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxSize()
                .safeDrawingPadding()
        ) {
            // Smaller titles on short screens.
            val phaseFontSize = if (maxHeight < 380.dp) 20.sp else 26.sp

            // The car image is drawn only when it loaded and no loading video exists, so it never
            // covers the video.
            if (car != null && !hasLoadingVideo) {
                Image(
                    bitmap = car,
                    contentDescription = null,
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .fillMaxHeight(0.74f)
                        .fillMaxWidth(0.62f)
                        .graphicsLayer {
                            // Centres the bob on zero: carBob 0 gives -4 dp, 0.5 gives 0, and 1
                            // gives +4 dp, so the car moves 8 dp in total.
                            translationY = (carBob - 0.5f) * 8.dp.toPx()
                        },
                    alignment = Alignment.BottomEnd,
                    contentScale = ContentScale.Fit
                )
            }

            Column(
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(16.dp)
                    .fillMaxWidth(0.40f)
            ) {
                Mc3Logo(logo = logo, compact = true)
            }

            Mc3Button(
                text = stringResource(R.string.mc3_cancel),
                onClick = Mc3CancelSequenceFunction(vm),
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(16.dp)
            )

            Mc3Panel(
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .padding(16.dp)
                    .fillMaxWidth(0.56f)
            ) {
                // While VALIDATING there is no measured progress, so an indeterminate bar replaces
                // the phase text and the percentage.
                if (validating) {
                    Text(
                        text = stringResource(R.string.mc3_validating),
                        style = Mc3Type.phaseTitle.copy(fontSize = phaseFontSize)
                    )
                    Spacer(Modifier.height(14.dp))
                    LinearProgressIndicator(
                        modifier = Modifier.fillMaxWidth(),
                        color = Mc3Colors.blood,
                        trackColor = Color(0x33FFFFFF)
                    )
                } else {
                    // phaseIndex must be a valid index into Mc3Timing.phases, because it is read
                    // without a bounds check. Keying Crossfade on the index fades only when the
                    // phase changes.
                    Crossfade(targetState = phaseIndex, label = "mc3-phase") { index ->
                        val phase = Mc3Timing.phases[index]
                        Column {
                            Text(
                                text = stringResource(phase.title),
                                style = Mc3Type.phaseTitle.copy(fontSize = phaseFontSize)
                            )
                            Spacer(Modifier.height(4.dp))
                            Text(
                                text = stringResource(phase.subtitle),
                                style = Mc3Type.body
                            )
                        }
                    }
                    Spacer(Modifier.height(14.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Mc3ProgressBar(progress = state.progress, modifier = Modifier.weight(1f))
                        Spacer(Modifier.width(12.dp))
                        Text(text = "$percent %", style = Mc3Type.percent)
                    }
                }
            }
        }
        Mc3SceneCard()
    }
}

/**
 * The verification screen plays the verification video when one exists, draws the logo and a skip
 * button over it, and shows a progress panel until state.verified is true.
 */
@Composable
fun Mc3VerifyScreen(vm: Mc3ViewModel) {
    val state by vm.state.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val logo = rememberRawImage("mc3_logo")
    val verifyVideo = remember { Mc3VideoAssets.find(context, "raw/video_verificacion") }

    // Music stays muted while the verification video plays.
    DisposableEffect(vm) {
        // Runs once per vm while the screen is composed. Mc3VerifyDisposeResult provides what runs
        // when the screen leaves composition.
        vm.music.setSilenced(true)
        Mc3VerifyDisposeResult(vm)
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Mc3Colors.night)
    ) {
        // The video is drawn first in the Box, so the logo, the skip button and the panel sit on
        // top of it. Without a video, only the night background shows behind them.
        if (verifyVideo != null) {
            // The same skip function is passed for two callbacks, and the button below uses it as
            // well, so each of these paths ends in the same view model call.
            Mc3VideoView(
                verifyVideo,
                Modifier.fillMaxSize(),
                false,
                false,
                true,
                Mc3SkipVerifyFunction(vm),
                Mc3SkipVerifyFunction(vm)
            )
        }

        BoxWithConstraints(
            modifier = Modifier
                .fillMaxSize()
                .safeDrawingPadding()
        ) {
            val phaseFontSize = if (maxHeight < 380.dp) 20.sp else 26.sp

            Column(
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(16.dp)
                    .fillMaxWidth(0.40f)
            ) {
                Mc3Logo(logo = logo, compact = true)
            }

            Mc3Button(
                text = stringResource(R.string.mc3_skip),
                onClick = Mc3SkipVerifyFunction(vm),
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(16.dp)
            )

            // Once verified turns true, the panel disappears while the video and the skip button
            // stay in place.
            if (!state.verified) {
                Mc3Panel(
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .padding(16.dp)
                        .fillMaxWidth(0.56f)
                ) {
                    Text(
                        text = stringResource(R.string.mc3_verify_title),
                        style = Mc3Type.phaseTitle.copy(fontSize = phaseFontSize)
                    )
                    Spacer(Modifier.height(4.dp))
                    Text(text = stringResource(R.string.mc3_validating), style = Mc3Type.body)
                    Spacer(Modifier.height(14.dp))
                    LinearProgressIndicator(
                        modifier = Modifier.fillMaxWidth(),
                        color = Mc3Colors.blood,
                        trackColor = Color(0x33FFFFFF)
                    )
                }
            }
        }
    }
}

/** Walks the [ContextWrapper] chain up to the hosting [Activity], if any. */
fun Context.findActivity(): Activity? {
    var context = this
    // Example: a ContextThemeWrapper around an Activity is unwrapped once and returns that
    // Activity.
    while (context !is Activity) {
        // A context that is neither an Activity nor a wrapper ends the search with null, so the
        // loop cannot run past the root of the chain.
        if (context !is ContextWrapper) return null
        context = context.baseContext
    }
    return context
}

package com.renrivio.haku_x.mc3

import android.view.TextureView
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.LifecycleResumeEffect

/**
 * Full-screen intro video. Immersive while it plays; a tap (or end / failure / back) skips it.
 * The video keeps its own audio.
 */
@Composable
fun Mc3IntroScreen(assetPath: String, onFinished: () -> Unit) {
    var finished by remember { mutableStateOf(false) }
    // Tap, back, completion and failure can each fire; the remembered flag lets onFinished run at
    // most once, even after onFinished changes.
    val finish = remember(onFinished) {
        { if (!finished) { finished = true; onFinished() } }
    }

    Mc3Immersive(enabled = true)
    BackHandler(onBack = finish)

    // With indication = null, a tap skips the video without a ripple.
    val source = remember { MutableInteractionSource() }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .clickable(interactionSource = source, indication = null, onClick = finish)
    ) {
        Mc3VideoView(
            assetPath = assetPath,
            modifier = Modifier.fillMaxSize(),
            looping = false,
            muted = false,
            crop = false,
            onCompleted = finish,
            onFailed = finish
        )
    }
}

/**
 * Renders an APK asset video into a [TextureView]. Playback is delegated to a [VideoHost]
 * that is remembered for the given asset and options and released when it leaves composition
 * ([DisposableEffect]). It pauses on background and resumes on return.
 */
@Composable
fun Mc3VideoView(
    assetPath: String,
    modifier: Modifier = Modifier,
    looping: Boolean,
    muted: Boolean,
    crop: Boolean,
    onCompleted: () -> Unit = {},
    onFailed: () -> Unit = {}
) {
    // The host keeps the application context rather than the Activity's.
    val context = LocalContext.current.applicationContext
    // The host is remembered only by asset and options, so it calls these updated states to reach
    // the latest callbacks without being rebuilt.
    val completed by rememberUpdatedState(onCompleted)
    val failed by rememberUpdatedState(onFailed)

    // One host per asset and set of options.
    val host = remember(assetPath, looping, muted, crop) {
        VideoHost(
            context = context,
            path = assetPath,
            looping = looping,
            muted = muted,
            crop = crop,
            onCompleted = { completed() },
            onFailed = { failed() }
        )
    }

    // Release the host when it leaves composition or is replaced.
    DisposableEffect(host) { onDispose { host.release() } }

    // Pause on background, resume on return.
    LifecycleResumeEffect(host) {
        // Runs on every ON_RESUME, including the first one after the host is created.
        host.resume()
        onPauseOrDispose { host.pause() }
    }

    // Keyed on the host, so a new host gets a new view whose listener it is.
    key(host) {
        AndroidView(
            modifier = modifier,
            factory = { ctx ->
                TextureView(ctx).apply {
                    isOpaque = true
                    // Set in the factory, before the view is attached, so the host hears about the
                    // surface when it becomes available.
                    surfaceTextureListener = host
                    host.setView(this)
                    // Re-apply the video transform whenever the view is laid out again.
                    addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> host.applyTransform() }
                }
            }
        )
    }
}

package com.renrivio.haku_x.mc3

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringArrayResource
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.LifecycleResumeEffect
import com.renrivio.haku_x.R
import com.renrivio.haku_x.data.AppPrefs
import kotlin.random.Random

/**
 * The camcorder tape over [content]: runs a [CamFx] (reduced when "reduce effects" is on), shakes
 * the picture with it, draws its scan band, flickers, red tint, vignette, silhouette and rewind
 * lines on top, and provides it as [LocalMc3Tape] to the rows and buttons inside. The hum plays
 * while the effects are shown and resumed.
 */
@Composable
fun Mc3TapeEffects(sfx: Mc3Sfx, pause: Boolean, content: @Composable () -> Unit) {
    val context = LocalContext.current
    val fx = remember(sfx, pause) {
        CamFx(sfx, pause, runCatching { AppPrefs(context).mc3ReduceEffects }.getOrDefault(false))
    }
    val words = stringArrayResource(R.array.mc3_subliminal_words)
    LaunchedEffect(fx) { fx.run(words.size) }
    LifecycleResumeEffect(sfx) {
        sfx.startHum()
        TapeEffectsStopHumOnPause(this, sfx)
    }
    CompositionLocalProvider(LocalMc3Tape provides fx) {
        Box(Modifier.fillMaxSize()) {
            // The shake (band jitter, flicker jumps, rewind); none with reduced effects.
            Box(Modifier.fillMaxSize().graphicsLayer {
                val still = fx.reduced
                translationX = if (still) 0f else fx.shiftX * density
                translationY = if (still) 0f else fx.shiftY * density
            }) { content() }
            TapeOverlay(fx)
            val word = fx.subliminal
            if (word in words.indices) {
                Text(words[word], Modifier.align(Alignment.Center), color = Mc3Colors.bloodSoft,
                    fontSize = 44.sp, fontFamily = Mc3Fonts.menuFamily)
            }
        }
    }
}

/** The drawn layer of [fx]; touches pass through it. */
@Composable
private fun TapeOverlay(fx: CamFx) {
    Canvas(Modifier.fillMaxSize()) {
        val w = size.width; val h = size.height
        val reduced = fx.reduced
        // Scan lines every 3 dp.
        val step = 3f * density
        var y = 0f
        while (y < h) { drawRect(Color(0x0F000000), Offset(0f, y), Size(w, density)); y += step }
        // The band sweeps from top to bottom.
        if (fx.band >= 0f && !reduced) {
            val bh = h * 0.12f
            val top = fx.band * (h + bh) - bh
            drawRect(Brush.verticalGradient(listOf(Color.Transparent, Color(0x26FFFFFF), Color.Transparent), top, top + bh),
                Offset(0f, top), Size(w, bh))
        }
        // Idle red grows slowly; the pulse (select, heartbeat, scream) is left out when reduced.
        val red = fx.idleRed * 0.5f + if (reduced) 0f else fx.redPulse * 0.18f
        if (red > 0f) drawRect(Mc3Colors.blood.copy(alpha = red.coerceAtMost(0.6f)))
        // Vignette: the clear middle shrinks as it closes.
        val r = maxOf(w, h) * (0.95f - 0.45f * fx.vignetteClose)
        drawRect(Brush.radialGradient(
            0f to Color.Transparent, 0.55f to Color.Transparent, 1f to Color(0xE6000000),
            center = Offset(w / 2f, h / 2f), radius = r.coerceAtLeast(1f)))
        // The silhouette crosses the frame over its eight ticks.
        val s = fx.silhouette
        if (s >= 0f) {
            val p = if (fx.silhouetteDir > 0) s else 1f - s
            val x = -0.1f * w + p * 1.2f * w
            val head = h * 0.07f
            drawCircle(Color(0xCC000000), head, Offset(x, h * 0.42f))
            drawRect(Color(0xCC000000), Offset(x - head * 1.4f, h * 0.42f + head), Size(head * 2.8f, h * 0.6f))
        }
        // Rewind: tracking lines that jump each tick.
        if (fx.rewind > 0f) {
            val rnd = Random(fx.frame)
            repeat(6) {
                val ly = rnd.nextFloat() * h
                drawRect(Color(0x40FFFFFF), Offset(0f, ly), Size(w, (2f + rnd.nextFloat() * 6f) * density))
            }
        }
        if (fx.flash > 0f) drawRect(Color.White.copy(alpha = fx.flash * 0.35f))
        if (fx.blackout > 0f) drawRect(Color.Black.copy(alpha = fx.blackout))
    }
}

package com.renrivio.haku_x.mc3

import androidx.compose.animation.core.animateFloat
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import kotlin.math.PI
import kotlin.math.sin
import kotlin.random.Random

/**
 * PROGRESS BAR — barra de progreso sobre una caja con la esquina inferior derecha recortada.
 * El relleno escala con [progress] (0..1).
 */
@Composable
fun Mc3ProgressBar(progress: Float, modifier: Modifier = Modifier) {
    // Solo la esquina inferior derecha va recortada. Forma y borde usan la MISMA shape → el borde
    // sigue el recorte.
    val shape = androidx.compose.foundation.shape.CutCornerShape(
        topStart = 0.dp, topEnd = 0.dp, bottomEnd = 6.dp, bottomStart = 0.dp)
    Box(modifier
        .height(14.dp)
        .clip(shape)                                               // fuerza el recorte
        .background(Color(0xB30B0B0B), shape)
        .border(1.dp, Mc3Colors.steel.copy(alpha = 0.5f), shape)) {
        Box(Modifier.fillMaxHeight()
            .fillMaxWidth(progress.coerceIn(0f, 1f))
            .background(Brush.horizontalGradient(
                listOf(Mc3Colors.bloodDeep, Mc3Colors.blood, Mc3Colors.bloodSoft))))
    }
}

/**
 * Ítem clickeable y enfocable con D-pad. Reporta el foco vía [onFocused].
 *
 * [selected] ENCIENDE la barra también SIN foco. El color lo da el [LocalMc3Tape] del host.
 *
 * [focusRequester], si se pasa, se adjunta al modificador para que el host pueda pedir el foco
 * explícitamente.
 */
@Composable
fun Mc3Button(text: String, onClick: () -> Unit, modifier: Modifier = Modifier,
              primary: Boolean = false, enabled: Boolean = true,
              selected: Boolean = false, onFocused: () -> Unit = {},
              focusRequester: androidx.compose.ui.focus.FocusRequester? = null) {
    // The same source must go to clickable. Otherwise focused and pressed never change.
    val src = remember { MutableInteractionSource() }
    val focused by src.collectIsFocusedAsState()
    val pressed by src.collectIsPressedAsState()
    // Encendido por foco, press, o por estar marcado/seleccionado.
    val on = enabled && (focused || pressed || selected)
    // Keyed on focused, this runs once on each focus gain and not on loss.
    LaunchedEffect(focused) { if (focused) onFocused() }
    Mc3TapeSelect(focused, pressed)
    // Altura mínima 44dp, atenuado si está deshabilitado; barra neutra ([mc3SelectionBar] con el
    // LocalMc3Tape del host), foco explícito opcional y click sin indicación.
    val m = modifier.heightIn(min = 44.dp).alpha(if (enabled) 1f else 0.45f)
        .mc3SelectionBar(on, LocalMc3Tape.current)
        .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
        .clickable(interactionSource = src, indication = null, enabled = enabled,
            role = Role.Button, onClick = onClick).padding(horizontal = 10.dp, vertical = 8.dp)
    Box(m, contentAlignment = Alignment.CenterStart) {
        Mc3TapeText(text.uppercase(), Mc3Type.button.copy(
            color = if (on) mc3BarTextColor else Mc3Colors.bone,
            shadow = if (on) null else Mc3Type.button.shadow), on)
    }
}

/**
 * Escena compartida: fondo (imagen, video ambiente si lo hay, o gradiente como fallback),
 * FX (motas + estelas) y velo de legibilidad. Recibe el contenido ya armado en su layout para
 * que cada pantalla conserve su columna/fila.
 *
 * [videoDirs] carpetas de `res/raw` que se prueban en orden ANTES de caer al gradiente.
 * Se elige el primero que exista.
 */
@Composable
fun Mc3Backdrop(streaks: Int, modifier: Modifier = Modifier,
                image: ImageBitmap? = null,
                useVideo: Boolean = true,
                videoDirs: List<String> = listOf("raw/sonidos_ui/video_ui"),
                sfx: Mc3Sfx? = null, pause: Boolean = false,
                content: @Composable BoxScope.() -> Unit) {
    val ctx = LocalContext.current
    // Lookup reruns only when useVideo or videoDirs change. The sequence is lazy, so directories
    // after the first match are never probed.
    val videoPath = remember(useVideo, videoDirs) {
        if (!useVideo) null
        else videoDirs.asSequence().mapNotNull { Mc3VideoAssets.find(ctx, it) }.firstOrNull()
    }
    // Si el video falla (onError del player), se cae al gradiente.
    var videoFailed by remember { mutableStateOf(false) }
    val scene: @Composable () -> Unit = { Box(modifier.fillMaxSize().background(Mc3Colors.night),
        // Alineado arriba-izquierda.
        contentAlignment = Alignment.TopStart) {
        // A given image always wins over the video, even when a video is found.
        if (image != null) {
            Image(image, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        } else if (videoPath != null && !videoFailed) {
            // LOOP ambiental. El onError deshace la decisión y el siguiente frame cae al `else`.
            Mc3VideoView(videoPath, Modifier.fillMaxSize(),
                true, true, true,
                onFailed = { videoFailed = true })
        } else {
            Box(Modifier.fillMaxSize().background(Brush.verticalGradient(
                0f to Color(0xFF030303), 0.55f to Color(0xFF141415),
                0.56f to Color(0xFF0A0A0A), 1f to Color(0xFF1E0D0D))))
        }
        // Box draws children in order: background, then FX, then the veil. Content comes last so
        // the veil never darkens it.
        AmbientFx(streaks)
        // LECTURA: oscurece TODO el backdrop, más FUERTE a la izquierda y suave al medio y a la derecha.
        Box(Modifier.fillMaxSize().background(Brush.horizontalGradient(
            0f to Color(0x73000000), 0.55f to Color(0x1A000000), 1f to Color(0x33000000))))
        content()
    } }
    // Efectos de cinta: solo si el menú pasa [sfx].
    if (sfx != null) Mc3TapeEffects(sfx, pause) { scene() } else scene()
}

/**
 * Línea divisoria blanca al ~25 % sobre el borde inferior.
 */
fun Modifier.mc3Divider(): Modifier = drawBehind {
    // The line is centered half a pixel above the bottom edge, so it hugs the last row instead of
    // being cut in half.
    drawLine(Color(0x40FFFFFF), Offset(0f, size.height - 0.5f),
             Offset(size.width, size.height - 0.5f), strokeWidth = 1.dp.toPx())
}

/**
 * PANEL — columna desplazable verticalmente, con 20dp de padding, que apila [content].
 */
@Composable
fun Mc3Panel(modifier: Modifier = Modifier,
             content: @Composable ColumnScope.() -> Unit) {
    Column(modifier.verticalScroll(rememberScrollState()).padding(20.dp),
           content = content)
}

/** Mota de fondo: posición normalizada, cantidad de vueltas del ciclo, tamaño (dp) y brillo base. */
private data class Spark(val x: Float, val y: Float, val laps: Int, val radius: Float, val alpha: Float)
/** Estela: posición normalizada, largo (fracción del alto), vueltas por ciclo y grosor (dp). */
private data class Streak(val x: Float, val y: Float, val length: Float, val laps: Int, val width: Float)

/**
 * Fondo animado: tres resplandores desfasados que barren de derecha a izquierda, motas que
 * titilan y estelas que caen, todo derivado de un único reloj t (0→1 cada 9 s).
 */
@Composable
fun AmbientFx(streakCount: Int) {
    // Datos fijos (Random con semilla vía remember).
    val sparks = remember { val r = Random(11); List(46) {
        // Laps are 1 to 3, radius is 1.2 to 3.6 dp and alpha is 0.25 to 0.85. The fixed seed gives
        // the same layout every time.
        Spark(r.nextFloat(), r.nextFloat(), 1 + r.nextInt(3), 1.2f + r.nextFloat() * 2.4f, 0.25f + r.nextFloat() * 0.6f)
    } }
    /**
     * A fixed seed with a key on streakCount means each streak consumes the same draws. Growing
     * the count from 5 to 8 keeps the first 5 streaks and adds 3.
     */
    val streaks = remember(streakCount) { val r = Random(23); List(streakCount) {
        // Length is 3 to 8 % of h, laps are 4 to 8 and width is 0.8 to 1.8 dp.
        Streak(r.nextFloat(), r.nextFloat(), 0.03f + r.nextFloat() * 0.05f, 4 + r.nextInt(5), 0.8f + r.nextFloat() * 1f)
    } }
    // Fuente ÚNICA de tiempo: las posiciones se envuelven con `% 1f`, así el ciclo cierra sin salto.
    val t by androidx.compose.animation.core.rememberInfiniteTransition(label = "mc3-fx").animateFloat(0f, 1f,
        androidx.compose.animation.core.infiniteRepeatable(
            androidx.compose.animation.core.tween(9_000, easing = androidx.compose.animation.core.LinearEasing),
            androidx.compose.animation.core.RepeatMode.Restart), label = "mc3-fx-clock")
    androidx.compose.foundation.Canvas(Modifier.fillMaxSize()) {
        val w = size.width; val h = size.height
        val d = density                             // dp → px (partículas en dp, geometría en px)
        // RESPLANDOR: tres capas desfasadas que barren de derecha a izquierda.
        repeat(3) { i ->
            val phase = (t + i / 3f) % 1f
            // X runs from 1.15·w at phase 0 to -0.15·w at phase 1, so each glow enters and leaves
            // off screen.
            val glowX = w * (1.15f - phase * 1.30f)
            // Over one phase the argument advances by 2π, so the height is the same at both ends
            // of the cycle. It wobbles ±8 % of h around 66 %.
            val glowY = h * (0.66f + sin((2f * phase + i) * PI.toFloat()) * 0.08f)
            // Radii are 0.5·h, 0.6·h and 0.7·h.
            val radius = h * (0.50f + i * 0.10f)
            // The alpha is 0 at phase 0 and at phase 1, so a layer is invisible when its phase
            // wraps and the restart does not show. It peaks at 0.13 when phase is 0.5.
            val glowAlpha = 0.13f * sin(phase * PI.toFloat())
            val glow = Brush.radialGradient(
                listOf(Color(0xFFB4B4B4).copy(alpha = glowAlpha), Color.Transparent),
                Offset(glowX, glowY), radius)
            drawCircle(glow, radius, Offset(glowX, glowY))
        }
        // MOTAS: suben en diagonal y titilan.
        for (s in sparks) {
            // Kotlin's % keeps the sign of the dividend, so adding 1 and taking % 1 again keeps
            // the result in [0, 1). For example, 0.2 - 0.5 gives -0.3, which becomes 0.7. About half
            // as many whole widths as laps (1, 1, 2), so x also closes the cycle without a jump.
            val x = ((s.x - t * ((s.laps + 1) / 2)) % 1f + 1f) % 1f
            val y = ((s.y - t * s.laps) % 1f + 1f) % 1f
            // Twinkle stays between 0.2 and 1.0. The integer laps make the sine argument advance
            // by a whole multiple of 2π per cycle, so it matches across the clock restart.
            val twinkle = 0.6f + 0.4f * sin((t * s.laps * 2f + s.x * 3f) * PI.toFloat())
            val mote = Mc3Colors.steel.copy(alpha = s.alpha * twinkle * 0.6f)
            // Radius is in dp and is scaled by d into pixels.
            drawCircle(mote, s.radius * d, Offset(x * w, y * h))
        }
        // ESTELAS: caen `laps` alturas de pantalla por ciclo, inclinadas.
        for (s in streaks) {
            val y = ((s.y + t * s.laps) % 1f + 1f) % 1f
            // Near y = 1 the tail extends past h. Only the top wraps.
            val top = y * h; val bottom = top + s.length * h
            val line = Brush.verticalGradient(
                listOf(Color.Transparent, Color(0xFFC4C4C4).copy(alpha = 0.40f), Color.Transparent),
                top, bottom)
            // The bottom end shifts left by 15 % of the streak's length in pixels.
            drawLine(line, Offset(s.x * w, top), Offset(s.x * w - (bottom - top) * 0.15f, bottom), strokeWidth = s.width * d)
        }
    }
}

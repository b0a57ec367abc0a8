package com.renrivio.haku_x.mc3

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.isSpecified
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.text
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import kotlin.random.Random
import kotlinx.coroutines.delay

/**
 * The running tape effects as the menus see them ([CamFx] is the one that runs). Rows and buttons
 * read it to light their bars and text, and call it on focus and toggles.
 */
interface Mc3Tape {
    /** Tick counter of the effects loop. */
    var frame: Int
    /** True during a short corruption burst. */
    var corrupt: Boolean
    /** Reduce effects: no flicker, shake, corruption or silhouettes. */
    var reduced: Boolean
    /** Ticks left of a cut through the selection bar. */
    var cut: Int
    /** Chromatic aberration strength, in dp. */
    var aberration: Float

    /** A row or button got focus or was pressed. */
    fun onSelect()

    /** A switch or choice was toggled. */
    fun onToggle()

    /** The tick of a switch row: the toggle's cue. */
    fun tick() = onToggle()
}

/** What menus see when no tape effects run around them: nothing moves and nothing sounds. */
private class StillTape : Mc3Tape {
    override var frame = 0
    override var corrupt = false
    override var reduced = true
    override var cut = 0
    override var aberration = 0f
    override fun onSelect() {}
    override fun onToggle() {}
}

/** The tape of the nearest [Mc3TapeEffects]. */
val LocalMc3Tape = compositionLocalOf<Mc3Tape> { StillTape() }

/** Whether the [Mc3OptionRow] around this content is lit. */
val LocalMc3RowActive = compositionLocalOf { false }

/** Glyphs a glitched character turns into. */
private const val GLITCH = "█▓▒░#%&@$/\\<>?!"

/** [text] with about a third of its visible characters swapped for glitch glyphs. */
fun glitchText(text: String, random: Random = Random): String =
    buildString(text.length) {
        for (c in text) append(if (!c.isWhitespace() && random.nextInt(3) == 0) GLITCH[random.nextInt(GLITCH.length)] else c)
    }

/** Tells the tape about focus and presses of an item, once per gain. */
@Composable
fun Mc3TapeSelect(focused: Boolean, pressed: Boolean) {
    val tape = LocalMc3Tape.current
    LaunchedEffect(focused, pressed) { if (focused || pressed) tape.onSelect() }
}

/**
 * The selection plate: a bone bar behind a lit item. While the tape cuts, a slice of the bar
 * slips sideways (not with reduced effects).
 */
fun Modifier.mc3SelectionBar(on: Boolean, tape: Mc3Tape): Modifier = drawBehind {
    if (!on) return@drawBehind
    drawRect(Mc3Colors.bone)
    val cut = tape.cut
    if (cut > 0 && !tape.reduced) {
        // The slice sits lower as the cut runs out, and slips by up to 6 dp.
        val top = size.height * (0.15f + 0.15f * (4 - cut.coerceAtMost(4)))
        val h = size.height * 0.18f
        drawRect(Mc3Colors.night, Offset(0f, top), Size(size.width, h))
        drawRect(Mc3Colors.bone, Offset(cut * 1.5f * density, top), Size(size.width, h))
    }
}

/**
 * Text of a tape item. While [lit], the running tape adds its chromatic fringes (red and cyan
 * copies [Mc3Tape.aberration] dp apart) and, during a cut, a sideways slip; reduced effects draw
 * the plain text. Only the text itself is exposed to accessibility.
 */
@Composable
fun Mc3TapeText(text: String, style: TextStyle, lit: Boolean, modifier: Modifier = Modifier) {
    val tape = LocalMc3Tape.current
    val fx = lit && !tape.reduced
    val slip = if (fx && tape.cut > 0) (tape.cut * 1.5f).dp else 0.dp
    Box(modifier.clearAndSetSemantics { this.text = AnnotatedString(text) }) {
        if (fx) {
            val a = tape.aberration.dp
            val ghost = style.copy(shadow = null)
            Text(text, Modifier.offset(x = slip - a), style = ghost.copy(color = Color(0x99FF2A2A)))
            Text(text, Modifier.offset(x = slip + a), style = ghost.copy(color = Color(0x8832E0FF)))
        }
        Text(text, Modifier.offset(x = slip), style = style)
    }
}

/**
 * A setting row's title: bar text colour while the row around it ([LocalMc3RowActive]) is lit,
 * otherwise [style] as given.
 */
@Composable
fun Mc3RowText(text: String, style: TextStyle, modifier: Modifier = Modifier) {
    val lit = LocalMc3RowActive.current
    val color = if (style.color.isSpecified) style.color else Mc3Colors.bone
    Mc3TapeText(text, style.copy(color = if (lit) mc3BarTextColor else color, shadow = if (lit) null else style.shadow),
        lit, modifier)
}

/**
 * A line that arrives late: it fades in a moment after its row (at once with reduced effects),
 * and follows the row's lit state like [Mc3RowText].
 */
@Composable
fun Mc3LateText(text: String, style: TextStyle, modifier: Modifier = Modifier) {
    val tape = LocalMc3Tape.current
    var shown by remember { mutableStateOf(tape.reduced) }
    LaunchedEffect(Unit) { delay(160); shown = true }
    val alpha by animateFloatAsState(if (shown) 1f else 0f, tween(if (tape.reduced) 0 else 260), label = "mc3-late")
    val lit = LocalMc3RowActive.current
    Text(text, modifier.alpha(alpha), style = if (lit) style.copy(color = mc3BarTextColor, shadow = null) else style)
}

/**
 * Text that the tape corrupts: during a corruption burst ([Mc3Tape.corrupt]) a different third of
 * its characters glitches each tick. Plain with reduced effects; accessibility reads the text.
 */
@Composable
fun Mc3CorruptingText(text: String, style: TextStyle, modifier: Modifier = Modifier) {
    val tape = LocalMc3Tape.current
    val shown = if (tape.corrupt && !tape.reduced) glitchText(text, Random(tape.frame)) else text
    Text(shown, modifier.clearAndSetSemantics { this.text = AnnotatedString(text) }, style = style)
}

/**
 * A value readout that glitches for three ticks (120 ms) each time [text] changes; a plain change
 * with reduced effects.
 */
@Composable
fun Mc3GlitchValue(text: String, style: TextStyle, modifier: Modifier = Modifier) {
    val tape = LocalMc3Tape.current
    var shown by remember { mutableStateOf(text) }
    LaunchedEffect(text) {
        if (shown != text && !tape.reduced) {
            repeat(3) { shown = glitchText(text); delay(40) }
        }
        shown = text
    }
    Text(shown, modifier.clearAndSetSemantics { this.text = AnnotatedString(text) }, style = style)
}

package com.renrivio.haku_x.mc3

import androidx.annotation.StringRes
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renrivio.haku_x.R
import com.renrivio.haku_x.data.AppPrefs
import kotlinx.coroutines.delay

/** The loading animation's 30 s, in five phases of six seconds, each with a title and a subtitle. */
object Mc3Timing {
    class Phase(@StringRes val title: Int, @StringRes val subtitle: Int, val startMs: Long)

    val phases = listOf(
        Phase(R.string.mc3_phase1_title, R.string.mc3_phase1_sub, 0L),
        Phase(R.string.mc3_phase2_title, R.string.mc3_phase2_sub, 6_000L),
        Phase(R.string.mc3_phase3_title, R.string.mc3_phase3_sub, 12_000L),
        Phase(R.string.mc3_phase4_title, R.string.mc3_phase4_sub, 18_000L),
        Phase(R.string.mc3_phase5_title, R.string.mc3_phase5_sub, 24_000L),
    )

    /** Index in [phases] of the phase running at [elapsedMs]; the first before 0, the last after 30 s. */
    fun phaseAt(elapsedMs: Long): Int = phases.indexOfLast { elapsedMs >= it.startMs }.coerceAtLeast(0)
}

/**
 * The camcorder's scene card in the bottom-right corner: a blinking REC dot and the tape counter
 * since the card was shown (the dot stays lit with reduced effects).
 */
@Composable
fun BoxScope.Mc3SceneCard() {
    val context = LocalContext.current
    val reduced = remember { runCatching { AppPrefs(context).mc3ReduceEffects }.getOrDefault(false) }
    var ms by remember { mutableLongStateOf(0L) }
    LaunchedEffect(Unit) {
        while (true) { delay(500); ms += 500 }
    }
    val s = ms / 1000
    Row(
        Modifier.align(Alignment.BottomEnd).safeDrawingPadding().padding(16.dp)
            .background(Mc3Colors.night.copy(alpha = 0.55f)).padding(horizontal = 8.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val on = reduced || (ms / 500) % 2 == 0L
        Box(Modifier.size(8.dp).alpha(if (on) 1f else 0.15f).background(Mc3Colors.bloodSoft, CircleShape))
        Spacer(Modifier.width(6.dp))
        Text(
            "REC  SP %d:%02d:%02d".format(s / 3600, s / 60 % 60, s % 60),
            style = Mc3Type.small.copy(color = Mc3Colors.bone, fontSize = 11.sp, letterSpacing = 1.5.sp),
        )
    }
}

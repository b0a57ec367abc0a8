package com.renrivio.haku_x.mc3

import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.delay

/**
 * Press animation on the play gate: `kick` snaps to 8 and counts down every 40 ms,
 * then rests at 0.
 */
suspend fun runCamPlayGateKick(kick: MutableIntState) {
    // Sets 8 down to 1, 40 ms apart, which is about 320 ms before resting at 0.
    repeat(8) {
        kick.intValue = 8 - it
        delay(40L)
    }
    kick.intValue = 0
}

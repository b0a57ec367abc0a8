package com.renrivio.haku_x.overlay

import androidx.compose.runtime.MutableState
import com.renrivio.haku_x.mc3.Mc3Sfx
import kotlin.random.Random
import kotlinx.coroutines.delay

/**
 * Flicker de `stalling` + corte, y tras 100–200ms ejecuta `resume`.
 */
internal suspend fun stallThenResume(
    sfx: Mc3Sfx,
    resume: () -> Unit,
    stalling: MutableState<Boolean>,
) {
    stalling.value = true
    sfx.glitch()
    // The upper bound is exclusive, so the pause is 100–200 ms inclusive.
    delay(Random.nextLong(100, 201))
    stalling.value = false
    resume()
}

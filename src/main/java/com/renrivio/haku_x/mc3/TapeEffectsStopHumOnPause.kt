package com.renrivio.haku_x.mc3

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

/** Stops the hum when the tape effects pause or leave composition. */
class TapeEffectsStopHumOnPause(
    val scope: LifecycleResumePauseEffectScope,
    private val sfx: Mc3Sfx,
) : LifecyclePauseOrDisposeEffectResult {
    /**
     * This runs on both pause and dispose, so no hum outlives the effects.
     */
    override fun runPauseOrOnDisposeEffect() {
        sfx.stopHum()
    }
}

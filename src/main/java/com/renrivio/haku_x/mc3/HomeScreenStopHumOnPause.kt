package com.renrivio.haku_x.mc3

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

/** Stops the hum when the home screen pauses or leaves composition. */
class HomeScreenStopHumOnPause(
    val scope: LifecycleResumePauseEffectScope,
    private val sfx: Mc3Sfx,
) : LifecyclePauseOrDisposeEffectResult {
    /**
     * This runs on pause and on dispose, so the hum stops either way.
     */
    override fun runPauseOrOnDisposeEffect() {
        sfx.stopHum()
    }
}

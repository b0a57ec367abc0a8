/*
 * Pauses the view model's music when the lifecycle pauses or the effect is disposed.
 */
package com.renrivio.haku_x.mc3

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult

class Mc3PauseOrDisposeResult(private val vm: Mc3ViewModel) : LifecyclePauseOrDisposeEffectResult {
    override fun runPauseOrOnDisposeEffect() {
        vm.music.pause()
    }
}

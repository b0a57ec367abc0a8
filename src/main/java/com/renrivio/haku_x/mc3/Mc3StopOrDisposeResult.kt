/*
 * Forwards a lifecycle stop, or disposal of the effect, to the view model's onStopped().
 */
package com.renrivio.haku_x.mc3

import androidx.lifecycle.compose.LifecycleStopOrDisposeEffectResult

class Mc3StopOrDisposeResult(private val vm: Mc3ViewModel) : LifecycleStopOrDisposeEffectResult {
    override fun runStopOrDisposeEffect() {
        vm.onStopped()
    }
}

/*
 * On dispose, lifts the music silence and resumes the music only while the stage is HOME.
 */
package com.renrivio.haku_x.mc3

import androidx.compose.runtime.DisposableEffectResult

class Mc3VerifyDisposeResult(private val vm: Mc3ViewModel) : DisposableEffectResult {
    override fun dispose() {
        vm.music.setSilenced(false)
        if (vm.state.value.stage == Mc3Stage.HOME) vm.music.resume()
    }
}

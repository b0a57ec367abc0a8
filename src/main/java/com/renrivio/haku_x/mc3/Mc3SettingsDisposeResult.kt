/*
 * On dispose, clears the view model's notice through clearNotice().
 */
package com.renrivio.haku_x.mc3

import androidx.compose.runtime.DisposableEffectResult

class Mc3SettingsDisposeResult(private val vm: Mc3ViewModel) : DisposableEffectResult {
    override fun dispose() {
        vm.clearNotice()
    }
}

/*
 * A dispose result whose dispose step does nothing when the effect leaves composition.
 */
package com.renrivio.haku_x.mc3

import androidx.compose.runtime.DisposableEffectResult

class Mc3ImmersiveDisposeResult : DisposableEffectResult {
    override fun dispose() {
    }
}

package com.renrivio.haku_x.ui.controllers

import androidx.compose.runtime.DisposableEffectResult
import com.renrivio.haku_x.input.InputCapture

/** Detaches the capture listener when the mapping screen leaves composition. */
class ControllerMappingScreenOnDispose(
) : DisposableEffectResult {
    override fun dispose() {
        // This clears the shared listener unconditionally, even if another owner set it since.
        InputCapture.listener = null
    }
}

package com.renrivio.haku_x.overlay

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Navigation for the pause page. Composables mutate it on taps; padsVersion is a
 *  counter observed by the composables. */
class PauseState {
    var screen by mutableStateOf<Screen>(Screen.Root)
    var padsVersion by mutableIntStateOf(0)
    /**
     * This is a plain field rather than observed state, so changing it never triggers
     * recomposition.
     */
    var resumeStalled = false

    /** Pop one level: Pick -> Pads, any other screen -> Root. @return false at Root. */
    fun back(): Boolean {
        if (screen == Screen.Root) return false
        // Leaving Pick returns to Pads. Pads and every other screen return to Root.
        screen = if (screen is Screen.Pick) Screen.Pads else Screen.Root
        return true
    }
}

package com.renrivio.haku_x.mc3

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/** Eject gesture: "EJECT" OSD and the eject sound, then exit after 900 ms. */
suspend fun runEjectThenExit(sfx: Mc3Sfx, onExit: () -> Unit, osd: MutableState<Osd>) {
    osd.value = Osd.EJECT
    sfx.eject()
    delay(900)
    // The OSD is left at EJECT, not reset, before exiting.
    onExit()
}

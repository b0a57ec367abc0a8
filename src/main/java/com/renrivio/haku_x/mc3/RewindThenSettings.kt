package com.renrivio.haku_x.mc3

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/** Rewind gesture: "REW" OSD, the rewind effect and sound for 550 ms, then the
 *  Settings sheet opens and the OSD returns to PLAY. */
suspend fun runRewindThenSettings(
    fx: CamFx,
    sfx: Mc3Sfx,
    onSettings: () -> Unit,
    osd: MutableState<Osd>,
) {
    osd.value = Osd.REW
    fx.startRewind(550)
    sfx.rewind()
    // This matches the 550 ms given to startRewind, so Settings opens as the effect ends.
    delay(550)
    onSettings()
    osd.value = Osd.PLAY
}

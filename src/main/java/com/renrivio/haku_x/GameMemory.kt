package com.renrivio.haku_x

import android.content.ComponentCallbacks2
import com.renrivio.haku_x.mc3.Mc3Assets

/** Memory the front end holds that the running game needs more: the decoded MC3 pictures. */
object GameMemory {

    /** System memory pressure: once the UI is hidden or worse, the decoded pictures are dropped. */
    fun onTrim(level: Int) {
        if (level >= ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) Mc3Assets.clear()
    }

    /** Before the core starts: drops the launcher's pictures and asks for a collection. */
    fun releaseForGame() {
        Mc3Assets.clear()
        System.gc()
    }
}

package com.renrivio.haku_x

import android.content.Context
import java.io.File

/** Where the picture held while the core starts is kept (e.g. a save state's screenshot). */
object RelaunchActivity {
    fun heldFrame(context: Context): File = File(context.cacheDir, "held_frame.png")
}

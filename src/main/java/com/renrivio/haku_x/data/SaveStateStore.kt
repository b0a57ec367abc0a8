package com.renrivio.haku_x.data

import android.content.Context
import java.io.File

/**
 * One game's save states, kept by the core under the game's key: slot N is `slotN.state` with its
 * screenshot `slotN.png`.
 */
class SaveStateStore(context: Context, gameKey: String) {
    private val dir = File(context.filesDir, "savestates/" + gameKey.replace(Regex("[^A-Za-z0-9._-]"), "_"))

    /** The slots that hold a state, in order. */
    fun slots(): List<Int> =
        (dir.listFiles() ?: emptyArray()).filter { it.isFile }.mapNotNull { slotOf(it.path) }.sorted()

    fun state(index: Int): File = File(dir, "slot$index.state")

    fun thumb(index: Int): File = File(dir, "slot$index.png")

    companion object {
        private val STATE = Regex("""^slot(\d+)\.state$""")

        /** The slot a state file belongs to; null when it is not a slot's state. */
        fun slotOf(state: String): Int? =
            STATE.find(File(state).name)?.groupValues?.get(1)?.toIntOrNull()
    }
}

package com.renrivio.haku_x.data

import android.content.Context
import androidx.core.content.edit
import org.json.JSONArray
import java.io.File

/**
 * Equality compares every field, including the order of code entries.
 */
data class CheatInfo(
    val name: String,
    val note: String,
    val once: Boolean,
    val code: List<String>,
)

/**
 * One game's mods: the [CheatInfo] list kept in files/cheats/<game key>.json (a JSON array of
 * objects with name, note, once and the code lines) and which of them are switched on, by name.
 * [enabled] is what the core is given when the game boots.
 */
class Cheats(context: Context, private val gameKey: String) {
    private val sp = context.getSharedPreferences("cheats_on", Context.MODE_PRIVATE)

    /** The list's file; the key is made safe for a file name (path keys hold '/' and ':'). */
    val file = File(context.filesDir, "cheats/" + gameKey.replace(Regex("[^A-Za-z0-9._-]"), "_") + ".json")

    /** The game's mods in file order; none when there is no file or it cannot be read. */
    fun list(): List<CheatInfo> = try {
        val a = JSONArray(file.readText())
        List(a.length()) { i ->
            val o = a.getJSONObject(i)
            val code = o.optJSONArray("code")
            CheatInfo(
                o.getString("name"),
                o.optString("note"),
                o.optBoolean("once"),
                List(code?.length() ?: 0) { code!!.getString(it) },
            )
        }
    } catch (_: Exception) {
        emptyList()
    }

    private fun on(): Set<String> = sp.getStringSet(gameKey, null) ?: emptySet()

    fun isOn(cheat: CheatInfo): Boolean = cheat.name in on()

    fun setOn(cheat: CheatInfo, value: Boolean) = sp.edit {
        putStringSet(gameKey, if (value) on() + cheat.name else on() - cheat.name)
    }

    /** The mods switched on, in list order. */
    fun enabled(): List<CheatInfo> = on().let { names -> list().filter { it.name in names } }
}

package com.renrivio.haku_x.data

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import org.json.JSONObject

/**
 * Keeps what was read from each disc, per game Uri, so a later search does not reread the image.
 * An entry only counts while the file still has the size it had when it was read.
 */
class DiscInfoCache(context: Context) {
    private val appContext = context.applicationContext ?: context
    private val sp: SharedPreferences = appContext.getSharedPreferences("disc_info_cache", Context.MODE_PRIVATE)

    /** The stored info for [game], or null when it was never read or the file changed size. */
    fun cached(game: Game): DiscInfo? {
        val json = sp.getString(game.uri.toString(), null) ?: return null
        return try {
            val o = JSONObject(json)
            if (o.getLong("size") != game.sizeBytes) return null
            DiscInfo(
                o.getLong("titleId"),
                o.getLong("version"),
                if (o.has("title")) o.getString("title") else null,
                o.getLong("offset"),
            )
        } catch (_: Exception) {
            null
        }
    }

    /** Reads the disc itself and stores the result; null when the image cannot be read. */
    fun read(game: Game): DiscInfo? {
        val info = DiscInfo.read(appContext, game.uri)
        sp.edit {
            if (info == null) remove(game.uri.toString())
            else putString(
                game.uri.toString(),
                JSONObject().put("size", game.sizeBytes).put("titleId", info.titleId)
                    .put("version", info.version).put("title", info.title)
                    .put("offset", info.partitionOffset).toString(),
            )
        }
        return info
    }
}

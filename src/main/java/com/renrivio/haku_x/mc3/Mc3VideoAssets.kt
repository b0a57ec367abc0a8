package com.renrivio.haku_x.mc3

import android.content.Context
import android.util.Log
import java.io.IOException

/**
 * Video clips bundled in the APK assets.
 */
object Mc3VideoAssets {

    /** Recognised video extensions. */
    private val EXTENSIONS = setOf("mp4", "m4v", "webm", "mkv", "3gp")

    /**
     * First video file under asset [dir] as a relative asset path, or null.
     * First in lexicographic filename order.
     */
    fun find(context: Context, dir: String): String? {
        return try {
            // A null listing means no video. An empty folder gives an empty list, so minOrNull
            // also returns null.
            val entries = context.assets.list(dir) ?: return null
            // The extension match ignores case, and names without a dot are skipped. For example,
            // "b.MP4" and "a.webm" both match, and "a.webm" wins.
            entries
                .filter { it.substringAfterLast('.', "").lowercase() in EXTENSIONS }
                .minOrNull()
                ?.let { "$dir/$it" }
        } catch (e: IOException) {
            // Scanning is best-effort; an unlistable folder just yields no video.
            Log.w("hakuX-mc3", "video folder $dir could not be listed", e)
            null
        }
    }

    fun hasIntro(context: Context): Boolean = find(context, "raw/video") != null
}

package com.renrivio.haku_x.data

import android.content.Context
import android.util.Log
import com.renrivio.haku_x.BuildConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * Asks the update server (its address is [AppPrefs.updateServer]) for the app's latest release.
 */
object Updates {
    /** A release as the server describes it: its version, what changed and where to get it. */
    data class Release(val version: String, val notes: String, val url: String)

    fun installedVersion(context: Context): String =
        runCatching { context.packageManager.getPackageInfo(context.packageName, 0).versionName }
            .getOrNull() ?: BuildConfig.VERSION_NAME

    /**
     * The latest release of [context]'s package when it is newer than the installed one; null when
     * the installed one is the latest, the server has none, or it cannot be reached.
     */
    suspend fun check(context: Context): Release? = withContext(Dispatchers.IO) {
        val server = AppPrefs(context).updateServer.trimEnd('/')
        try {
            val conn = URL("$server/releases/${context.packageName}/latest").openConnection() as HttpURLConnection
            conn.connectTimeout = 10_000
            conn.readTimeout = 10_000
            try {
                if (conn.responseCode == HttpURLConnection.HTTP_NOT_FOUND) return@withContext null
                val o = JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
                newerRelease(
                    installedVersion(context),
                    Release(o.getString("version"), o.optString("notes"), o.optString("url")),
                )
            } finally {
                conn.disconnect()
            }
        } catch (e: Exception) {
            Log.w("hakuX-update", "update check at $server failed", e)
            null
        }
    }

    /** [latest] when its version is newer than [installed], compared number by number. */
    fun newerRelease(installed: String, latest: Release): Release? {
        fun numbers(v: String) = v.split(Regex("[^0-9]+")).filter { it.isNotEmpty() }.map { it.toLong() }
        val a = numbers(latest.version)
        val b = numbers(installed)
        for (i in 0 until maxOf(a.size, b.size)) {
            val x = a.getOrElse(i) { 0L }
            val y = b.getOrElse(i) { 0L }
            if (x != y) return if (x > y) latest else null
        }
        return null
    }
}

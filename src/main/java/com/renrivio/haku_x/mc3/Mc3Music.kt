/*
 * Plays one looping music track through a MediaPlayer that is built on first resume() and prepared
 * asynchronously. resume() and pause() only record intent in wanted until preparation finishes;
 * the prepared listener then starts playback if the music is still wanted, so a pause() during
 * preparation wins. A disabled preference, an IllegalStateException or a player error all go
 * through release(), and the next resume() builds a fresh player. setSilenced(true) blocks
 * resume() until it is cleared.
 */
package com.renrivio.haku_x.mc3

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.util.Log
import com.renrivio.haku_x.data.AppPrefs

/**
 * Looping background music on a single MediaPlayer that can be paused and resumed.
 */
class Mc3Music(context: Context) {
    private val app = context.applicationContext
    private var player: MediaPlayer? = null
    private var prepared = false
    /**
     * Latest resume/pause intent, read by the prepared listener when the asynchronous preparation
     * completes.
     */
    private var wanted = false

    @Volatile private var silenced = false

    /** While silenced, resume() does nothing, so a late resume can't bring the music back. */
    fun setSilenced(value: Boolean) {
        silenced = value
        if (value) pause()
    }

    fun resume() {
        if (silenced) return
        // With the preference off, the player is freed rather than paused, so turning it back on
        // rebuilds it.
        if (!AppPrefs(app).mc3Music) { release(); return }
        wanted = true
        val p = player
        if (p == null) create()
        else if (prepared) try { if (!p.isPlaying) p.start() } catch (_: IllegalStateException) { release() }
    }

    fun pause() {
        wanted = false
        val p = player ?: return
        // Before preparation there is nothing to pause; wanted = false above keeps the prepared
        // listener from starting it.
        if (!prepared) return
        try { if (p.isPlaying) p.pause() } catch (_: IllegalStateException) { release() }
    }

    fun release() {
        wanted = false
        prepared = false
        val p = player ?: return
        // Cleared before release(), so later calls see no player even if release() throws.
        player = null
        try { p.release() } catch (e: Exception) { Log.w(TAG, "music release", e) }
    }

    private fun create() {
        val id = Mc3Assets.rawId(app, "mc3_music")
        if (id == 0) return
        val mp = MediaPlayer()
        try {
            val afd = app.resources.openRawResourceFd(id) ?: run { mp.release(); return }
            afd.use { mp.setDataSource(it.fileDescriptor, it.startOffset, it.length) }
            mp.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build()
            )
            mp.isLooping = true
            mp.setOnPreparedListener {
                prepared = true
                if (wanted) try { it.start() } catch (_: IllegalStateException) { release() }
            }
            mp.setOnErrorListener { _, what, extra ->
                Log.w(TAG, "music error $what/$extra")
                // Returning true marks the error as handled, and the player is already released.
                release()
                true
            }
            player = mp
            // Stays false until the prepared listener runs; resume() and pause() skip the player
            // until then.
            prepared = false
            mp.prepareAsync()
        } catch (e: Exception) {
            Log.w(TAG, "music could not start", e)
            try { mp.release() } catch (_: Exception) {}
            player = null
            prepared = false
        }
    }

    private companion object { const val TAG = "hakuX-mc3" }
}

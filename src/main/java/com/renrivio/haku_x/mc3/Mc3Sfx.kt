/*
 * Plays short game sound effects and two looping background beds from one SoundPool that is built
 * on first use. Building the pool queues every named raw sample for loading. A sample plays only
 * after its load-complete callback records it as loaded, and that callback also starts beds
 * requested before loading finished. Beds are reference-counted through startHum() and stopHum(),
 * and setEnabled() stops or restarts them. The pool, sample maps and counter are guarded by
 * synchronizing on the instance, including inside the SoundPool callback.
 */
package com.renrivio.haku_x.mc3

import android.content.Context
import android.media.AudioAttributes
import android.media.SoundPool
import android.util.Log

class Mc3Sfx(context: Context) {
    private val app = context.applicationContext
    private var pool: SoundPool? = null
    /**
     * Resource name to SoundPool sample id, filled as each load is queued.
     */
    private val samples = HashMap<String, Int>()
    /**
     * Sample ids whose load finished with status 0; only these are ever played.
     */
    private val loaded = HashSet<Int>()
    /**
     * Bed name to looping stream id; it keeps a bed from being started twice and lists what
     * stopBedsLocked() must stop.
     */
    private val streams = HashMap<String, Int>()
    private var bedUsers = 0

    @Volatile private var enabled = true

    private val bedsWanted: Boolean
        get() = bedUsers > 0

    fun setEnabled(value: Boolean) {
        enabled = value
        synchronized(this) {
            // Disabling stops the streams but keeps bedUsers, so re-enabling restarts the beds if
            // any user remains.
            if (!value) stopBedsLocked() else if (bedsWanted) {
                ensurePool()
                startBedsLocked()
            }
        }
    }

    /** Reference-counted: beds play while at least one user has asked for them. */
    fun startHum() {
        synchronized(this) {
            // Counted even when disabled or when the pool fails, so a later setEnabled(true) or
            // load completion can still start the beds.
            bedUsers++
            if (!enabled || ensurePool() == null) return
            startBedsLocked()
        }
    }

    fun stopHum() {
        synchronized(this) {
            // The guard keeps extra stops from going negative: one start followed by two stops
            // leaves 0.
            if (bedUsers > 0) bedUsers--
            if (bedUsers == 0) stopBedsLocked()
        }
    }

    fun click() = play("mc3_sfx_click", 1.0f, 1.00f)
    /** A choice taken: the click, a little lower, over a short static. */
    fun confirm() {
        play("mc3_sfx_click", 1.0f, 0.85f)
        play("mc3_sfx_static", 0.30f, 1.00f)
    }
    fun select() {
        // About 55% of calls play zoom at rate 0.92 to 1.12, the rest play focus at rate 0.95 to
        // 1.10.
        if (Math.random() < 0.55) {
            play("mc3_sfx_zoom", 0.60f, 0.92f + Math.random().toFloat() * 0.20f)
        } else {
            play("mc3_sfx_focus", 0.65f, 0.95f + Math.random().toFloat() * 0.15f)
        }
        play("mc3_sfx_static", 0.22f, 1.00f)
    }
    fun rewind() = play("mc3_sfx_rewind", 0.80f, 1.00f)
    fun eject() = play("mc3_sfx_eject", 0.95f, 1.00f)
    fun glitch() = play("mc3_sfx_glitch", 0.50f, 0.95f + Math.random().toFloat() * 0.10f)

    /** Low-pitched glitch with a mechanical thud. */
    fun toggle() {
        play("mc3_sfx_glitch", 0.70f, 0.72f + Math.random().toFloat() * 0.10f)
        play("mc3_sfx_thud", 0.22f, 1.30f)
    }

    /** One heartbeat pulse; [strength] 0..1 shifts the volume. */
    fun heartbeat(strength: Float) = play("mc3_sfx_heart", 0.35f + 0.50f * strength.coerceIn(0f, 1f), 1.00f)
    fun scare() {
        val name = listOf("mc3_sfx_scrape", "mc3_sfx_breath", "mc3_sfx_thud").random()
        // A random side, scaled to a pan magnitude between 0.55 and 1.0.
        val pan = if (Math.random() < 0.5) -1f else 1f
        play(name, 0.55f, 0.97f + Math.random().toFloat() * 0.06f,
            pan * (0.55f + Math.random().toFloat() * 0.45f))
    }

    fun scream() {
        val pan = if (Math.random() < 0.5) -1f else 1f
        play(SCREAMS.random(), 0.70f, 0.96f + Math.random().toFloat() * 0.08f,
            pan * (0.40f + Math.random().toFloat() * 0.50f))
    }

    /** Always the first scream, a little louder than the random ones. */
    fun firstScream() = play(SCREAMS.first(), 0.85f, 1.00f)

    /** Forget all beds and free the pool. */
    fun release() {
        synchronized(this) {
            bedUsers = 0
            streams.clear()
            // The counter and streams are cleared even without a pool; releasing the pool frees
            // its playing streams.
            val p = pool ?: return
            pool = null
            samples.clear()
            loaded.clear()
            try { p.release() } catch (e: Exception) { Log.w(TAG, "sfx release", e) }
        }
    }

    private fun play(name: String, volume: Float, rate: Float, pan: Float = 0f) {
        synchronized(this) {
            // Sounds are dropped silently when disabled, when the pool cannot be built, or when
            // the sample is missing or still loading.
            if (!enabled) return
            val p = ensurePool() ?: return
            val id = samples[name] ?: return
            if (id !in loaded) return
            // Manual stereo placement: panning attenuates the opposite channel.
            val left = volume * (if (pan > 0f) 1f - pan else 1f)
            val right = volume * (if (pan < 0f) 1f + pan else 1f)
            // Priority 1 and loop 0, so the sample plays once.
            p.play(id, left, right, 1, 0, rate)
        }
    }

    private fun startBedsLocked() {
        val p = pool ?: return
        for ((name, vol) in BEDS) {
            val id = samples[name] ?: continue
            // Loop -1 repeats forever. Beds already playing or not yet loaded are skipped, and the
            // load callback calls this again once they are loaded.
            if (name !in streams && id in loaded) streams[name] = p.play(id, vol, vol, 0, -1, 1f)
        }
    }

    private fun stopBedsLocked() {
        val p = pool
        // A failed stop is logged and the remaining streams are still stopped.
        if (p != null) for (s in streams.values) {
            try { p.stop(s) } catch (e: Exception) { Log.w(TAG, "bed stop", e) }
        }
        streams.clear()
    }

    private fun ensurePool(): SoundPool? {
        if (pool != null) return pool
        return try {
            val sp = SoundPool.Builder()
                .setMaxStreams(8)
                .setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_GAME)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build()
                )
                .build()
            // A non-zero status leaves the sample out of loaded, so it never plays.
            sp.setOnLoadCompleteListener { _, sampleId, status ->
                if (status != 0) return@setOnLoadCompleteListener
                // Inside this lambda, this is the Mc3Sfx instance, so the callback takes the same
                // lock as the public methods.
                synchronized(this) {
                    loaded.add(sampleId)
                    if (bedsWanted && enabled) startBedsLocked()
                }
            }
            // Assigned before loading starts, so a load callback that starts beds can find the
            // pool.
            pool = sp
            for (name in ALL) {
                val id = Mc3Assets.rawId(app, name)
                // A lookup result of 0 means the resource is absent, and that sound is skipped.
                if (id == 0) continue
                try {
                    val afd = app.resources.openRawResourceFd(id) ?: continue
                    // The file descriptor is closed once the load has been queued.
                    samples[name] = afd.use { sp.load(it, 1) }
                } catch (e: Exception) {
                    Log.w(TAG, "sfx $name could not be loaded", e)
                }
            }
            sp
        } catch (e: Exception) {
            Log.w(TAG, "sfx could not start", e)
            pool = null
            null
        }
    }

    private companion object {
        const val TAG = "hakuX-mc3"
        val SCREAMS = listOf("mc3_sfx_scream1", "mc3_sfx_scream2", "mc3_sfx_scream3")
        val ALL = listOf(
            "mc3_sfx_hum", "mc3_sfx_drone", "mc3_sfx_static", "mc3_sfx_click",
            "mc3_sfx_glitch", "mc3_sfx_heart", "mc3_sfx_scrape", "mc3_sfx_breath",
            "mc3_sfx_thud", "mc3_sfx_zoom", "mc3_sfx_focus", "mc3_sfx_rewind",
            "mc3_sfx_eject",
        ) + SCREAMS
        /**
         * Each bed's looping volume, applied equally to both channels.
         */
        val BEDS = listOf("mc3_sfx_hum" to 0.35f, "mc3_sfx_drone" to 0.30f)
    }
}

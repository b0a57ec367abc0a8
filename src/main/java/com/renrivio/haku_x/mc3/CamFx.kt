package com.renrivio.haku_x.mc3

import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlin.random.Random
import kotlinx.coroutines.delay

/*
    Camera effects driver: a 40ms tick loop that animates the scan band,
    flicker bursts, corruption, rewind shake, chromatic aberration, idle red
    tint and heartbeat/scare/scream cues. In pause mode it also closes the
    vignette over 30s and flashes a silhouette for 8 ticks.
*/
class CamFx(private val sfx: Mc3Sfx, private val pause: Boolean, reducedInit: Boolean) :
    Mc3Tape {
    override var frame by mutableIntStateOf(0)
    var band by mutableFloatStateOf(-1f)
    var flash by mutableFloatStateOf(0f)
    var blackout by mutableFloatStateOf(0f)
    var subliminal by mutableIntStateOf(-1)
    override var corrupt by mutableStateOf(false)
    override var reduced by mutableStateOf(reducedInit)
    var silhouette by mutableFloatStateOf(-1f)
    var silhouetteDir = 1; private set
    // Pause mode starts with the vignette partly closed.
    var vignetteClose by mutableFloatStateOf(if (pause) .25f else 0f)
    var shiftX by mutableFloatStateOf(0f)
    var shiftY by mutableFloatStateOf(0f)
    var redPulse by mutableFloatStateOf(0f)
    var idleRed by mutableFloatStateOf(0f)
    override var cut by mutableIntStateOf(0)
    var rewind by mutableFloatStateOf(0f)
    // Chromatic aberration strength: baseline, wider during the band and flickers, widest while rewinding.
    override var aberration by mutableFloatStateOf(1.6f)
    private val born = SystemClock.uptimeMillis()
    private var lastSelect = 0L
    private var lastTouch = SystemClock.uptimeMillis()
    private var bandStart = -1L
    private var flickerLeft = 0
    private var flickerKind = 0
    private var rewindUntil = 0L

    /* Ignored until 800ms after creation, and rate limited to one per 150ms. */
    override fun onSelect() {
        val now = SystemClock.uptimeMillis()
        if (now - born < 800 || now - lastSelect < 150) return
        lastSelect = now
        redPulse = 1f; cut = 3; lastTouch = now
        sfx.select()
    }

    /* Rewind shake stays on for the given number of milliseconds. */
    fun startRewind(ms: Long) {
        rewindUntil = SystemClock.uptimeMillis() + ms
    }

    override fun onToggle() {
        val now = SystemClock.uptimeMillis()
        redPulse = maxOf(redPulse, .8f)
        cut = 4
        // Setting lastSelect drops any select within 150ms after a toggle; the toggle itself is
        // never rate limited.
        lastTouch = now; lastSelect = now
        sfx.toggle()
    }

    suspend fun run(wordCount: Int) {
        val rnd = Random(SystemClock.uptimeMillis())
        val start = SystemClock.uptimeMillis()
        var nextBand = start + rnd.nextLong(4000, 8000)
        var nextFlicker = start + rnd.nextLong(2500, 7000)
        var nextBeat = start + 1500
        var nextScare = start + rnd.nextLong(9000, 20000)
        var nextScream = start + rnd.nextLong(25000, 45000)
        var nextCorrupt = start + rnd.nextLong(5000, 12000)
        var corruptLeft = 0
        var nextSilhouette = start + rnd.nextLong(15000, 35000)
        var silhouetteLeft = 0
        delay(40)
        while (true) {
            val now = SystemClock.uptimeMillis()
            frame++
            var sx = 0f
            var sy = 0f

            /* Scan band sweeping over 2.6s. */
            if (bandStart < 0 && now >= nextBand) bandStart = now
            if (bandStart >= 0) {
                val p = (now - bandStart) / 2600f
                if (p >= 1f) {
                    // The upper bound is exclusive, so the next band starts 10 to 15 seconds
                    // later.
                    bandStart = -1; band = -1f; nextBand = now + rnd.nextLong(10000, 15001)
                } else {
                    band = p; sx += rnd.nextFloat() * 3f - 1.5f
                }
            }

            /* Flicker events lasting 1-2 ticks. */
            if (flickerLeft > 0) {
                // The count drops before the effect is applied, so a burst of 1 shows for exactly
                // one tick. Flash, blackout and the word are cleared only here; the kind 0 shift
                // clears itself because sx restarts at zero each tick.
                if (--flickerLeft == 0) {
                    flash = 0f; blackout = 0f; subliminal = -1
                }
            } else if (now >= nextFlicker) {
                nextFlicker = now + rnd.nextLong(3000, 12000)
                // In reduced mode the schedule still advances but nothing fires.
                if (!reduced) {
                    flickerLeft = rnd.nextInt(1, 3)
                    /* 0 shift · 1 flash · 2 black · 3 flash with a subliminal word · 4 black with a subliminal word. */
                    flickerKind = rnd.nextInt(5)
                    // With no words, subliminal stays -1 and kinds 3 and 4 act as a plain flash or
                    // blackout.
                    if (flickerKind >= 3 && wordCount > 0) subliminal = rnd.nextInt(wordCount)
                    sfx.glitch()
                }
            }
            if (flickerLeft > 0) {
                when (flickerKind) {
                    0 -> sy += (if (rnd.nextBoolean()) 1f else -1f) * (8f + rnd.nextFloat() * 10f)
                    1, 3 -> flash = 1f
                    else -> blackout = .9f
                }
            }

            // rewindUntil is kept while reduced, so leaving reduced mode inside the window resumes
            // the shake.
            rewind = if (now < rewindUntil && !reduced) 1f else 0f
            if (rewind > 0f) {
                sx += rnd.nextFloat() * 10f - 5f; sy += rnd.nextFloat() * 4f - 2f
            }
            shiftX = sx; shiftY = sy
            // The order sets priority when effects overlap.
            aberration = when {
                rewind > 0f -> 5f
                flickerLeft > 0 -> 4f
                band >= 0f -> 2.6f
                else -> 1.6f
            }

            /* Short corruption bursts of 2-4 ticks. */
            if (corruptLeft > 0) {
                if (--corruptLeft == 0) {
                    corrupt = false
                }
            } else if (now >= nextCorrupt && !reduced) {
                corrupt = true; corruptLeft = rnd.nextInt(2, 5)
                nextCorrupt = now + rnd.nextLong(5000, 14000)
            }

            /*
                Idle red tint grows to full after 20s (pause) or 45s without input;
                the heartbeat speeds up with it.
            */
            val idle = ((now - lastTouch) / if (pause) 20000f else 45000f).coerceIn(0f, 1f)
            idleRed = idle * if (pause) .45f else .3f
            if (now >= nextBeat) {
                sfx.heartbeat(idle)
                redPulse = maxOf(redPulse, .3f + .3f * idle)
                // The beat interval shrinks from 1150ms at idle 0 to 630ms at full idle.
                nextBeat = now + ((1150f - 520f * idle).toLong())
            }

            if (now >= nextScare) {
                sfx.scare(); nextScare = now + rnd.nextLong(18000, 40000)
            }
            if (now >= nextScream) {
                sfx.scream()
                // In pause mode this adds 0.5 to idle (10000/20000); otherwise it adds about 0.22
                // (10000/45000). The next beat follows after only 250ms.
                redPulse = 1f; nextBeat = now + 250; lastTouch -= 10000 /*scream jolts the idle clock*/
                nextScream = now + rnd.nextLong(35000, 75000)
                // Keeps a scare from following a scream within 8 seconds.
                if (nextScare < now + 8000) nextScare = now + 8000
            }
            /*Vignette: slow close to tight over 30s (0.25 → 1.0).*/
            if (pause) {
                // Measured from creation, not from when run started.
                val t = ((now - born) / 30000f).coerceIn(0f, 1f)
                val close = .25f + .75f * t; vignetteClose = if (reduced) close.coerceAtMost(.4f) else close
                if (silhouetteLeft > 0) {
                    // Progress runs 0, 0.125 … 0.875 over eight ticks, then -1 hides the
                    // silhouette.
                    silhouetteLeft--; silhouette = if (silhouetteLeft == 0) -1f else 1f - silhouetteLeft / 8f
                } else if (now >= nextSilhouette && !reduced) {
                    silhouetteLeft = 8; silhouetteDir = if (rnd.nextBoolean()) 1 else -1
                    silhouette = 0f
                    nextSilhouette = now + rnd.nextLong(25000, 70000)
                    /*One in three silhouettes also plays a scare.*/
                    if (rnd.nextInt(3) == 0) sfx.scare()
                }
            }
            // Each 40ms tick takes off 0.1, so a full pulse fades in 10 ticks (400ms).
            if (redPulse > 0f) redPulse = (redPulse - 0.10f).coerceAtLeast(0f)
            if (cut > 0) cut--
            delay(40)
        }
    }
}

/*
 * Checks CamFx's reduced mode in two ways. The first steps a CamFx in a coroutine test and
 * collects which kinds of effect ever appeared. The second composes Mc3TapeEffects with the saved
 * setting on and reads the tape it provides. Each tick moves both the Robolectric main looper and
 * the test scheduler by the same 40 ms, so work on either clock advances together.
 */
package com.renrivio.haku_x.mc3ui

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import androidx.compose.ui.test.junit4.createComposeRule
import com.renrivio.haku_x.data.AppPrefs
import com.renrivio.haku_x.mc3.CamFx
import com.renrivio.haku_x.mc3.LocalMc3Tape
import com.renrivio.haku_x.mc3.Mc3Sfx
import com.renrivio.haku_x.mc3.Mc3Tape
import com.renrivio.haku_x.mc3.Mc3TapeEffects
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/** The tape effects' rule: what reduce effects keeps from firing. */
@RunWith(RobolectricTestRunner::class)
class Mc3uiTapeTest {
    @get:Rule val rule = createComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()

    /** What [CamFx] showed over [seconds] of 40 ms ticks, with a rewind asked for at the start. */
    @OptIn(ExperimentalCoroutinesApi::class)
    private fun watch(reduced: Boolean, seconds: Int): Set<String> = mutableSetOf<String>().also { seen ->
        runTest {
            val fx = CamFx(Mc3Sfx(app), pause = true, reducedInit = reduced)
            // Past the 800 ms in which a new tape ignores selects.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
            // run is launched in runTest's scope, so its delays follow advanceTimeBy rather than
            // real time.
            val job = launch { fx.run(wordCount = 5) }
            // Rewind and select are asked for before the first tick. This means the reduced run
            // must hold back a rewind that was explicitly requested.
            fx.startRewind(550)
            fx.onSelect()
            // 40 seconds at 25 ticks per second is 1000 ticks of 40 ms each.
            repeat(seconds * 25) {
                ShadowLooper.idleMainLooper(40, TimeUnit.MILLISECONDS)
                advanceTimeBy(40); runCurrent()
                // seen is a set, so only which effects ever appeared counts, not how often they
                // appeared.
                if (fx.corrupt) seen += "corrupt"
                if (fx.flash > 0f || fx.blackout > 0f || fx.shiftY != 0f) seen += "flicker"
                if (fx.subliminal >= 0) seen += "word"
                if (fx.rewind > 0f) seen += "rewind"
                if (fx.silhouette >= 0f) seen += "silhouette"
            }
            // runTest waits for its child coroutines, so leaving the effect loop running would end
            // in runTest's timeout.
            job.cancel()
        }
    }

    @Test
    fun reduceEffectsKeepsFlickerCorruptionRewindAndSilhouetteFromFiring() {
        val reduced = watch(reduced = true, seconds = 40)
        // Reduced must show nothing at all, including the subliminal word.
        assertEquals(emptySet<String>(), reduced)
        val full = watch(reduced = false, seconds = 40)
        // The full run needs four of the five labels, and "word" is not required. The set is
        // printed if the check fails.
        assertTrue(full.toString(), full.containsAll(listOf("corrupt", "flicker", "rewind", "silhouette")))
    }

    @Test
    fun tapeEffectsStartReducedWhenTheSettingIsOn() {
        // The setting is written before composing, so the tape can start reduced from its first
        // value.
        AppPrefs(app).mc3ReduceEffects = true
        var tape: Mc3Tape? = null
        rule.setContent { Mc3TapeEffects(Mc3Sfx(app), pause = false) { tape = LocalMc3Tape.current } }
        rule.waitForIdle()
        // tape is read from the CompositionLocal inside the provided content, so it is the exact
        // object Mc3TapeEffects supplies.
        assertTrue(tape is CamFx && tape!!.reduced)
    }
}

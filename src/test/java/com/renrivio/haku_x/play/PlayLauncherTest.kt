/*
 * Drives LauncherActivity end to end. Before each test the provider is registered and StartSupport
 * is given an Ok integrity result. A disc is written through PlayDiscs, PLAY is pressed, and the
 * test waits on the stage of the activity's mc3 view model. The 30 s loading animation is then run
 * on the looper clock, and started activities are drained until the NativeCoreActivity intent
 * appears. Its "dvdUri" extra must equal the Uri of the game saved in prefs. The waiting helpers
 * keep the main looper clock moving, because the disc checks run on the IO dispatcher.
 */
package com.renrivio.haku_x.play

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.renrivio.haku_x.LauncherActivity
import com.renrivio.haku_x.NativeCoreActivity
import com.renrivio.haku_x.R
import com.renrivio.haku_x.data.AppPrefs
import com.renrivio.haku_x.data.AssetIntegrity
import com.renrivio.haku_x.mc3.Mc3Stage
import com.renrivio.haku_x.start.StartSupport
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Press PLAY and the folder pick, driven on LauncherActivity's MC3 home screen. */
@RunWith(RobolectricTestRunner::class)
class PlayLauncherTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val prefs = AppPrefs(app)

    @Before
    fun setUp() {
        PlayDiscs.registerProvider()
        // StartSupport is given the Ok result before any launch.
        StartSupport.integrity(AssetIntegrity.Result.Ok)
    }

    private fun launch() = StartSupport.launch("from_game" to true)

    private fun mc3Disc(folder: String): Pair<Uri, File> {
        val (dir, tree) = PlayDiscs.folder(folder)
        return tree to PlayDiscs.writeIso(File(dir, "mc3.iso"), PlayDiscs.MC3_ID, "MC3")
    }

    /** Waits for [done] while the main looper's clock moves on (the disc checks run on the IO dispatcher). */
    private fun until(done: () -> Boolean) = compose.waitUntil(60_000) {
        // Each poll moves the shadow clock 50 ms, so main-thread delays advance while waiting. The
        // 60 s limit is counted by the compose rule.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        done()
    }

    /** Runs the 30 s loading animation and waits for the hand-off to the core. */
    private fun loadThenHandOff(): Intent {
        // 31 s covers the 30 s animation with one second to spare.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        var started: Intent? = null
        until {
            // Drains started activities in order, skipping those that are not the core.
            // nextStartedActivity returns null once the queue is empty, which ends the sequence so
            // until can poll again.
            started = generateSequence { shadowOf(app).nextStartedActivity }
                .firstOrNull { it.component?.className == NativeCoreActivity::class.java.name }
            started != null
        }
        return started!!
    }

    @Test
    fun pressPlayFindsTheDiscLoadsAndStartsTheCore() {
        val (tree, _) = mc3Disc("Games")
        // The folder is granted and saved before launch, so PLAY takes the saved-folder path and
        // no picker opens.
        PlayDiscs.grant(app, tree)
        prefs.gamesFolders = listOf(tree)
        val scenario = launch()
        compose.onNodeWithText(app.getString(R.string.mc3_play)).performClick()
        until { scenario.stage() == Mc3Stage.LOADING }

        val started = loadThenHandOff()
        assertEquals(NativeCoreActivity::class.java.name, started.component?.className)
        val game = prefs.mc3Game!!
        assertEquals("mc3.iso", game.relativePath)
        assertEquals(game.uri.toString(), started.getStringExtra("dvdUri"))
        // The intro seen flag has been set by the time of the hand-off.
        assertTrue(prefs.mc3IntroSeen)
    }

    @Test
    fun noFolderOpensThePickerAndThePickedFolderIsKeptWithItsGame() {
        // Nothing is granted or saved here, so PLAY has no folder and must ask for one.
        val (tree, _) = mc3Disc("Picked")
        val scenario = launch()
        compose.onNodeWithText(app.getString(R.string.mc3_play)).performClick()
        // Peeking leaves the request queued, so the block below can still take it with
        // nextStartedActivityForResult.
        until { scenario.picker() != null }

        // The system picker answers with the folder.
        scenario.onActivity { a ->
            val request = shadowOf(a).nextStartedActivityForResult
            assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.intent.action)
            // The result carries the read, write, persistable and prefix grant flags. The
            // persisted-permission check below relies on that read permission having been kept.
            shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK, PlayDiscs.pickerResult(tree))
        }
        until { scenario.stage() == Mc3Stage.LOADING }
        assertEquals(listOf(tree), prefs.gamesFolders)
        assertEquals("mc3.iso", prefs.mc3Game!!.relativePath)
        assertTrue(app.contentResolver.persistedUriPermissions.any { it.uri == tree && it.isReadPermission })
        assertEquals(prefs.mc3Game!!.uri.toString(), loadThenHandOff().getStringExtra("dvdUri"))
    }

    private fun ActivityScenario<LauncherActivity>.stage(): Mc3Stage {
        var s = Mc3Stage.HOME
        // onActivity runs on the main thread. The stage is copied out into a local, with HOME as
        // the default.
        onActivity { s = it.mc3.state.value.stage }
        return s
    }

    private fun ActivityScenario<LauncherActivity>.picker(): Intent? {
        var i: Intent? = null
        onActivity { i = shadowOf(it).peekNextStartedActivityForResult()?.intent }
        return i
    }
}

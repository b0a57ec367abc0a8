package com.renrivio.haku_x

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.MotionEvent
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import com.renrivio.haku_x.data.AppPrefs
import com.renrivio.haku_x.data.AssetIntegrity
import com.renrivio.haku_x.data.Game
import com.renrivio.haku_x.data.Lang
import com.renrivio.haku_x.data.PreviousVersion
import com.renrivio.haku_x.data.Storage
import com.renrivio.haku_x.data.hdd.HddStore
import com.renrivio.haku_x.input.InputCapture
import com.renrivio.haku_x.mc3.Mc3AgeWarningScreen
import com.renrivio.haku_x.mc3.Mc3Backdrop
import com.renrivio.haku_x.mc3.Mc3IntroScreen
import com.renrivio.haku_x.mc3.Mc3VideoAssets
import com.renrivio.haku_x.mc3.Mc3ViewModel
import com.renrivio.haku_x.ui.HakuXApp
import com.renrivio.haku_x.ui.theme.AppTheme
import com.renrivio.haku_x.ui.theme.HakuXTheme
import com.renrivio.haku_x.ui.theme.appInDarkTheme
import java.io.File

class LauncherActivity : ComponentActivity() {

    override fun attachBaseContext(newBase: Context) {
        // The context is wrapped before attaching, so this activity's resources come from the
        // wrapped context.
        super.attachBaseContext(Lang.wrap(newBase))
    }

    // Manhunt X view model, handed to the library UI.
    val mc3: Mc3ViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val appPrefs = AppPrefs(this)
        // Only folders that are still readable count; stale entries are dropped.
        val folders = appPrefs.gamesFolders.filter { Storage.hasReadPermission(this, it) }
        val folderAccessible = folders.isNotEmpty()
        val lastGame = appPrefs.lastGameUri
        // The last game counts as reachable if its stored path is still a file, its Uri is
        // readable, or any games folder is readable.
        val lastGameAccessible = appPrefs.lastGamePath?.let { File(it).isFile } == true ||
            (lastGame != null && (Storage.hasReadPermission(this, lastGame) || folderAccessible))
        // Stored entries are pruned using the accessibility computed above.
        appPrefs.dropStale(lastGameAccessible, folders)
        // Sweep leftover HDD files off the main thread.
        Thread { HddStore(this).deleteLeftovers() }.start()
        // A previous install whose data hasn't been migrated yet.
        val migrating = !appPrefs.previousMigrated &&
            PreviousVersion(this).find() != null
        // Runs before any UI is set up. A game handed in by intent starts the core only when at
        // least one games folder is readable; startCore finishes this activity, so onCreate stops
        // here.
        if (folderAccessible && launchExternal()) return
        val autoStart = false
        val openGpuDriver = intent.getBooleanExtra("open_gpu_driver", false)
        // The intro video plays unless it is turned off or the launch came back from a game.
        val mc3Intro = if (appPrefs.introVideo && !intent.getBooleanExtra("from_game", false)) {
            Mc3VideoAssets.find(this, "raw/video")
        } else null
        // The age warning shows unless the launch came back from a game.
        val mc3Warning = !intent.getBooleanExtra("from_game", false)
        AppTheme.load(this)
        // Dark or light, the user's choice.
        var lastTheme = AppTheme.isDark(this)
        windowTheme(lastTheme)
        setContent {
            // A theme change is noticed during composition. SideEffect applies the window styling
            // only after the composition commits, and lastTheme keeps it from being reapplied on
            // every recomposition.
            val dark = appInDarkTheme(); if (dark != lastTheme) {
                SideEffect { lastTheme = dark; windowTheme(dark) }
            }
            // Saveable so a recreate doesn't replay the intro or the warning.
            var introDone by rememberSaveable { mutableStateOf(mc3Intro == null) }
            var warningDone by rememberSaveable { mutableStateOf(!mc3Warning) }
            // The asset integrity result; null until the check finishes.
            val integrity by AssetIntegrity.result.collectAsState()
            HakuXTheme(dark) {
                // Until the check lands, only the backdrop is shown.
                val result = integrity
                // Screen order: integrity check, then block on tampering, then intro, then age
                // warning, then the library.
                if (result == null) {
                    Mc3Backdrop(0, useVideo = false, content = EmptyContent.box)
                } else if (result is AssetIntegrity.Result.Tampered) {
                    // A tampered result closes the app and removes its task, with no way into the
                    // library.
                    IntegrityBlockedScreen { finishAndRemoveTask() }
                } else if (!introDone && mc3Intro != null) {
                    Mc3IntroScreen(mc3Intro) { introDone = true }
                } else if (!warningDone) {
                    Mc3AgeWarningScreen { warningDone = true }
                } else HakuXApp(
                    migrating,
                    autoStart,
                    openGpuDriver,
                    mc3,
                    { game -> launchManhunt(game) },
                    { finish() },
                    { game ->
                        Log.i("hakuX-library", "launch: path=${game.relativePath} uri=${game.uri} size=${game.sizeBytes}")
                        Storage.persistPermission(this, game.uri)
                        startCore(game.uri, game.relativePath, game.title, false)
                    },
                    // Resume a save state: launch the game with loadstate so the core starts
                    // from that saved point.
                    { game, store, index ->
                        Log.i("hakuX-library", "launch: path=${game.relativePath} into savestate slot $index")
                        Storage.persistPermission(this, game.uri)
                        // Carry the slot's screenshot over as the held frame; best-effort, a
                        // failed copy is deleted.
                        val frame = RelaunchActivity.heldFrame(this)
                        // runCatching keeps a failed thumbnail copy from stopping the resume.
                        runCatching { store.thumb(index).copyTo(frame, overwrite = true) }
                            .onFailure { frame.delete() }
                        startCore(
                            game.uri, game.relativePath, game.title, false,
                            state = store.state(index).absolutePath,
                        )
                    },
                )
            }
        }
    }

    private fun windowTheme(dark: Boolean) {
        val style = if (dark) SystemBarStyle.dark(Color.TRANSPARENT)
            else SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT)
        enableEdgeToEdge(statusBarStyle = style, navigationBarStyle = style)
        window.setBackgroundDrawable(
            ColorDrawable(if (dark) 0xFF121212.toInt() else 0xFF05070D.toInt()))
    }

    // Launches a Manhunt X game. Returns an error message on failure, null when handled.
    private fun launchManhunt(game: Game): String? {
        return try {
            Log.i("hakuX-library", "launch (mc3): path=${game.relativePath} uri=${game.uri} size=${game.sizeBytes}")
            Storage.persistPermission(this, game.uri)
            val prefs = AppPrefs(this)
            startCore(game.uri, game.relativePath, game.title, false, prebuiltShadersMatch = prefs.mc3PrebuildDone)
            // Record that the prebuild has run so later launches skip it; only when
            // shader prebuilding is turned on.
            if (prefs.prebuildShaders) prefs.mc3PrebuildDone = true
            null
        } catch (e: Exception) {
            Log.e("hakuX-library", "launch (mc3) failed", e)
            // The result must be non-null on failure, since null means handled. A message-less
            // exception falls back to its class name.
            e.message ?: e.javaClass.simpleName
        }
    }

    // Hands the selected disc to NativeCoreActivity and closes the launcher.
    private fun startCore(dvdUri: Uri, romPath: String?, title: String?, launchedExternally: Boolean,
                          state: String? = null, prebuiltShadersMatch: Boolean = false) {
        // External launches pass null for the path and title.
        AppPrefs(this).rememberLaunch(dvdUri, romPath, title)
        val intent = Intent(this, NativeCoreActivity::class.java).apply {
            putExtra("dvdUri", dvdUri.toString())
            putExtra("launched_externally", launchedExternally)
            if (prebuiltShadersMatch) putExtra("skip_prebuild", true)
            if (state != null) putExtra("loadstate", state)
            // External launch: start in a fresh task.
            if (launchedExternally) addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        startActivity(intent)
        // The launcher closes once the core activity is requested, so back does not return here.
        finish()
        // Release the launcher's memory before the game runs.
        GameMemory.releaseForGame()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // externalGame reads the activity's intent, so the new one must be stored before
        // launchExternal runs.
        setIntent(intent)
        val appPrefs = AppPrefs(this)
        // Same folder gate as onCreate. If nothing launches, the launcher stays as it is.
        if (appPrefs.gamesFolders.any { Storage.hasReadPermission(this, it) }) launchExternal()
    }

    // A launch that already carries a game goes straight into the core.
    private fun launchExternal(): Boolean {
        val uri = externalGame() ?: return false
        Storage.persistPermission(this, uri, false)
        startCore(uri, null, null, true)
        return true
    }

    // The game can arrive as intent data or as a file path in the rom_path extra.
    // Resolve whichever is present to a Uri.
    private fun externalGame(): Uri? {
        // Intent data takes precedence over the rom_path extra.
        intent?.data?.let { return it }
        intent?.getStringExtra("rom_path")?.let { path ->
            val file = File(path)
            // A rom_path that is not an existing file yields no game, and the normal launcher UI
            // shows.
            return if (file.isFile) Uri.fromFile(file) else null
        }
        return null
    }

    // Physical keys and motion go to InputCapture first; unhandled events fall
    // through to the default dispatch.
    override fun dispatchKeyEvent(event: KeyEvent) =
        InputCapture.dispatch(event) || super.dispatchKeyEvent(event)
    override fun dispatchGenericMotionEvent(event: MotionEvent) =
        InputCapture.dispatch(event) || super.dispatchGenericMotionEvent(event)
}

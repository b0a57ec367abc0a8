package com.renrivio.haku_x.mc3

import android.app.Application
import android.content.Context
import android.net.Uri
import android.os.SystemClock
import androidx.documentfile.provider.DocumentFile
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.renrivio.haku_x.GpuDriverHelper
import com.renrivio.haku_x.R
import com.renrivio.haku_x.data.AppPrefs
import com.renrivio.haku_x.data.DiscInfo
import com.renrivio.haku_x.data.DiscInfoCache
import com.renrivio.haku_x.data.Game
import com.renrivio.haku_x.data.Lang
import com.renrivio.haku_x.data.Storage
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The MC3 section: the press-PLAY sequence (saved-game check, folder check, loading animation or
 * verification video) and the folder-picker flow. The UI observes [state] (`stage` for the
 * screens, `game` for the launch hand-off) and feeds back events (folder picked, launch failed,
 * skip, stopped).
 */
class Mc3ViewModel(app: Application) : AndroidViewModel(app) {

    private val ctx = app
    /** Locale-wrapped context for resource strings: follows the in-app language. */
    private val lctx: Context get() = Lang.wrap(ctx)
    private val prefs = AppPrefs(app)

    val music = Mc3Music(app)
    /** The phase sound effects, enabled together with the MC3 music setting. */
    val sfx = Mc3Sfx(app).apply { setEnabled(prefs.mc3Music) }

    private val _state = MutableStateFlow(
        Mc3State(musicEnabled = prefs.mc3Music, maliNotice = GpuDriverHelper.isMali())
    )
    val state: StateFlow<Mc3State> = _state.asStateFlow()

    private var verifiedGame: Game? = null
    private var skipRequested = false

    /** True once auto-start has fired for this view model. */
    private var autoStartDone = false
    /** The press-PLAY sequence in flight; also guards against a second press. */
    private var job: Job? = null
    /** Whether the folder picker being answered should continue into the press-PLAY sequence. */
    private var playAfterPick = false

    init {
        refreshFolderLabel()
    }

    /** The first entry into the section runs a full press-PLAY. */
    fun autoStartOnce() {
        if (autoStartDone) return
        autoStartDone = true
        onPlayClicked()
    }

    /**
     * Press-PLAY: the one entry to the MC3 sequence. Validates before showing anything: the last
     * working MC3 → animate it; otherwise the saved folders are searched; no folder at all → the
     * picker straight away; every other failure shows an error banner on the home screen.
     */
    fun onPlayClicked() {
        // A press while a sequence is running is ignored.
        if (job?.isActive == true) return
        // Errors and notices clear synchronously so no stale banner covers the next screen.
        _state.update { it.copy(error = null, notice = null) }
        job = viewModelScope.launch { checkSavedFolderAndPlay() }
    }

    /**
     * Which checking-screen variant to show: VERIFYING when the intro has been seen and the
     * verification video is installed; otherwise VALIDATING (first run, a fresh folder, or no
     * verification video).
     */
    private fun checkingStage(freshFolder: Boolean = false): Mc3Stage =
        if (!freshFolder && prefs.mc3IntroSeen &&
            Mc3VideoAssets.find(ctx, "raw/video_verificacion") != null
        )
            Mc3Stage.VERIFYING
        else
            Mc3Stage.VALIDATING

    private suspend fun checkSavedFolderAndPlay() {
        _state.update { it.copy(stage = checkingStage(), verified = false) }

        // The remembered MC3 is still in place: run it straight away.
        val saved = prefs.mc3Game
        // stillMc3 touches storage, so it runs on the IO dispatcher.
        if (saved != null && withContext(Dispatchers.IO) { stillMc3(saved) }) {
            animate(saved)
            return
        }
        // Reached when there is no remembered game or it failed the check, so it is forgotten
        // before the search.
        prefs.mc3Game = null

        // Otherwise search the saved folders for an MC3 disc.
        val folders = prefs.gamesFolders
        when (val r = withContext(Dispatchers.IO) {
            // The saved game path is passed so the search can look there.
            Mc3Install.find(ctx, folders, prefs.mc3GamePath)
        }) {
            is Mc3Install.Result.NoFolder ->
                if (folders.isEmpty()) {
                    // No folder chosen yet: open the picker and continue the sequence after it.
                    playAfterPick = true
                    // The picker is requested from the home screen. pickConsumed re-arms the flag
                    // once it opens.
                    _state.update { it.copy(stage = Mc3Stage.HOME, pickRequested = true) }
                } else {
                    // The saved folders are no longer readable.
                    fail(R.string.mc3_err_folder_lost, offerFolderPick = true, playAfterPick = true)
                }
            Mc3Install.Result.NoDiscs ->
                fail(R.string.mc3_err_no_discs, offerFolderPick = true, playAfterPick = true)
            is Mc3Install.Result.NotFound ->
                failNotFound(r.titles, playAfterPick = true)
            is Mc3Install.Result.Found -> animate(r.game)
        }
    }

    /**
     * Open the folder picker from the home screen. [play] = continue the press-PLAY sequence once a
     * folder with an MC3 is chosen.
     */
    fun requestPick(play: Boolean) {
        playAfterPick = play
        _state.update { it.copy(error = null, notice = null, pickRequested = true) }
    }

    /** The picker opened — re-arm the next request. */
    fun pickConsumed() = _state.update { it.copy(pickRequested = false) }

    /**
     * The picker answered ([uri] null = cancelled). The permission is persisted and the folder
     * scanned: a folder with an MC3 is saved and the flow continues; any other result hands back a
     * permission that was not held before the pick and shows the matching error.
     */
    fun onFolderPicked(uri: Uri?) {
        // The flag is read and reset before the null check, so a cancelled pick does not carry its
        // play choice into a later pick.
        val play = playAfterPick
        playAfterPick = false
        if (uri == null) return
        // Any running sequence is cancelled so that two flows never write the stage at the same
        // time.
        job?.cancel()
        job = viewModelScope.launch {
            _state.update {
                it.copy(stage = checkingStage(freshFolder = true), error = null, notice = null, verified = false)
            }
            // This is read before the permission is persisted, so it tells whether the permission
            // existed before this pick. The release calls below depend on that.
            val havePerm = Storage.hasReadPermission(ctx, uri)
            val result = withContext(Dispatchers.IO) {
                Storage.persistPermission(ctx, uri)
                Mc3Install.find(ctx, listOf(uri), null)
            }
            when (result) {
                is Mc3Install.Result.Found -> {
                    commit(uri, null)
                    afterValid(result.game, play, freshFolder = true)
                }
                Mc3Install.Result.NoDiscs -> {
                    // Only a permission taken by this pick is given back.
                    if (!havePerm) Storage.releasePermission(ctx, uri)
                    fail(R.string.mc3_err_no_discs, offerFolderPick = true, playAfterPick = play)
                }
                is Mc3Install.Result.NotFound -> {
                    if (!havePerm) Storage.releasePermission(ctx, uri)
                    failNotFound(result.titles, playAfterPick = play)
                }
                Mc3Install.Result.NoFolder -> {
                    if (!havePerm) Storage.releasePermission(ctx, uri)
                    fail(R.string.mc3_err_folder_lost, offerFolderPick = true, playAfterPick = play)
                }
            }
        }
    }

    /** Accepts the pending folder offer: saves it with its game, then continues like a valid pick. */
    fun confirmPending() {
        val pending = _state.value.pending ?: return
        // Stored in job like every sequence, so that cancelSequence can stop it.
        job?.cancel()
        job = viewModelScope.launch {
            commit(pending.folder, pending.game.relativePath)
            // freshFolder is true only when the offer carries a folder. A game in an already saved
            // folder can therefore skip the loading animation.
            afterValid(pending.game, pending.playAfter, freshFolder = pending.folder != null)
        }
    }

    fun declinePending() {
        _state.value.pending
    }

    fun dismissError() = _state.update { it.copy(error = null) }

    /** Closes the Mali notice. */
    fun dismissMaliNotice() {
        _state.update { it.copy(maliNotice = false) }
    }

    fun clearNotice() = _state.update { it.copy(notice = null) }

    /**
     * The valid-MC3 tail of every validation path: remember the game, then either animate it
     * ([play]) or stay on the home screen with the folder-saved notice.
     */
    private suspend fun afterValid(game: Game, play: Boolean, freshFolder: Boolean) {
        keepGame(game)
        if (play) animate(game, freshFolder)
        else {
            // With no folder label, the notice is shown with an empty name.
            val saved = _state.value.folderLabel ?: ""
            _state.update {
                it.copy(stage = Mc3Stage.HOME, notice = lctx.getString(R.string.mc3_notice_folder_saved, saved))
            }
        }
    }

    /** BACK during the sequence cancels it and returns to the MC3 home screen. */
    fun cancelSequence() {
        job?.cancel()
        job = null
        verifiedGame = null
        skipRequested = false
        // Progress, the pending launch and the verified flag are reset so the next press starts
        // from zero.
        _state.update { it.copy(stage = Mc3Stage.HOME, progress = 0f, elapsed = 0L, game = null, verified = false) }
    }

    /**
     * Persist the launch inputs: the picked folder (if any) and the game path, then refresh the
     * folder label shown on the home screen.
     */
    private suspend fun commit(folder: Uri?, gamePath: String?) {
        // prefs.mc3Game is cleared before the folder changes, so a press-PLAY never reuses a game
        // recorded against the old folder.
        prefs.mc3Game = null // Invalidate the remembered game first.
        val label = withContext(Dispatchers.IO) {
            if (folder != null) {
                val old = prefs.gamesFolderUri
                prefs.gamesFolderUri = folder
                prefs.setupComplete = true
                // The previous folder's permission is released unless it is still a saved source.
                if (old != null && old != folder && old !in prefs.gamesFolders) {
                    Storage.releasePermission(ctx, old)
                }
            }
            prefs.mc3GamePath = gamePath
            // When no folder is given, the label comes from the folder already saved.
            prefs.gamesFolderUri?.let { Storage.folderPlace(ctx, it) }
        }
        _state.update { it.copy(folderLabel = label) }
    }

    /** The emulator could not start the game: forget it and show the error on the home screen. */
    fun onLaunchFailed(message: String) {
        // Relaunching the remembered disc would fail again.
        prefs.mc3Game = null
        music.resume()
        _state.update {
            it.copy(
                stage = Mc3Stage.HOME,
                progress = 0f,
                elapsed = 0L,
                error = Mc3Error(lctx.getString(R.string.mc3_err_launch, message), offerFolderPick = false, playAfterPick = true),
                verified = false,
            )
        }
    }

    fun setMusicEnabled(enabled: Boolean) {
        prefs.mc3Music = enabled
        _state.update { it.copy(musicEnabled = enabled) }
        music.resume()
    }

    /** Hands the verified game to the UI for launch. */
    fun startVerifiedGame() {
        // The game is cleared after it is handed over, so a second call does nothing.
        val game = verifiedGame ?: return
        verifiedGame = null
        skipRequested = false
        _state.update { it.copy(game = game) }
    }

    fun consumeLaunch() {
        // Both players are released at hand-off. Clearing game afterwards makes the launch fire
        // only once.
        music.release()
        sfx.release()
        _state.update { it.copy(game = null) }
    }

    private fun fail(message: Int, offerFolderPick: Boolean, playAfterPick: Boolean) {
        _state.update {
            it.copy(
                stage = Mc3Stage.HOME,
                error = Mc3Error(lctx.getString(message), offerFolderPick, playAfterPick),
            )
        }
    }

    /**
     * No MC3 among the readable discs: lists up to five of the found titles, always offers a
     * folder pick, and [playAfterPick] tells whether that pick continues the press-PLAY sequence.
     */
    fun failNotFound(titles: List<String>, playAfterPick: Boolean) {
        // At most five titles are shown. For example, seven titles give the first five joined with
        // ", ".
        val shown = titles.take(5).joinToString(", ")
        // An empty list means no disc could be read at all, which gets its own message.
        val msg = if (titles.isEmpty()) {
            lctx.getString(R.string.mc3_err_none_readable)
        } else {
            lctx.getString(R.string.mc3_err_not_found, shown)
        }
        _state.update {
            it.copy(
                stage = Mc3Stage.HOME,
                error = Mc3Error(msg, offerFolderPick = true, playAfterPick = playAfterPick),
            )
        }
    }

    /**
     * Checks the game behind the verification video. Once verified, the game starts right away if
     * a skip was already requested; otherwise it waits for [skipVerify].
     */
    private suspend fun verifyUnderVideo(game: Game) {
        // Leftovers from an earlier run are cleared, so a stale skip or game cannot launch this
        // one.
        skipRequested = false
        verifiedGame = null
        _state.update { it.copy(stage = Mc3Stage.VERIFYING, verified = false) }
        val fresh = withContext(Dispatchers.IO) { freshDisc(game) }
        // A null disc info is treated the same as a disc that is not an MC3.
        if (fresh != null && Mc3Install.isMc3(fresh)) {
            verifiedGame = game
            _state.update { it.copy(verified = true) }
            // A skip pressed while the check was running starts the game as soon as it is
            // verified.
            if (skipRequested) startVerifiedGame()
        } else {
            prefs.mc3Game = null
            // If the disc info could not be read, the remembered title is reported instead.
            val stale = fresh?.title ?: game.title
            failNotFound(listOfNotNull(stale), playAfterPick = true)
        }
    }

    /**
     * The skip button on the verification screen: starts the game if it is already verified,
     * otherwise the skip is remembered until verification succeeds.
     */
    fun skipVerify() {
        skipRequested = true
        // Before verification the skip is only recorded, and verifyUnderVideo acts on it.
        if (_state.value.verified) startVerifiedGame()
    }

    /** Leaving the screen never strands the user on a checking screen. */
    fun onStopped() {
        // Any stage other than HOME is a sequence screen, so leaving it cancels the sequence.
        if (_state.value.stage != Mc3Stage.HOME) cancelSequence()
    }

    /**
     * Runs the start sequence for [game]: once the intro has been seen, the verification video (if
     * installed) or a direct check; otherwise the [MC3_LOADING_MS] loading animation first.
     */
    private suspend fun animate(game: Game, freshFolder: Boolean = false) {
        keepGame(game)
        // A freshly picked folder always gets the loading animation, even after the intro has been
        // seen.
        if (prefs.mc3IntroSeen && !freshFolder) {
            if (Mc3VideoAssets.find(ctx, "raw/video_verificacion") != null) {
                verifyUnderVideo(game)
            } else {
                launchIfStillMc3(game)
            }
        } else {
            _state.update { it.copy(stage = Mc3Stage.LOADING, progress = 0f, elapsed = 0L) }
            val start = SystemClock.elapsedRealtime()
            while (true) {
                // The elapsed time is clamped to 0..MC3_LOADING_MS, so progress never passes 1.0.
                // For example, at 15,000 ms it is 15000 / 30000 = 0.5.
                val t = (SystemClock.elapsedRealtime() - start).coerceIn(0L, MC3_LOADING_MS)
                _state.update { it.copy(progress = t.toFloat() / MC3_LOADING_MS, elapsed = t) }
                // The loop ends only after the full value has been published, so the UI always
                // shows a complete bar before the launch check.
                if (t >= MC3_LOADING_MS) break
                // 33 ms gives about 30 updates a second, roughly 900 ticks over the 30-second
                // animation. Cancelling the job ends the loop here.
                delay(33L)
            }
            // The intro only counts as seen after the whole animation has run. A sequence
            // cancelled mid-way shows it again next time.
            prefs.mc3IntroSeen = true
            launchIfStillMc3(game)
        }
    }

    /**
     * Final check before leaving MC3: the game is handed to the UI only if its disc is still an
     * MC3; otherwise it is forgotten and the not-found error is shown.
     */
    private suspend fun launchIfStillMc3(game: Game) {
        val fresh = withContext(Dispatchers.IO) { freshDisc(game) }
        if (fresh != null && Mc3Install.isMc3(fresh)) {
            _state.update { it.copy(game = game) }
        } else {
            prefs.mc3Game = null
            val stale = fresh?.title ?: game.title
            failNotFound(listOfNotNull(stale), playAfterPick = true)
        }
    }

    /**
     * The cached disc info, used only if the game is an ISO whose folder is readable and whose file
     * still exists with the same size.
     */
    private fun freshDisc(game: Game): DiscInfo? {
        // Only ISO images are checked. Any other file yields null, so the game counts as no longer
        // an MC3.
        if (!game.relativePath.lowercase(Locale.ROOT).endsWith(".iso")) {
            return null
        }
        if (!Storage.isFolderReady(ctx, game.folder)) return null
        val doc = DocumentFile.fromSingleUri(ctx, game.uri) ?: return null
        // A missing file or a size change means the cached disc info no longer describes this
        // file.
        if (!doc.exists() || doc.length() != game.sizeBytes) return null
        return DiscInfoCache(ctx).read(game)
    }

    /** Whether the game is still an MC3 with its disc in place. */
    private fun stillMc3(game: Game): Boolean =
        freshDisc(game)?.let { Mc3Install.isMc3(it) } == true

    /** Remembers the game for the next press-PLAY. */
    private fun keepGame(game: Game) {
        prefs.mc3Game = game
    }

    private fun refreshFolderLabel() {
        viewModelScope.launch {
            val label = withContext(Dispatchers.IO) {
                // The label names the first saved folder that is still readable, or is null if
                // none is.
                val f = prefs.gamesFolders.firstOrNull { Storage.isFolderReady(ctx, it) }
                f?.let { Storage.folderPlace(ctx, it) }
            }
            _state.update { it.copy(folderLabel = label) }
        }
    }

    override fun onCleared() {
        music.release()
        sfx.release()
        super.onCleared()
    }

    companion object {
        /** Length of the loading animation. */
        private const val MC3_LOADING_MS = 30_000L
    }
}

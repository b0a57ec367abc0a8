/*
 * Stand-in for the emulator core, the native engine that NativeCoreActivity hosts. The engine is a
 * host program that is not rebuilt here, so this plain stand-in boots nothing real: it keeps what
 * it is given (the disc, the settings, the save state it read, pause, the look settings and each
 * player's pad input) so that the start and the tests can read it. Like the engine, it applies a
 * save state between frames: the state asked for is read from its file on the display's next frame
 * (Choreographer) and reported back.
 */
package com.renrivio.haku_x.core

import android.util.Log
import android.view.Choreographer
import java.io.File

object NativeCore {
    /** Players of the emulated console. */
    const val PLAYERS = 4

    /** The disc booted; null before boot and after stop. */
    @Volatile var disc: String? = null
        private set
    /** The settings the disc was booted with, by their preference key. */
    @Volatile var settings: Map<String, String> = emptyMap()
        private set
    /** The save state read last, and how many bytes it held. */
    @Volatile var state: String? = null
        private set
    @Volatile var stateBytes = 0
        private set
    @Volatile var paused = false
        private set
    @Volatile var lookSensitivity = 5.0f
        private set
    @Volatile var lookInvertY = false
        private set

    /** Each player's held buttons and the last value of each axis. */
    private val buttons = List(PLAYERS) { HashSet<String>() }
    private val axes = List(PLAYERS) { HashMap<String, Float>() }

    private var pendingState: Pair<String, (Boolean) -> Unit>? = null
    private val frame = object : Choreographer.FrameCallback {
        override fun doFrame(frameTimeNanos: Long) {
            val (path, done) = pendingState ?: return
            pendingState = null
            val bytes = runCatching { File(path).readBytes() }.getOrNull()
            if (bytes != null && bytes.isNotEmpty()) {
                state = path
                stateBytes = bytes.size
            }
            Log.i(TAG, "state $path: ${bytes?.size ?: "unreadable"}")
            done(bytes != null && bytes.isNotEmpty())
        }
    }

    val running: Boolean get() = disc != null

    /** Boots [disc] with [settings]; a core still running is stopped first. Call on the main thread. */
    fun boot(disc: String, settings: Map<String, String>) {
        stop()
        this.disc = disc
        this.settings = settings.toMap()
        Log.i(TAG, "boot $disc with $settings")
    }

    /** Asks for the save state in [path]; [done] gets whether it was read, on a later frame. */
    fun loadState(path: String, done: (Boolean) -> Unit) {
        check(running) { "no disc booted" }
        pendingState = path to done
        Choreographer.getInstance().postFrameCallback(frame)
    }

    fun pause() { paused = true }

    fun resume() { if (running) paused = false }

    fun setLook(sensitivity: Float, invertY: Boolean) {
        lookSensitivity = sensitivity
        lookInvertY = invertY
    }

    fun setButton(player: Int, button: String, pressed: Boolean) {
        val held = buttons.getOrNull(player) ?: return
        synchronized(held) { if (pressed) held.add(button) else held.remove(button) }
    }

    fun setAxis(player: Int, axis: String, value: Float) {
        val values = axes.getOrNull(player) ?: return
        synchronized(values) { values[axis] = value.coerceIn(-1f, 1f) }
    }

    fun heldButtons(player: Int): Set<String> = buttons[player].let { synchronized(it) { it.toSet() } }

    fun axis(player: Int, axis: String): Float = axes[player].let { synchronized(it) { it[axis] ?: 0f } }

    /** Ends the game: the disc, state and input are let go. */
    fun stop() {
        if (disc != null) Log.i(TAG, "stop $disc")
        Choreographer.getInstance().removeFrameCallback(frame)
        disc = null
        state = null
        stateBytes = 0
        pendingState = null
        paused = false
        buttons.forEach { synchronized(it) { it.clear() } }
        axes.forEach { synchronized(it) { it.clear() } }
    }

    private const val TAG = "hakuX-core"
}

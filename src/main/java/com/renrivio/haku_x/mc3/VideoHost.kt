package com.renrivio.haku_x.mc3

import android.content.Context
import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.util.Log
import android.view.Surface
import android.view.TextureView

/**
 * Plays a bundled video into a TextureView, scaled via Matrix to either
 * crop-fill or fit inside the view. The player is created once the surface
 * is available and released when the surface is destroyed.
 */
class VideoHost(
    private val context: Context,
    private val path: String,
    private val looping: Boolean,
    private val muted: Boolean,
    private val crop: Boolean,
    private val onCompleted: () -> Unit,
    private val onFailed: () -> Unit,
) : TextureView.SurfaceTextureListener {
    private var player: MediaPlayer? = null
    private var surface: Surface? = null
    private var prepared = false
    private var videoWidth = 0
    private var videoHeight = 0
    private var view: TextureView? = null

    /** Last playback position before a release, restored once re-prepared. */
    private var savedPosition = 0

    /** Latest play intent, so a pause issued mid-prepare isn't overridden
     *  when prepareAsync completes and start() fires. */
    private var wanted = false

    fun setView(v: TextureView?) {
        view = v
    }

    fun resume() {
        // Recorded before the prepared check, so the prepared listener starts playback later.
        wanted = true
        if (prepared) {
            try {
                player?.let { if (!it.isPlaying) it.start() }
            } catch (e: IllegalStateException) {
                // Player unusable; report the failure.
                fail(e)
            }
        }
    }

    fun pause() {
        wanted = false
        // Player state is only queried once prepared.
        if (!prepared) return
        try {
            player?.let {
                if (it.isPlaying) it.pause()
            }
        } catch (e: IllegalStateException) {
            fail(e)
        }
    }

    /**
     * Release this clip's player and surface and null the references,
     * remembering the playback position when the player was prepared.
     */
    fun release() {
        player?.let { mp ->
            if (prepared) {
                // currentPosition is only queried once prepared; if it throws, the previously
                // saved position is kept.
                try { savedPosition = mp.currentPosition } catch (_: IllegalStateException) {}
            }
            try {
                mp.release()
            } catch (e: Exception) {
                Log.w("hakuX-mc3", "video release", e)
            }
        }
        player = null
        prepared = false
        surface?.release()
        surface = null
    }

    fun create() {
        val s = surface ?: return
        val mp = MediaPlayer()
        try {
            // The descriptor is only needed for the setDataSource call.
            context.assets.openFd(path).use { afd ->
                mp.setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
            }
            mp.setSurface(s)
            mp.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                    .build(),
            )
            if (muted) mp.setVolume(0f, 0f)
            mp.isLooping = looping
            mp.setOnVideoSizeChangedListener { _, w, h ->
                videoWidth = w
                videoHeight = h
                applyTransform()
            }
            mp.setOnPreparedListener {
                prepared = true
                // After a surface is recreated, this restores where the last release stopped. Zero
                // means start from the beginning.
                if (savedPosition > 0) it.seekTo(savedPosition)
                if (wanted) {
                    try {
                        it.start()
                    } catch (e: IllegalStateException) {
                        fail(e)
                    }
                }
            }
            mp.setOnCompletionListener { if (!looping) onCompleted() }
            mp.setOnErrorListener { _, what, extra ->
                Log.w("hakuX-mc3", "video error $what/$extra")
                onFailed()
                // Returning true marks the error handled, so the completion listener is not also
                // invoked.
                true
            }
            player = mp
            // Cleared before prepareAsync; the prepared listener sets it.
            prepared = false
            mp.prepareAsync()
        } catch (e: Exception) {
            // A damaged or missing asset should never crash the app.
            try {
                mp.release()
            } catch (_: Exception) {
            }
            fail(e)
        }
    }

    fun fail(e: Exception) {
        Log.w("hakuX-mc3", "video could not play: $path", e)
        // Released before notifying, so the callback sees no live player.
        release()
        onFailed()
    }

    /** Scale the video around the view centre to crop-fill or fit inside the view. */
    fun applyTransform() {
        val v = view ?: return
        val vw = v.width.toFloat()
        val vh = v.height.toFloat()
        // A zero-size view or unknown video size leaves the transform unchanged until a later size
        // callback.
        if (vw <= 0f || vh <= 0f || videoWidth <= 0 || videoHeight <= 0) return

        val viewAspect = vw / vh
        val videoAspect = videoWidth.toFloat() / videoHeight

        val sx: Float
        val sy: Float
        if (crop) {
            // Fill, cropping the longer axis.
            if (videoAspect > viewAspect) {
                // Example: a 16:9 video (aspect 1.78) in a square view gives sx = 1.78, sy = 1, so
                // the sides overflow and are cropped around the centre.
                sx = videoAspect / viewAspect
                sy = 1f
            } else {
                sx = 1f
                sy = viewAspect / videoAspect
            }
        } else {
            // Fit inside: leave bars on the longer axis.
            if (videoAspect > viewAspect) {
                sx = 1f
                // Example: a 16:9 video in a square view gives sy = 1 / 1.78 ≈ 0.56, leaving bars
                // above and below.
                sy = viewAspect / videoAspect
            } else {
                sx = videoAspect / viewAspect
                sy = 1f
            }
        }

        val matrix = Matrix()
        matrix.setScale(sx, sy, vw / 2f, vh / 2f)
        v.setTransform(matrix)
    }

    override fun onSurfaceTextureAvailable(texture: SurfaceTexture, width: Int, height: Int) {
        surface = Surface(texture)
        // The surface is replaced each time, but a player is only built when none exists.
        if (player == null) create()
    }

    override fun onSurfaceTextureSizeChanged(texture: SurfaceTexture, width: Int, height: Int) {
        applyTransform()
    }

    override fun onSurfaceTextureDestroyed(texture: SurfaceTexture): Boolean {
        release()
        // Returning true lets the TextureView release the SurfaceTexture; our Surface wrapper was
        // released above.
        return true
    }

    override fun onSurfaceTextureUpdated(texture: SurfaceTexture) = Unit
}

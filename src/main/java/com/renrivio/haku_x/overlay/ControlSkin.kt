package com.renrivio.haku_x.overlay

import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.util.Log
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.min

/**
 * The control pictures, read from res/raw so the overlay draws the game's art.
 *
 * A control's `_pressed` picture is used when it exists; otherwise a pressed button
 * is drawn slightly smaller.
 *
 * Decoded once, off the UI thread, into a map keyed by resource name. Downsampled
 * on decode so the long edge of each picture stays at or below 512px.
 */
internal object ControlSkin {

    /**
     * Written by the loader thread and read by draw on the drawing thread, so the map must be a
     * concurrent one.
     */
    private val images = ConcurrentHashMap<String, Bitmap>()
    private val paint = Paint(Paint.FILTER_BITMAP_FLAG or Paint.ANTI_ALIAS_FLAG)
    private val src = Rect()
    private val dst = RectF()

    /**
     * Volatile so the unlocked check in load sees the write made on the loader thread.
     */
    @Volatile
    private var loaded = false
    private val lock = Any()

    /** Resource name of a control's picture, or null for the sticks, which use two pictures. */
    fun nameOf(id: ControlId): String? = when (id) {
        ControlId.A -> "mc3_btn_a"
        ControlId.B -> "mc3_btn_b"
        ControlId.X -> "mc3_btn_x"
        ControlId.Y -> "mc3_btn_y"
        ControlId.WHITE -> "mc3_btn_white"
        ControlId.BLACK -> "mc3_btn_black"
        ControlId.LEFT_TRIGGER -> "mc3_btn_lt"
        ControlId.RIGHT_TRIGGER -> "mc3_btn_rt"
        ControlId.LEFT_STICK_CLICK -> "mc3_btn_ls"
        ControlId.RIGHT_STICK_CLICK -> "mc3_btn_rs"
        ControlId.DPAD -> "mc3_dpad"
        ControlId.BACK -> "mc3_btn_back"
        ControlId.START -> "mc3_btn_start"
        ControlId.MENU -> "mc3_btn_menu"
        // The stick is two pictures — see draw().
        ControlId.LEFT_STICK, ControlId.RIGHT_STICK -> null
    }

    /**
     * Decodes the skin in the background, then calls [done] on the loader thread;
     * if the skin is already loaded, calls [done] right away.
     */
    fun load(context: Context, done: () -> Unit) {
        // Fast path: no lock and no new thread, and done runs on the caller's thread.
        if (loaded) { done(); return }
        val app = context.applicationContext
        Thread({
            // Two racing loads both start threads. The lock and the re-check let only the first
            // one read the pictures.
            synchronized(lock) {
                if (!loaded) {
                    try { read(app) } catch (e: Exception) {
                        Log.w("hakuX-skin", "control pictures could not be read", e)
                    }
                    // Set even when read throws, so a failed load is never retried and draw simply
                    // finds fewer pictures.
                    loaded = true
                }
            }
            // Called outside the lock and on every path, including after a failed read.
            done()
        }, "mc3-control-skin").start()
    }

    fun read(context: Context) {
        val res = context.resources
        val names = ArrayList<String>().apply {
            addAll(ControlId.entries.mapNotNull { nameOf(it) })
            add("mc3_joystick_base")
            add("mc3_joystick_knob")
        }
        for (name in names) {
            // The base name and its _pressed twin ride together.
            for (file in listOf(name, "${name}_pressed")) {
                val id = res.getIdentifier(file, "raw", context.packageName)
                if (id == 0) continue
                decode(res, id, file)?.let { images[file] = it }
            }
        }
    }

    fun decode(res: Resources, id: Int, name: String): Bitmap? = try {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // Bounds-only pass: it returns no bitmap and only fills outWidth and outHeight. The stream
        // is opened again below because this pass consumed it.
        res.openRawResource(id).use { BitmapFactory.decodeStream(it, null, bounds) }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) null else {
            // Smallest power-of-two sample that keeps the long edge at or below 512px.
            var sample = 1
            val longEdge = maxOf(bounds.outWidth, bounds.outHeight)
            // Uses integer division. A 1500px long edge gives 1500, 750, then 375, so sample is 4
            // and the decoded edge is 375px.
            while (longEdge / sample > 512) sample *= 2
            res.openRawResource(id).use {
                BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply {
                    inSampleSize = sample
                    inPreferredConfig = Bitmap.Config.ARGB_8888
                })
            }
        }
    } catch (e: Exception) {
        // A picture that cannot be decoded is skipped.
        Log.w("hakuX-skin", "picture $name could not be loaded", e); null
    } catch (e: OutOfMemoryError) {
        // OutOfMemoryError is not an Exception. Catching it skips only this picture instead of
        // ending the loader thread.
        Log.w("hakuX-skin", "picture $name: out of memory", e); null
    }

    /**
     * Draws [s]'s skin. Returns true if a picture was drawn, false if there was
     * none for this control.
     */
    fun draw(c: Canvas, s: ControlSpec, pressed: Boolean, kx: Float, ky: Float): Boolean {
        // Empty until loading finishes, or when nothing could be decoded. False tells the caller
        // no picture was drawn.
        if (images.isEmpty()) return false
        val r = s.radius
        if (s.id.kind == ControlKind.STICK) {
            val base = images["mc3_joystick_base"] ?: return false
            val knob = images["mc3_joystick_knob"] ?: return false
            fit(c, base, s.cx, s.cy, r, r)
            val knobR = r * 0.58f
            // With r = 100, knobR is 58 and travel is 56.5, so kx = 1 puts the knob centre 56.5
            // right of cx.
            val travel = r - knobR * 0.75f
            val pressedKnob = if (pressed) images["mc3_joystick_knob_pressed"] else null
            fit(
                c, pressedKnob ?: knob, s.cx + kx * travel, s.cy + ky * travel,
                knobR * 1.1f, knobR * 1.1f,
            )
            return true
        }
        val name = nameOf(s.id) ?: return false
        val twin = if (pressed) images["${name}_pressed"] else null
        val art = twin ?: images[name] ?: return false
        // Without a pressed picture, a pressed button is drawn slightly smaller.
        val depress = if (pressed && twin == null) 0.94f else 1f
        val (halfW, halfH) = halfSize(s.id.kind, r)
        fit(c, art, s.cx, s.cy, halfW * depress, halfH * depress); return true
    }

    /** Half width/height a picture fills for a control of this [kind] at radius [r]. */
    fun halfSize(kind: ControlKind, r: Float): Pair<Float, Float> = when (kind) {
        // For example, a PILL at r = 20 fills a box of at most 66 x 33.2.
        ControlKind.TRIGGER -> 1.05f * r to 0.82f * r
        ControlKind.PILL -> 1.65f * r to 0.83f * r
        ControlKind.DPAD -> r to r
        else -> 1.13f * r to 1.13f * r
    }

    /**
     * Draws [bitmap] centred at ([cx], [cy]) scaled to fit a box of half size [hw] x [hh],
     * preserving its aspect ratio.
     */
    fun fit(c: Canvas, bitmap: Bitmap, cx: Float, cy: Float, hw: Float, hh: Float) {
        val bw = bitmap.width.toFloat()
        val bh = bitmap.height.toFloat()
        // The smaller ratio wins so both edges fit. A 200x100 bitmap into hw = hh = 50 gives scale
        // 0.5 and draws at 100x50.
        val scale = min((hw * 2f) / bw, (hh * 2f) / bh)
        val w = bw * scale
        val h = bh * scale
        src.set(0, 0, bitmap.width, bitmap.height)
        dst.set(cx - w / 2f, cy - h / 2f, cx + w / 2f, cy + h / 2f)
        c.drawBitmap(bitmap, src, dst, paint)
    }
}

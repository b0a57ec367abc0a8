package com.renrivio.haku_x.mc3

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import android.util.LruCache
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import kotlin.math.max

/** Loads bitmaps from res/raw. */
object Mc3Assets {

    /** Cache budget in KB: 1/6 of the app heap, at least 8 MB. */
    private val maxCacheKb: Int = ((Runtime.getRuntime().maxMemory() / 1024 / 6).toInt())
        .coerceAtLeast(8192)

    /** Size-bounded LRU of loaded bitmaps, measured in KB. Only `load()` populates it. */
    private val cache = object : LruCache<String, ImageBitmap>(maxCacheKb) {
        // Counted as ARGB_8888 at 4 bytes per pixel, in KB. For example, 2048×1536 counts 12288
        // KB. Images under 256 pixels round down to 0.
        override fun sizeOf(key: String, value: ImageBitmap): Int =
            value.width * value.height * 4 / 1024
    }

    /**
     * Returns 0 when no raw resource has this name.
     */
    fun rawId(context: Context, name: String): Int =
        context.resources.getIdentifier(name, "raw", context.packageName)

    fun has(context: Context, name: String): Boolean = rawId(context, name) != 0

    /** The bitmap if it's already cached, else null — without ever touching disk. */
    fun cached(name: String): ImageBitmap? = cache.get(name)

    /** Drop every decoded bitmap. */
    fun clear() = cache.evictAll()

    /** Drop one decoded bitmap. */
    fun evict(name: String) {
        cache.remove(name)
    }

    /** Decode `name`, or null when missing or undecodable.
     *  Large images are decoded down to a ≤2048-px long side (power-of-two sample). */
    fun load(context: Context, name: String): ImageBitmap? {
        // A cache hit returns without checking the resource again.
        cache.get(name)?.let { return it }
        val id = rawId(context, name)
        if (id == 0) return null
        return try {
            val res = context.resources
            // Read the bounds first to pick the sample size.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            res.openRawResource(id).use { BitmapFactory.decodeStream(it, null, bounds) }
            // Bounds that are not positive mean the stream is not a readable image.
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
            var sample = 1
            // Halves until the long side fits. For example, 5000 px gives sample 4 and a 1250 px
            // long side.
            while (max(bounds.outWidth, bounds.outHeight) / sample > 2048) sample *= 2
            val opts = BitmapFactory.Options().apply {
                inSampleSize = sample
                inPreferredConfig = Bitmap.Config.ARGB_8888
            }
            // A failed decode returns null and caches nothing, so a later call retries.
            val bitmap = res.openRawResource(id).use { BitmapFactory.decodeStream(it, null, opts) }
                ?: return null
            bitmap.asImageBitmap().also { cache.put(name, it) }
        } catch (e: Exception) {
            Log.w("hakuX-mc3", "image $name could not be loaded", e)
            null
        } catch (e: OutOfMemoryError) {
            Log.w("hakuX-mc3", "image $name: out of memory", e)
            null
        }
    }
}

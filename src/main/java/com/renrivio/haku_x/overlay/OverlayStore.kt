package com.renrivio.haku_x.overlay

import android.content.Context
import org.json.JSONObject
import java.io.File

/** Persists the on-screen layout as JSON. Coordinates are stored as fractions of screen size. */
object OverlayStore {
    // All geometry is a fraction of the landscape W x H:
    //   x = centre x / W, y = centre y / H
    //   r = radius / H

    fun minRadius(height: Float) = height * 0.025f
    /**
     * With height 1080 the radius range is 27 to 378 px; load() clamps stored radii into it.
     */
    fun maxRadius(height: Float) = height * 0.35f

    fun load(context: Context, width: Float, height: Float): OverlayLayout {
        val defaults = defaults(width, height)
        val file = File(context.filesDir, "overlay_layout.json")
        if (!file.isFile) return defaults
        return try {
            val root = JSONObject(file.readText())
            // A missing version counts as 1, so older or unversioned files are ignored whole and
            // defaults are returned.
            if (root.optInt("version", 1) < 3) return defaults   // older format -> defaults
            val json = root.optJSONObject("controls") ?: return defaults
            for (id in ControlId.entries) {
                val c = json.optJSONObject(id.name) ?: continue
                // The default spec is changed in place, so controls or fields missing from the
                // file keep their default values.
                val spec = defaults.get(id)
                // For example, x 0.5 on width 2400 gives cx 1200. Values outside 0..1 are clamped
                // to the screen edge.
                spec.cx = (c.optDouble("x", (spec.cx / width).toDouble()).toFloat() * width)
                    .coerceIn(0f, width)
                spec.cy = (c.optDouble("y", (spec.cy / height).toDouble()).toFloat() * height)
                    .coerceIn(0f, height)
                // For example, r 0.1 at height 1080 gives 108 px, which falls inside the 27..378
                // clamp.
                spec.radius = (c.optDouble("r", (spec.radius / height).toDouble()).toFloat() * height)
                    .coerceIn(minRadius(height), maxRadius(height))
                // MENU is always visible.
                spec.visible = id == ControlId.MENU || c.optBoolean("v", true)
                // Opacity is never below 0.1, so a control cannot be made fully transparent.
                spec.opacity = c.optDouble("o", 0.6).toFloat().coerceIn(0.1f, 1f)
            }
            defaults
        } catch (_: Exception) {
            // Any parse failure returns a fresh layout, not the partly updated one.
            this.defaults(width, height)
        }
    }

    fun save(context: Context, layout: OverlayLayout, width: Float, height: Float) {
        val json = JSONObject()
        // Fractions let a layout saved at one resolution be scaled back by load() at another.
        for ((id, s) in layout.controls) {
            json.put(id.name, JSONObject().apply {
                put("x", (s.cx / width).toDouble())
                put("y", (s.cy / height).toDouble())
                put("r", (s.radius / height).toDouble())
                put("v", s.visible)
                put("o", s.opacity.toDouble())
            })
        }
        val root = JSONObject().apply { put("version", 3); put("controls", json) }
        // Write to a temp file then rename, so a reader never sees a half-written file.
        val file = File(context.filesDir, "overlay_layout.json")
        // The temp file sits in the same directory, so the rename stays within one filesystem.
        val tmp = File(context.filesDir, "overlay_layout.json.tmp")
        tmp.writeText(root.toString())
        tmp.renameTo(file)
    }

    /** Fresh defaults (fractions of the screen):
     *  - face [Y X B A] as a diamond on the right side
     *  - sticks in the lower part, D-pad above the left stick
     *  - START/BACK/MENU pills along the bottom
     *  - trigger buttons at the top corners
     *  - black/white buttons as small gems */
    fun defaults(width: Float, height: Float): OverlayLayout {
        // Insertion order is kept, so save() writes controls in the order listed here.
        val c = LinkedHashMap<ControlId, ControlSpec>()
        fun put(id: ControlId, cx: Float, cy: Float, r: Float) { c[id] = ControlSpec(id, cx, cy, r) }

        // Face-button diamond, right side.
        val faceR = height * 0.065f
        val off = height * 0.115f
        // Measured from the right edge in multiples of height, so the cluster keeps its place at
        // any aspect ratio.
        val fx = width - height * 0.22f
        val fy = height * 0.40f
        // Adjacent buttons are off·√2 ≈ 0.163H apart, more than 2·faceR = 0.13H, so the buttons do
        // not overlap.
        put(ControlId.Y, fx, fy - off, faceR)   // top
        put(ControlId.X, fx - off, fy, faceR)   // left
        put(ControlId.B, fx + off, fy, faceR)   // right
        put(ControlId.A, fx, fy + off, faceR)   // bottom

        // Small black/white gems left of the face cluster.
        put(ControlId.BLACK, width - height * 0.49f, height * 0.37f, height * 0.05f)
        put(ControlId.WHITE, width - height * 0.40f, height * 0.18f, height * 0.05f)

        // Joysticks in the lower part of the screen.
        put(ControlId.LEFT_STICK, height * 0.30f, height * 0.70f, height * 0.15f)
        put(ControlId.RIGHT_STICK, width - height * 0.45f, height * 0.70f, height * 0.15f)

        // D-pad above the left stick.
        put(ControlId.DPAD, height * 0.20f, height * 0.36f, height * 0.105f)

        // Small stick-click buttons near the bottom corners.
        put(ControlId.LEFT_STICK_CLICK, height * 0.10f, height * 0.85f, height * 0.045f)
        put(ControlId.RIGHT_STICK_CLICK, width - height * 0.14f, height * 0.83f, height * 0.045f)

        // Menu pills centred along the bottom.
        val pillR = height * 0.05f
        // MENU is slightly larger than BACK/START and sits higher, between them.
        put(ControlId.MENU, width / 2f, height * 0.86f, height * 0.06f)
        put(ControlId.BACK, width / 2f - height * 0.20f, height * 0.90f, pillR)
        put(ControlId.START, width / 2f + height * 0.20f, height * 0.90f, pillR)

        // Trigger buttons at the top corners.
        put(ControlId.LEFT_TRIGGER, height * 0.13f, height * 0.13f, height * 0.08f)
        put(ControlId.RIGHT_TRIGGER, width - height * 0.13f, height * 0.13f, height * 0.08f)

        return OverlayLayout(c)
    }
}

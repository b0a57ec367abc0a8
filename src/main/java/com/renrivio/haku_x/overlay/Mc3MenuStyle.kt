package com.renrivio.haku_x.overlay

import android.app.AlertDialog
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.StateListDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckedTextView
import android.widget.SeekBar
import android.widget.TextView
import com.renrivio.haku_x.mc3.Mc3Fonts

/**
 * Restyles AlertDialogs in the MC3 look: the MC3 fonts across the view tree,
 * a bone title with a drop shadow, dim body text, and buttons where the positive
 * one is drawn in blood red.
 */
object Mc3MenuStyle {

    private const val BONE = 0xFFFFFFFF.toInt()
    private const val BONE_DIM = 0xFFD2D2D2.toInt()
    private const val INK = 0xFF111112.toInt()
    private const val BLOOD_SOFT = 0xFFB23A33.toInt()
    private const val STEEL = 0xFF9EA3A8.toInt()

    // Menu rows: INK text on a bone-white selection plate,
    // bone text on the dark dialog background otherwise.
    private val rowColors: ColorStateList = ColorStateList(
        arrayOf(
            intArrayOf(android.R.attr.state_pressed),
            intArrayOf(android.R.attr.state_selected),
            intArrayOf(android.R.attr.state_focused),
            intArrayOf(),
        ),
        intArrayOf(INK, INK, INK, BONE),
    )

    /** Applies the MC3 style to [dialog]'s views. */
    fun style(dialog: AlertDialog) {
        val ctx = dialog.context
        val density = ctx.resources.displayMetrics.density
        val window = dialog.window ?: return
        val decor = window.decorView ?: return
        // styleLoose runs first, so the title, message and button styling below overrides its font
        // and colour. The list is skipped so its rows keep styleRow's state colours.
        val skipList = dialog.listView  // list rows are styled by styleRow below

        // The rest of the tree: title, body text, sliders, named buttons.
        styleLoose(decor, skipList)
        // Title: bold, bone, no tracking, with a drop shadow.
        ctx.resources.getIdentifier("alertTitle", "id", "android").takeIf { it != 0 }
            ?.let { dialog.findViewById<TextView>(it) }
            ?.let { t ->
                t.typeface = Mc3Fonts.typefaceBold
                t.isAllCaps = false
                t.letterSpacing = 0f
                t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22f)
                t.setTextColor(BONE)
                // Shadow values are in px, so density keeps them in dp. At density 2 the blur is
                // 12px and the drop is 4px.
                t.setShadowLayer(6f * density, 0f, 2f * density, 0x99000000.toInt())
            }
        // Message body: dim bone text.
        dialog.findViewById<TextView>(android.R.id.message)?.let { t ->
            t.typeface = Mc3Fonts.typeface
            t.letterSpacing = 0.03f
            t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
            t.setTextColor(BONE_DIM)
        }
        // Buttons: the positive one in blood red, the others bone.
        intArrayOf(
            AlertDialog.BUTTON_POSITIVE,
            AlertDialog.BUTTON_NEGATIVE,
            AlertDialog.BUTTON_NEUTRAL,
        ).forEach { which ->
            dialog.getButton(which)?.let { b ->
                b.typeface = Mc3Fonts.typeface
                b.isAllCaps = true
                b.letterSpacing = 0.075f
                b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
                b.setTextColor(if (which == AlertDialog.BUTTON_POSITIVE) BLOOD_SOFT else BONE)
            }
        }
        // The list: a bone selection plate and faint dividers.
        dialog.listView?.let { lv ->
            lv.selector = StateListDrawable().apply {
                val bone = ColorDrawable(BONE)
                // A state list uses the first matching entry, so the empty catch-all must stay
                // last. rowColors follows the same rule.
                addState(intArrayOf(android.R.attr.state_pressed), bone)
                addState(intArrayOf(android.R.attr.state_selected), bone)
                addState(intArrayOf(android.R.attr.state_focused), bone)
                addState(intArrayOf(), ColorDrawable(Color.TRANSPARENT))
            }
            lv.divider = ColorDrawable(0x40FFFFFF)
            // toInt truncates, so density 2.75 gives 2px. maxOf keeps at least 1px at densities
            // below 1.
            lv.dividerHeight = maxOf(1, density.toInt())
            // The bone plate is drawn behind the row, so the INK text stays readable on it.
            lv.isDrawSelectorOnTop = false
            // Rows are styled in place as they are added, and those already there right away.
            lv.setOnHierarchyChangeListener(object : ViewGroup.OnHierarchyChangeListener {
                override fun onChildViewAdded(parent: View?, child: View?) {
                    if (child != null) styleRow(child, density)
                }
                override fun onChildViewRemoved(parent: View?, child: View?) {}
            })
            // These rows were added before the listener existed. styleRow only sets values, so
            // styling a row twice gives the same result.
            for (i in 0 until lv.childCount) styleRow(lv.getChildAt(i), density)
        }
    }

    /** One list row: the MC3 font, upper case, at least 48dp tall — applied to the row in place. */
    fun styleRow(row: View, density: Float) {
        (row as? TextView)?.let { t ->
            t.typeface = Mc3Fonts.typeface
            t.isAllCaps = true
            t.letterSpacing = 0.075f
            t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)
            t.setTextColor(rowColors)
            t.setShadowLayer(0f, 0f, 0f, 0)
            t.gravity = Gravity.CENTER_VERTICAL or Gravity.START
            // 48dp in px; density 2 gives 96.
            t.minHeight = (48f * density).toInt()
            // The check mark follows the same states as the row text.
            if (t is CheckedTextView) t.checkMarkTintList = rowColors
        }
    }

    /**
     * The rest of the tree, skipping [skip]: the MC3 font and bone colour on plain
     * text views, plus slider tints.
     */
    fun styleLoose(v: View, skip: View?) {
        if (v === skip) return
        when {
            v is SeekBar -> {
                v.progressTintList = ColorStateList.valueOf(BLOOD_SOFT)
                v.progressBackgroundTintList = ColorStateList.valueOf(0x66FFFFFF)
                v.thumbTintList = ColorStateList.valueOf(BONE)
            }
            // This branch must come before the TextView branch, since a Button is a TextView.
            v is Button -> {}  // buttons are styled separately
            v is TextView -> {
                v.typeface = Mc3Fonts.typeface
                v.setTextColor(BONE)
            }
        }
        if (v is ViewGroup) for (i in 0 until v.childCount) styleLoose(v.getChildAt(i), skip)
    }
}

/*
 * Builds a floating toolbar for editing the on-screen controls and hands every action to an
 * OnScreenController. Buttons call the controller directly for resize, visibility, opacity and
 * reset; Cancel calls reloadLayout and Done calls saveLayout, and both then call onFinished. The
 * bar registers itself as the controller's selection and layout callbacks, so refresh() rebuilds
 * the labels after each change instead of the buttons doing it. A fold button swaps the bar for a
 * small tab at the top edge, and tapping the tab restores the bar.
 */
package com.renrivio.haku_x.overlay

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.RippleDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.StringRes
import com.renrivio.haku_x.OnScreenController
import com.renrivio.haku_x.R
import kotlin.math.roundToInt

/** Ayudante de edicion de overlay: pick, tamaño, visibilidad y opacidad. */
@SuppressLint("ViewConstructor")
class OverlayEditorBar(
    context: Context,
    private val controller: OnScreenController,
    private val onFinished: () -> Unit,
) : FrameLayout(context) {

    /**
     * Must be declared before the views below, since their initializers call dp(), which reads
     * density, and properties initialize in declaration order.
     */
    private val density = resources.displayMetrics.density
    private val bar = LinearLayout(context)
    private val tab = TextView(context)

    private val title = label(bold = true)
    /**
     * Scaling by 1/1.1 ≈ 0.909 undoes one step of larger's ×1.1.
     */
    private val smaller = action(R.string.overlay_editor_smaller) { controller.resize(1f / 1.1f) }
    private val size = label()
    private val larger = action(R.string.overlay_editor_larger) { controller.resize(1.1f) }
    private val visibilityToggle = action(R.string.overlay_editor_hide) { controller.toggleSelectedVisible() }
    private val opacity = label()

    init {
        bar.orientation = LinearLayout.HORIZONTAL
        bar.gravity = Gravity.CENTER_VERTICAL
        val pad = dp(6)
        // The start padding is doubled; at density 2, pad is 12px, so the start side gets 24px.
        bar.setPadding(pad * 2, pad, pad, pad)
        val frame = GradientDrawable().apply {
            cornerRadius = dp(4).toFloat()
            setColor(Color.TRANSPARENT)
            setStroke(dp(4), EditorNoir.withAlpha(EditorNoir.AMBER, 50))
        }
        val panel = GradientDrawable().apply {
            cornerRadius = dp(4).toFloat()
            setColor(EditorNoir.PANEL)
            setStroke(dp(1), EditorNoir.AMBER)
        }
        // The frame layer is drawn first and the panel is layered on top of it.
        bar.background = LayerDrawable(arrayOf(frame, panel))
        bar.elevation = dp(6).toFloat()

        // The fixed widths keep the bar from resizing as label text changes.
        bar.addView(title, LinearLayout.LayoutParams(dp(104), LayoutParams.WRAP_CONTENT))
        bar.addView(smaller)
        bar.addView(size, LinearLayout.LayoutParams(dp(76), LayoutParams.WRAP_CONTENT))
        bar.addView(larger)
        bar.addView(visibilityToggle)
        bar.addView(divider())
        // The opacity buttons reuse the smaller/larger labels and step by 0.1 each way.
        bar.addView(action(R.string.overlay_editor_smaller) { controller.changeOpacity(-0.1f) })
        bar.addView(opacity, LinearLayout.LayoutParams(dp(112), LayoutParams.WRAP_CONTENT))
        bar.addView(action(R.string.overlay_editor_larger) { controller.changeOpacity(0.1f) })
        bar.addView(divider())
        bar.addView(action(R.string.overlay_editor_reset) { controller.resetLayout() })
        // Cancel reloads the layout before finishing, while Done saves it first.
        bar.addView(action(R.string.overlay_editor_cancel) {
            controller.reloadLayout()
            onFinished()
        })
        bar.addView(action(R.string.overlay_editor_done, accent = true) {
            controller.saveLayout()
            onFinished()
        })
        bar.addView(divider())
        // Folding hides the whole bar and shows the tab in its place.
        bar.addView(action(R.string.overlay_editor_fold) { setFolded(true) }.apply {
            contentDescription = context.getString(R.string.overlay_editor_fold_desc)
        })

        addView(
            bar,
            LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.CENTER_HORIZONTAL).apply {
                topMargin = dp(12)
            },
        )

        tab.setText(R.string.overlay_editor_tools)
        tab.setTextColor(EditorNoir.AMBER_SOFT)
        tab.setShadowLayer(dp(2).toFloat(), dp(1).toFloat(), dp(1).toFloat(), Color.BLACK)
        tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
        tab.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD))
        tab.setPadding(dp(18), dp(4), dp(18), dp(8))
        tab.background = GradientDrawable().apply {
            // cornerRadii pairs run top-left, top-right, bottom-right, bottom-left, so the top
            // corners stay square and the tab hangs from the top edge.
            cornerRadii = floatArrayOf(0f, 0f, 0f, 0f, dp(4).toFloat(), dp(4).toFloat(), dp(4).toFloat(), dp(4).toFloat())
            setColor(EditorNoir.PANEL_FOLDED)
            setStroke(dp(1), EditorNoir.AMBER)
        }
        tab.isClickable = true
        tab.setOnClickListener { setFolded(false) }
        // Hidden until the bar is folded.
        tab.visibility = GONE
        addView(tab, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.CENTER_HORIZONTAL))

        // Assigning these replaces any handlers set on the controller earlier.
        controller.onSelectionChanged = { refresh() }
        controller.onLayoutChanged = { refresh() }
        // Fills the labels once before any callback fires.
        refresh()
    }

    private fun refresh() {
        val selected = controller.selectedControl()
        title.text = selected?.title
            ?: context.getString(R.string.overlay_editor_pick)
        val percent = controller.scalePercent()
        size.text = when {
            // A selection with no scale value shows "100%"; with no selection, a uniform value
            // uses the "all" text and null means the sizes differ.
            selected != null -> "${percent ?: 100}%"
            percent != null -> context.getString(R.string.overlay_editor_size_all, percent)
            else -> context.getString(R.string.overlay_editor_size_mixed)
        }
        // Disabled with nothing selected or for the MENU control, and dimmed to 35% while
        // disabled.
        visibilityToggle.isEnabled = selected != null && selected != ControlId.MENU
        visibilityToggle.alpha = if (visibilityToggle.isEnabled) 1f else 0.35f
        visibilityToggle.setText(
            if (controller.isSelectedVisible()) R.string.overlay_editor_hide else R.string.overlay_editor_show,
        )
        val alpha = controller.opacityPercent()
        opacity.text = when {
            // With a selection, a missing opacity shows as 0.
            selected != null -> context.getString(R.string.overlay_editor_opacity, alpha ?: 0)
            alpha != null -> context.getString(R.string.overlay_editor_opacity_all, alpha)
            else -> context.getString(R.string.overlay_editor_opacity_mixed)
        }
    }

    private fun label(bold: Boolean = false) = TextView(context).apply {
        setTextColor(Color.WHITE)
        setShadowLayer(dp(2).toFloat(), dp(1).toFloat(), dp(1).toFloat(), Color.BLACK)
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
        typeface = if (bold) Typeface.create(Typeface.MONOSPACE, Typeface.BOLD) else Typeface.MONOSPACE
        gravity = Gravity.CENTER
        maxLines = 2
    }

    private fun action(@StringRes text: Int, accent: Boolean = false, onClick: () -> Unit) =
        TextView(context).apply {
            setText(text)
            val color = if (accent) EditorNoir.AMBER else EditorNoir.BONE
            setTextColor(color)
            setShadowLayer(dp(2).toFloat(), dp(1).toFloat(), dp(1).toFloat(), Color.BLACK)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD))
            gravity = Gravity.CENTER
            minWidth = dp(40)
            setPadding(dp(12), dp(10), dp(12), dp(10))
            // There is no content layer, so the button is transparent at rest; the white rounded
            // mask limits the press ripple to 3dp corners.
            background = RippleDrawable(
                ColorStateList.valueOf(EditorNoir.withAlpha(color, 90)),
                null,
                GradientDrawable().apply { cornerRadius = dp(3).toFloat(); setColor(Color.WHITE) },
            )
            isClickable = true
            isFocusable = true
            setOnClickListener { onClick() }
        }

    private fun setFolded(folded: Boolean) {
        bar.visibility = if (folded) GONE else VISIBLE
        tab.visibility = if (folded) VISIBLE else GONE
    }

    private fun divider() = View(context).apply {
        setBackgroundColor(EditorNoir.withAlpha(EditorNoir.BONE, 70))
        layoutParams = LinearLayout.LayoutParams(dp(1), dp(28)).apply {
            marginStart = dp(6)
            marginEnd = dp(6)
        }
    }

    /**
     * Example: at density 2.75, dp(6) = 16.5, which rounds to 17px.
     */
    private fun dp(value: Int) = (value * density).roundToInt()
}

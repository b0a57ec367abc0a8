/*
 * Builds a horizontal row with an indeterminate ProgressBar followed by a TextView showing the
 * given line. Callers place view in a dialog or layout and can later set text to change the
 * status.
 */
package com.renrivio.haku_x

import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

// Shared "working" body: [spinner] + short status line.
class BusyView(context: Context, line: String) {
    val text: TextView
    val view: LinearLayout

    init {
        text = TextView(context).apply {
            this.text = line
            // Only left padding, so the 20 dp gap sits between spinner and text.
            setPadding(dp(context, 20), 0, 0, 0)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        }
        view = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            val p = dp(context, 20)
            setPadding(p, p, p, p)
            addView(ProgressBar(context))
            addView(text)
        }
    }

    /**
     * Truncates the pixel value, e.g. 20 dp at density 2.625 gives 52.5, returned as 52.
     */
    fun dp(context: Context, v: Int): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), context.resources.displayMetrics)
            .toInt()
}

package com.renrivio.haku_x.mc3

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.renrivio.haku_x.GpuDriverHelper
import com.renrivio.haku_x.R

@Composable
fun driverText(customDrivers: Boolean): String {
    val context = LocalContext.current
    // Remember has no keys, so init and the driver lookup run once for this call site and are not
    // repeated on recomposition.
    return remember {
        GpuDriverHelper.init(context)
        buildString {
            if (!customDrivers) append(context.getString(R.string.mc3_gpu_unsupported))
            else {
                val d = GpuDriverHelper.getActiveDriver()
                if (d == null) append(context.getString(R.string.mc3_gpu_system))
                else {
                    // A driver without a name falls back to the generic custom label; the version
                    // is added in parentheses only when present.
                    append(d.name ?: context.getString(R.string.mc3_gpu_custom))
                    d.driverVersion?.let { append(" ($it)") }
                }
                // The Mali note is added whenever custom drivers are on, whether a custom or the
                // system driver is active.
                if (GpuDriverHelper.isMali()) {
                    append("\n"); append(context.getString(R.string.mc3_gpu_mali_short))
                }
            }
        }
    }
}

// ---- Controls ----------------------------------------------------------------
@Composable
fun ControlsPage(onTouch: () -> Unit, onControllers: () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Mc3SectionLabel(stringResource(R.string.mc3_cat_controls))
        Mc3ActionRow(
            stringResource(R.string.mc3_touch_title),
            stringResource(R.string.mc3_touch_desc),
            onClick = onTouch
        )
        Mc3ActionRow(
            stringResource(R.string.mc3_pads_title),
            stringResource(R.string.mc3_pads_desc),
            onClick = onControllers
        )
    }
}

/** Content of an action row: stacked title and optional summary, then a chevron. */
@Composable
private fun RowScope.mc3ActionRowContent(title: String, summary: String?) {
    // The text column takes all width left over, keeping the chevron at the row's end.
    Column(Modifier.weight(1f)) {
        Mc3RowText(title, Mc3Type.body.copy(fontWeight = FontWeight.SemiBold))
        // Only null hides the summary; an empty string is still rendered.
        if (summary != null) Mc3LateText(summary, Mc3Type.small)
    }
    Spacer(Modifier.width(12.dp))
    Text("›", style = Mc3Type.heading.copy(fontSize = 22.sp))
}

package com.renrivio.haku_x.ui.settings

import android.net.Uri
import android.text.format.DateUtils
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.renrivio.haku_x.R

private fun previousValue(previous: State<Boolean>) = previous.value

// Without an offset the phone's own clock is used; otherwise the corrected time is shown.
@Composable
fun clockLabel(offset: Long?): String = if (offset == null) {
    stringResource(R.string.settings_clock_phone)
} else {
    // The offset is in milliseconds and added to the phone clock, so -60000 shows one minute
    // behind it. The time is read only when composed, so the label changes only on recomposition.
    val estimate = System.currentTimeMillis() + offset
    // The year is shown too, so an offset that crosses a year boundary is visible.
    stringResource(R.string.settings_clock_set, DateUtils.formatDateTime(LocalContext.current, estimate, DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_TIME or DateUtils.FORMAT_SHOW_YEAR))
}

private fun scaleValue(scale: MutableIntState) = scale.intValue

private fun foldersValue(folders: MutableState<List<LinkedFolder>>) = folders.value

private fun setFolders(folders: MutableState<List<LinkedFolder>>, value: List<LinkedFolder>) {
    folders.value = value
}

private fun replacingValue(replacing: MutableState<Uri?>) = replacing.value

private fun setReplacing(replacing: MutableState<Uri?>, value: Uri?) {
    replacing.value = value
}

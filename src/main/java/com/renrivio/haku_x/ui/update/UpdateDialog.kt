/*
 * Shows an alert for a newer release, placing its version beside the installed one and showing its
 * notes. The Download button appears only when the release has a non-blank address, which it opens
 * with an ACTION_VIEW intent. Download, Later and tapping outside all end in onDismiss, so the
 * caller alone decides whether the dialog is shown again.
 */
package com.renrivio.haku_x.ui.update

import android.content.Intent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.core.net.toUri
import com.renrivio.haku_x.R
import com.renrivio.haku_x.data.Updates

/** A newer release: its version and notes, and a button that opens its download address. */
@Composable
fun UpdateDialog(release: Updates.Release, onDismiss: () -> Unit) {
    val context = LocalContext.current
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.update_title, release.version)) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                Text(stringResource(R.string.update_installed, Updates.installedVersion(context)))
                // Blank notes are skipped, so the body never holds an empty text line.
                if (release.notes.isNotBlank()) Text(release.notes)
            }
        },
        confirmButton = {
            if (release.url.isNotBlank()) {
                // Any exception from startActivity, such as when no app handles the address, is
                // swallowed, and onDismiss runs whether or not the address opened.
                TextButton(onClick = {
                    runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, release.url.toUri())) }
                    onDismiss()
                }) { Text(stringResource(R.string.update_download)) }
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.update_later)) } },
    )
}

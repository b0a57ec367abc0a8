/*
 * Lists the console's hard disk image files with their sizes, and deletes one only after the user
 * confirms. The image list is read from HddStore into state once and read again after every
 * delete. One nullable Confirm state holds the pending question together with the action to run.
 * The dialog is drawn while that state is set: confirming runs the action and then clears it,
 * while dismissing only clears it.
 */
package com.renrivio.haku_x.ui.hdd

import android.text.format.Formatter
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.renrivio.haku_x.R
import com.renrivio.haku_x.data.hdd.HddStore
import com.renrivio.haku_x.ui.common.ConfirmDialog
import com.renrivio.haku_x.ui.common.DeleteButton
import com.renrivio.haku_x.ui.common.Hint
import com.renrivio.haku_x.ui.common.SubScreen

/** The console's hard disk images, each with its size; deleting one asks first. */
@Composable
fun HddScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // Remembered so that every recomposition and every delete action use the same store instance.
    val store = remember { HddStore(context) }
    // Read once, on first composition; after that only the delete action refreshes it.
    var images by remember { mutableStateOf(store.images()) }
    // The question on screen; null = none.
    var confirm by remember { mutableStateOf<Confirm?>(null) }

    SubScreen(stringResource(R.string.hdd_title), onBack) { pad ->
        Column(Modifier.padding(pad).fillMaxSize().verticalScroll(rememberScrollState())) {
            Hint(stringResource(R.string.hdd_desc))
            // The description hint is always shown, and the empty-list hint is added beneath it.
            if (images.isEmpty()) Hint(stringResource(R.string.hdd_none))
            for (file in images) {
                ListItem(
                    headlineContent = { Text(file.name) },
                    supportingContent = { Text(Formatter.formatFileSize(context, file.length())) },
                    trailingContent = {
                        DeleteButton({
                            // The dialog text is built now, with this file's name, and the action
                            // captures this exact file.
                            confirm = Confirm(R.string.hdd_delete_title, context.getString(R.string.hdd_delete_text, file.name)) {
                                store.delete(file)
                                // The list is read back from the store instead of dropping the
                                // entry locally, so the rows show whatever the store reports after
                                // the delete.
                                images = store.images()
                            }
                        }, label = stringResource(R.string.common_delete))
                    },
                )
            }
        }
    }

    // Drawn after SubScreen, so the dialog appears over it; onConfirm runs the action before it
    // clears the question.
    confirm?.let { c ->
        ConfirmDialog(
            title = stringResource(c.title),
            text = c.text,
            confirmLabel = stringResource(c.confirm),
            onConfirm = { c.action(); confirm = null },
            onDismiss = { confirm = null },
        )
    }
}

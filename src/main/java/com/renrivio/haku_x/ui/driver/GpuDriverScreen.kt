/*
 * Renders the GPU driver page from a GpuDriverViewModel's state. It shows notes when custom
 * drivers are unsupported or Turnip is recommended, a radio row for the system driver, and a row
 * per installed driver with its details, a radio and a delete button. A last button opens the
 * document picker for a zip to install. Every action goes through the view model, which
 * republishes the whole state, and a pending message stays in a dialog until acknowledged.
 */
package com.renrivio.haku_x.ui.driver

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.renrivio.haku_x.R

/** Custom GPU driver manager: the system driver, the installed drivers, install from a zip. */
@Composable
fun GpuDriverScreen(onBack: () -> Unit) {
    val vm: GpuDriverViewModel = viewModel()
    // Collected with the lifecycle, so updates pause while the screen is below the started state.
    val state by vm.state.collectAsStateWithLifecycle()
    // Remembered per view model and used as the click action of both the system radio button and
    // its row.
    val useSystem = remember(vm) { UseSystem(vm) }
    // A cancelled pick returns null and starts no install.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) vm.install(uri)
    }

    // There is no Scaffold here, so safeDrawingPadding keeps the content clear of the system bars
    // and cutouts.
    Column(
        Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).safeDrawingPadding()
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.gpu_driver_back))
            }
            Text(stringResource(R.string.gpu_driver_title), style = MaterialTheme.typography.titleLarge)
        }
        Column(Modifier.verticalScroll(rememberScrollState())) {
            if (!state.supported) Note(stringResource(R.string.gpu_driver_unsupported))
            if (state.turnip) Note(stringResource(R.string.gpu_driver_turnip_note))
            // The system driver counts as selected when no custom driver is active. When custom
            // loading is unsupported, the row and its radio are disabled.
            ListItem(
                headlineContent = { Text(stringResource(R.string.gpu_driver_system)) },
                trailingContent = {
                    RadioButton(state.active == null, onClick = useSystem, enabled = state.supported)
                },
                modifier = Modifier.clickable(enabled = state.supported, onClick = useSystem),
            )
            state.drivers.forEach { d ->
                val name = d.name ?: stringResource(R.string.gpu_driver_custom)
                // The details line joins only the non-null fields. A driver with a version and an
                // author but no vendor or description shows just those two, separated by a dot.
                ListItem(
                    headlineContent = { Text(name) },
                    supportingContent = {
                        Text(listOfNotNull(d.driverVersion, d.vendor, d.author, d.description)
                            .joinToString(" · "))
                    },
                    trailingContent = {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // A driver is matched to the active one by its dir.
                            RadioButton(state.active?.dir == d.dir, onClick = { vm.select(d) },
                                enabled = state.supported)
                            IconButton(onClick = { vm.remove(d) }) {
                                Icon(Icons.Filled.Delete, stringResource(R.string.gpu_driver_remove, name))
                            }
                        }
                    },
                    modifier = Modifier.clickable(enabled = state.supported) { vm.select(d) },
                )
            }
            // Both zip and generic binary MIME types are offered, so a zip that a provider labels
            // as octet-stream can still be picked. The button stays disabled while an install
            // runs.
            Button(
                onClick = { picker.launch(arrayOf("application/zip", "application/octet-stream")) },
                enabled = state.supported && !state.busy,
                modifier = Modifier.fillMaxWidth().padding(16.dp),
            ) { Text(stringResource(R.string.gpu_driver_install)) }
        }
    }

    // message is a string resource id. Dismissing or confirming calls messageShown, which clears
    // it and closes the dialog.
    state.message?.let { msg ->
        AlertDialog(
            onDismissRequest = vm::messageShown,
            confirmButton = {
                TextButton(onClick = vm::messageShown) { Text(stringResource(android.R.string.ok)) }
            },
            text = { Text(stringResource(msg)) },
        )
    }
}

@Composable
private fun Note(text: String) {
    Text(text, Modifier.padding(horizontal = 16.dp, vertical = 8.dp), style = MaterialTheme.typography.bodyMedium)
}

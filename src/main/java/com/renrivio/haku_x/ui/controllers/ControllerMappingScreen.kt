/*
 * Runs a step-by-step capture of a controller's buttons. A prompt names the pad button being asked
 * for, and the next key or axis that arrives through InputCapture's listener is saved for this
 * device. That input is also put into a snapshot map that drives the list, and the prompt then
 * moves to the next button in PadButton order. Tapping any row restarts the sequence at that
 * button.
 */
package com.renrivio.haku_x.ui.controllers

import android.view.InputDevice
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.renrivio.haku_x.R
import com.renrivio.haku_x.data.Binding
import com.renrivio.haku_x.input.InputCapture
import com.renrivio.haku_x.ui.common.SubScreen

/**
 * Maps controller [deviceId]: asks for each pad button in turn, takes the next key or axis through
 * [InputCapture] and stores it for the device; a tap on a row asks for that button again.
 */
@Composable
fun ControllerMappingScreen(deviceId: Int, onBack: () -> Unit) {
    val context = LocalContext.current
    val pads = remember { Pads(context) }
    // Null when the device is no longer connected, which leaves the top bar without a subtitle.
    val name = remember(deviceId) { InputDevice.getDevice(deviceId)?.name }
    // Seeded from the saved mapping, where buttons never captured show their standard input. It is
    // keyed on deviceId, so another controller starts from its own values.
    val bindings = remember(deviceId) { mutableStateMapOf<PadButton, Binding>().apply { putAll(pads.mapping(deviceId)) } }
    // The button waiting for an input; null once every button was asked.
    var asking by remember(deviceId) { mutableStateOf<PadButton?>(PadButton.entries.first()) }

    DisposableEffect(deviceId) {
        // Input that arrives while asking is null is dropped, so after the last button nothing
        // more is stored until a row is tapped.
        InputCapture.listener = { binding ->
            asking?.let { button ->
                pads.bind(deviceId, button, binding)
                bindings[button] = binding
                // Moves on in declaration order. After RIGHT_STICK_RIGHT, getOrNull yields null
                // and the prompt reads done. After a tap on DPAD_UP, for example, the next inputs
                // go to DPAD_DOWN, DPAD_LEFT and so on to the end.
                asking = PadButton.entries.getOrNull(button.ordinal + 1)
            }
        }
        ControllerMappingScreenOnDispose()
    }

    SubScreen(stringResource(R.string.mapping_title), onBack, subtitle = name) { padding ->
        Column(Modifier.padding(padding).fillMaxSize().verticalScroll(rememberScrollState())) {
            Text(
                asking?.let { stringResource(R.string.mapping_press, it.label) }
                    ?: stringResource(R.string.mapping_done),
                style = MaterialTheme.typography.titleMedium,
                color = MaterialTheme.colorScheme.primary,
                modifier = Modifier.padding(16.dp),
            )
            for (button in PadButton.entries) {
                ListItem(
                    headlineContent = { Text(button.label) },
                    supportingContent = { Text(bindings[button]?.let { Pads.label(it) }.orEmpty()) },
                    modifier = Modifier.clickable { asking = button },
                )
            }
        }
    }
}

/*
 * Lists the touch controls and every connected game controller, each with the player it drives.
 * The list is read again whenever the system reports an input device added, removed or changed.
 * Tapping a row opens a choice of unassigned or players 1 to 4, and the choice is written through
 * Pads before the list is refreshed. Only entries with a non-negative id get the button that opens
 * their mapping page.
 */
package com.renrivio.haku_x.ui.controllers

import android.content.Context
import android.hardware.input.InputManager
import android.os.Handler
import android.os.Looper
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.renrivio.haku_x.R
import com.renrivio.haku_x.ui.common.ChoiceDialog
import com.renrivio.haku_x.ui.common.Hint
import com.renrivio.haku_x.ui.common.SubScreen

/**
 * The touch controls and the connected game controllers, each with the player it drives; a tap
 * picks the player, "map buttons" opens a controller's mapping.
 */
@Composable
fun ControllersScreen(onBack: () -> Unit, onOpenMapping: (Int) -> Unit) {
    val context = LocalContext.current
    val pads = remember { Pads(context) }
    // Bumped when a controller comes or goes, or an assignment changes, to read the list again.
    var version by remember { mutableIntStateOf(0) }
    // The listener is registered once for the screen's lifetime with a main-looper handler, so
    // version changes run on the UI thread. It is unregistered when the screen leaves composition.
    DisposableEffect(Unit) {
        val input = context.getSystemService(Context.INPUT_SERVICE) as InputManager
        val watcher = object : InputManager.InputDeviceListener {
            override fun onInputDeviceAdded(deviceId: Int) { version++ }
            override fun onInputDeviceRemoved(deviceId: Int) { version++ }
            override fun onInputDeviceChanged(deviceId: Int) { version++ }
        }
        input.registerInputDeviceListener(watcher, Handler(Looper.getMainLooper()))
        onDispose { input.unregisterInputDeviceListener(watcher) }
    }
    // Recomputed only when version changes; between bumps the same list is reused.
    val devices = remember(version) { pads.devices() }
    var picking by remember { mutableStateOf<PadDevice?>(null) }

    SubScreen(stringResource(R.string.controllers_title), onBack) { padding ->
        Column(Modifier.padding(padding).fillMaxSize().verticalScroll(rememberScrollState())) {
            Hint(stringResource(R.string.controllers_hint))
            for (d in devices) {
                // Read from prefs on each recomposition. A stored value outside 0 to PLAYERS-1,
                // such as -1, is shown as unassigned.
                val player = pads.playerOf(d)
                // The touch controls have id -1, so they get no mapping button, but their row can
                // still pick a player.
                ListItem(
                    headlineContent = { Text(d.name) },
                    supportingContent = {
                        Text(
                            if (player in 0 until Pads.PLAYERS) stringResource(R.string.controllers_player, player + 1)
                            else stringResource(R.string.controllers_unassigned),
                        )
                    },
                    trailingContent = if (d.id >= 0) {
                        { TextButton(onClick = { onOpenMapping(d.id) }) { Text(stringResource(R.string.controllers_map)) } }
                    } else null,
                    modifier = Modifier.clickable { picking = d },
                )
            }
        }
    }

    // Options pair -1 with unassigned and 0 to 3 with players 1 to 4. The device's current player
    // preselects its option.
    picking?.let { d ->
        val options = listOf(-1 to stringResource(R.string.controllers_unassigned)) +
            (0 until Pads.PLAYERS).map { it to stringResource(R.string.controllers_player, it + 1) }
        ChoiceDialog(
            stringResource(R.string.controllers_pick_player, d.name),
            options,
            pads.playerOf(d),
            { player: Int ->
                pads.assign(d, player)
                picking = null
                // playerOf is not observable state, so bumping version is what makes the list
                // re-read the new assignment.
                version++
            },
            { picking = null },
        )
    }
}

/*
 * Shows each mod of one game as a switch and stores a change the moment it is flipped. The mod
 * list and each mod's on/off state are loaded from Cheats once per gameKey. They are copied into a
 * snapshot state map, so a toggle writes to Cheats and then updates the map to redraw the switch.
 */
package com.renrivio.haku_x.ui.mods

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.renrivio.haku_x.R
import com.renrivio.haku_x.data.Cheats
import com.renrivio.haku_x.data.CheatInfo
import com.renrivio.haku_x.ui.common.Hint
import com.renrivio.haku_x.ui.common.SubScreen
import com.renrivio.haku_x.ui.common.SwitchItem

/** The game's mods ([Cheats]), each switched on or off and stored at once. */
@Composable
fun ModsScreen(gameKey: String, title: String, onBack: () -> Unit) {
    val context = LocalContext.current
    // Every remember is keyed on gameKey, so opening another game reloads the list and its switch
    // states.
    val cheats = remember(gameKey) { Cheats(context, gameKey) }
    val list = remember(gameKey) { cheats.list() }
    // A snapshot state map makes each later write recompose its switch; mods that are missing from
    // it count as off.
    val on = remember(gameKey) { mutableStateMapOf<CheatInfo, Boolean>().apply { list.forEach { put(it, cheats.isOn(it)) } } }

    SubScreen(stringResource(R.string.mods_title), onBack, title) { pad ->
        Column(Modifier.padding(pad).fillMaxSize().verticalScroll(rememberScrollState())) {
            // Exactly one hint is shown: the empty message when there are no mods, and the
            // description otherwise.
            Hint(stringResource(if (list.isEmpty()) R.string.mods_none else R.string.mods_desc))
            for (cheat in list) {
                // A mod applied once at boot says so after its note.
                val note = if (cheat.once) listOf(cheat.note, stringResource(R.string.mods_once)).filter { it.isNotEmpty() }.joinToString(" · ") else cheat.note
                // An empty note is passed as null, so the row has no subtitle.
                SwitchItem(cheat.name, note.ifEmpty { null }, on[cheat] == true) { value ->
                    cheats.setOn(cheat, value)
                    // The map is updated after Cheats has been written, so the switch shows the
                    // value that was stored.
                    on[cheat] = value
                }
            }
        }
    }
}

/*
 * Shows every game found in the saved folders, using the title read from its disc where there is
 * one. One background pass scans the folders, reads each game's disc info, and builds a save-state
 * store for each game. That store is keyed by the disc's title id and version plus the game's
 * relative path. Taps and row buttons lead out only through the callbacks. A picking state holds
 * the entry whose save-state slots are offered in a choice dialog.
 */
package com.renrivio.haku_x.ui.library

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.renrivio.haku_x.R
import com.renrivio.haku_x.data.AppPrefs
import com.renrivio.haku_x.data.DiscInfo
import com.renrivio.haku_x.data.DiscInfoCache
import com.renrivio.haku_x.data.Game
import com.renrivio.haku_x.data.GameOverrides
import com.renrivio.haku_x.data.GameScanner
import com.renrivio.haku_x.data.SaveStateStore
import com.renrivio.haku_x.data.Storage
import com.renrivio.haku_x.ui.common.ChoiceDialog
import com.renrivio.haku_x.ui.common.Hint
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** A game found in the folders, what its disc says (null when unreadable) and its save states. */
private class Entry(val game: Game, val disc: DiscInfo?, val states: SaveStateStore, val slots: List<Int>)

/**
 * The games of the saved folders: a tap launches one; each row offers the game's own settings, its
 * mods (when its disc could be read) and its save states (when it has some).
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LibraryScreen(
    onLaunch: (Game) -> Unit,
    onSettings: () -> Unit,
    onGameSettings: (Game, DiscInfo?) -> Unit,
    onLaunchState: (Game, SaveStateStore, Int) -> Unit,
    onMods: (Game, DiscInfo) -> Unit,
) {
    val context = LocalContext.current
    // null while the folders are being searched.
    val entries by produceState<List<Entry>?>(initialValue = null) {
        // The whole scan runs on the IO dispatcher once, when produceState starts. Until it
        // finishes, entries stays null.
        value = withContext(Dispatchers.IO) {
            // Folders that Storage does not report as ready are left out of the scan.
            val folders = AppPrefs(context).gamesFolders.filter { Storage.isFolderReady(context, it) }
            val cache = DiscInfoCache(context)
            GameScanner.scan(context, folders).map { game ->
                val disc = cache.cached(game) ?: cache.read(game)
                // Without disc info, both title id and version become 0L, so two unreadable games
                // get keys that differ only by their relative path.
                val key = GameOverrides.gameKey(disc?.titleId ?: 0L, disc?.version ?: 0L, game.relativePath)
                val states = SaveStateStore(context, key)
                // Slots are listed once, during the scan, so a state saved afterwards does not
                // appear here until the scan runs again.
                Entry(game, disc, states, states.slots())
            }
        }
    }
    // The game whose save states are offered; null = no dialog.
    var picking by remember { mutableStateOf<Entry?>(null) }

    /**
     * The top bar's one action opens the app settings through onSettings.
     */
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.library_title)) },
                actions = {
                    IconButton(onClick = onSettings) {
                        Icon(Icons.Filled.Settings, contentDescription = stringResource(R.string.settings_title))
                    }
                },
            )
        },
    ) { pad ->
        Column(Modifier.padding(pad).fillMaxSize().verticalScroll(rememberScrollState())) {
            val list = entries
            when {
                // Null means the scan is still running, which is why that case is checked before
                // the empty case.
                list == null -> Hint(stringResource(R.string.library_scanning))
                list.isEmpty() -> Hint(stringResource(R.string.library_empty))
                else -> for (e in list) {
                    ListItem(
                        headlineContent = { Text(e.disc?.title ?: e.game.title) },
                        supportingContent = {
                            Column {
                                Text(e.game.relativePath)
                                Row {
                                    // The settings button is offered for every game, with disc
                                    // passed as null when it could not be read.
                                    TextButton(onClick = { onGameSettings(e.game, e.disc) }) {
                                        Text(stringResource(R.string.library_game_settings))
                                    }
                                    // Copied to a local val so the smart cast lets onMods receive
                                    // a non-null DiscInfo.
                                    val disc = e.disc
                                    if (disc != null) {
                                        TextButton(onClick = { onMods(e.game, disc) }) { Text(stringResource(R.string.library_mods)) }
                                    }
                                    // The save-states button appears only when the scan found at
                                    // least one slot, so the dialog never opens with no options.
                                    if (e.slots.isNotEmpty()) {
                                        TextButton(onClick = { picking = e }) { Text(stringResource(R.string.library_states)) }
                                    }
                                }
                            }
                        },
                        modifier = Modifier.clickable { onLaunch(e.game) },
                    )
                }
            }
        }
    }

    /**
     * The dialog closes before onLaunchState runs. A current of -1 matches no selected slot unless
     * a slot number is itself -1.
     */
    picking?.let { e ->
        ChoiceDialog(
            title = stringResource(R.string.library_states),
            options = e.slots.map { it to stringResource(R.string.library_state_slot, it) },
            current = -1,
            onSelect = { slot -> picking = null; onLaunchState(e.game, e.states, slot) },
            onDismiss = { picking = null },
        )
    }
}

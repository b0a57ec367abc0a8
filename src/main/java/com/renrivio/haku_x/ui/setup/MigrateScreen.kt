/*
 * Finds files left by an earlier install and offers to copy them into this one.
 * PreviousVersion.find runs on the IO dispatcher inside produceState. Its result decides the
 * screen: while the lookup runs only the title shows, an empty list offers Continue, and a
 * non-empty list shows each item's role with Move and Later buttons. Move runs migrate() on IO and
 * records the outcome in three remembered flags: working, failed and done. Once done turns true,
 * the LaunchedEffect calls onDone.
 */
package com.renrivio.haku_x.ui.setup

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.renrivio.haku_x.R
import com.renrivio.haku_x.data.PreviousVersion
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Offers to copy a previous version's files into this install; [onDone] leaves the screen. */
@Composable
fun MigrateScreen(onDone: () -> Unit) {
    val context = LocalContext.current
    // Remembered so that find and migrate act on the same PreviousVersion instance across
    // recompositions.
    val previous = remember { PreviousVersion(context) }
    // null while the lookup runs.
    val found by produceState<List<PreviousVersion.Item>?>(null) {
        // orEmpty turns a null from find into an empty list, so after loading the value is never
        // null and null only ever means "still looking".
        value = withContext(Dispatchers.IO) { previous.find().orEmpty() }
    }
    // True from the press of Move until migrate returns; it replaces the buttons with a progress
    // line, so a second copy can't be started meanwhile.
    var working by remember { mutableStateOf(false) }
    // Set from each migrate result, so an error line from a failed try stays visible during the
    // retry until that retry's result replaces it.
    var failed by remember { mutableStateOf(false) }
    var done by remember { mutableStateOf(false) }
    // Leaves the screen from the composition's own thread once the files are copied.
    LaunchedEffect(done) { if (done) onDone() }
    // Tied to this composition, so a copy still running is cancelled if the screen leaves
    // composition.
    val scope = rememberCoroutineScope()

    Column(
        Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).safeDrawingPadding()
            .padding(24.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(stringResource(R.string.migrate_title), style = MaterialTheme.typography.headlineSmall,
            color = MaterialTheme.colorScheme.onBackground)
        // A local copy of the delegated state, so the null checks below can smart-cast it.
        val items = found
        // Three cases: null shows neither branch (title only), empty offers Continue, and
        // non-empty offers the copy.
        if (items != null && items.isEmpty()) {
            Text(stringResource(R.string.migrate_none), color = MaterialTheme.colorScheme.onBackground)
            Button(onClick = onDone) { Text(stringResource(R.string.migrate_continue)) }
        } else if (items != null) {
            Text(stringResource(R.string.migrate_text), color = MaterialTheme.colorScheme.onBackground)
            items.forEach { item ->
                Text("• " + stringResource(roleLabel(item.role)), color = MaterialTheme.colorScheme.onBackground)
            }
            if (failed) Text(stringResource(R.string.migrate_failed), color = MaterialTheme.colorScheme.error)
            if (working) Text(stringResource(R.string.migrate_working), color = MaterialTheme.colorScheme.onBackground)
            else Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // On failure working and done both end false, so the buttons return and the user
                // can press Move again.
                Button(onClick = {
                    working = true
                    scope.launch(Dispatchers.IO) {
                        val ok = previous.migrate()
                        failed = !ok
                        working = false
                        done = ok
                    }
                }) { Text(stringResource(R.string.migrate_move)) }
                // Later leaves the files where they are; the screen is offered again on the next start.
                TextButton(onClick = onDone) { Text(stringResource(R.string.migrate_later)) }
            }
        }
    }
}

/**
 * Maps a role to its label; any role other than "mcpx" or "flash", including an unknown one, gets
 * the hdd label.
 */
private fun roleLabel(role: String) = when (role) {
    "mcpx" -> R.string.migrate_role_mcpx
    "flash" -> R.string.migrate_role_flash
    else -> R.string.migrate_role_hdd
}

package com.renrivio.haku_x.mc3

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.sp

// ---------- the rows the settings screen builds from -------------------------------

/**
 * The frame every setting row sits in; it is lit while it is enabled and
 * focused or pressed.
 */

@Composable
fun Mc3OptionRow(
    onClick: () -> Unit,
    enabled: Boolean = true,
    role: Role = Role.Button,
    content: @Composable RowScope.() -> Unit,
) {
    // Remembered so the same source survives recomposition; a new one each time would reset
    // focused and pressed.
    val source = remember { MutableInteractionSource() }
    val focused by source.collectIsFocusedAsState()
    val pressed by source.collectIsPressedAsState()
    // Mc3TapeSelect gets the raw focus and press state, whether or not the row is enabled.
    Mc3TapeSelect(focused, pressed)
    // A disabled row is never lit, even while it is focused or pressed.
    val lit = enabled && (focused || pressed)
    // Nested content can read LocalMc3RowActive to match the frame's lit state instead of tracking
    // focus itself.
    CompositionLocalProvider(LocalMc3RowActive provides lit) {

    

    }
}

/** A row with a setting's title and its current value. */
@Composable
private fun Mc3ChoiceRow(title: String, value: String, onClick: () -> Unit) {
    Mc3OptionRow(onClick = onClick) {
        

    }
}

/** A plain action row with a title and an optional summary. */
@Composable
fun Mc3ActionRow(title: String, summary: String?, onClick: () -> Unit, enabled: Boolean = true) {
    Mc3OptionRow(onClick = onClick, enabled = enabled) {
        

    }
}

// ---------- pickers --------------------------------------------------------------

/** A picker dialog over [options]; the chosen one is handed to [onPick]. */
@Composable
private fun <T> Mc3ChoiceDialog(
    title: String,
    options: List<T>,
    current: T,
    onPick: (T) -> Unit,
    onDismiss: () -> Unit,
) {
    val ink = Mc3Colors.ink
    val bone = Mc3Colors.bone
    val boneDim = Mc3Colors.boneDim

    // The confirm button only calls onDismiss and never calls onPick.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { } },
        title = { Text(title, style = Mc3Type.heading.copy(fontSize = 18.sp)) },
        text = {
        

        },
        containerColor = ink,
        titleContentColor = bone,
        textContentColor = boneDim,
    )
}

package com.renrivio.haku_x.ui.common

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

/** A section heading in a settings list. */
@Composable
fun Section(label: String) {
    Text(
        label,
        color = MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.titleSmall,
        modifier = Modifier.padding(start = 16.dp, end = 16.dp, top = 20.dp, bottom = 4.dp),
    )
}

/** A line of explanation under a section heading. */
@Composable
fun Hint(label: String) {
    Text(
        label,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
    )
}

/** A row that does something when tapped; [warn] draws its title and icon in the error colour. */
@Composable
fun ActionItem(title: String, subtitle: String?, imageVector: ImageVector, warn: Boolean = false, onClick: () -> Unit) {
    val color = if (warn) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface
    ListItem(
        headlineContent = { Text(title, color = color) },
        supportingContent = subtitle?.let { { Text(it) } },
        leadingContent = { Icon(imageVector, contentDescription = null, tint = color) },
        modifier = Modifier.clickable(onClick = onClick),
    )
}

/** A row with a switch; tapping anywhere on the row flips it. */
@Composable
fun SwitchItem(title: String, subtitle: String?, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    ListItem(
        headlineContent = { Text(title) },
        supportingContent = subtitle?.let { { Text(it) } },
        trailingContent = { Switch(checked = checked, onCheckedChange = onCheckedChange) },
        modifier = Modifier.clickable { onCheckedChange(!checked) },
    )
}

/** A bin icon button; [label] is what accessibility services read. */
@Composable
fun DeleteButton(onClick: () -> Unit, label: String) {
    IconButton(onClick = onClick) {
        Icon(Icons.Filled.Delete, contentDescription = label)
    }
}

/*
 * Resolves whether the app draws dark from AppTheme.mode, falling back to the system setting, and
 * wraps content in Material 3's default dark or light colour scheme.
 */
package com.renrivio.haku_x.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue

/** Whether the app draws dark now: the user's choice in [AppTheme], or the system's. */
@Composable
fun appInDarkTheme(): Boolean {
    // collectAsState recomposes callers whenever AppTheme.set changes the mode; any value other
    // than "dark" or "light" follows the system.
    val mode by AppTheme.mode.collectAsState()
    return when (mode) {
        "dark" -> true
        "light" -> false
        else -> isSystemInDarkTheme()
    }
}

@Composable
fun HakuXTheme(dark: Boolean, content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = if (dark) darkColorScheme() else lightColorScheme(), content = content)
}

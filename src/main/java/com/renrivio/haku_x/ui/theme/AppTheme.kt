package com.renrivio.haku_x.ui.theme

import android.content.Context
import android.content.res.Configuration
import com.renrivio.haku_x.data.AppPrefs
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** The app's theme choice ("system", "light" or "dark"), kept in AppPrefs.theme. */
object AppTheme {
    private val _mode = MutableStateFlow("system")
    val mode: StateFlow<String> = _mode.asStateFlow()

    fun load(context: Context) {
        _mode.value = AppPrefs(context).theme
    }

    fun set(context: Context, mode: String) {
        AppPrefs(context).theme = mode
        _mode.value = mode
    }

    /** Dark for "dark", light for "light", else as the system's night mode. */
    fun isDark(context: Context): Boolean = when (mode.value) {
        "dark" -> true
        "light" -> false
        else -> (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
            Configuration.UI_MODE_NIGHT_YES
    }
}

/*
 * Holds one reusable BoxScope composable lambda that draws nothing.
 */
package com.renrivio.haku_x

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable

// Shared empty backdrop content.
internal object EmptyContent {
    internal val box: @Composable BoxScope.() -> Unit = {}
}

/*
 * Label and description string resources paired with a click action.
 */
package com.renrivio.haku_x.overlay

import androidx.annotation.StringRes

class RootItem(@StringRes val label: Int, @StringRes val description: Int,
    val onClick: () -> Unit)

/*
 * Holds a confirmation prompt's title, message, button label (delete by default) and action to
 * run.
 */
package com.renrivio.haku_x.ui.hdd

import com.renrivio.haku_x.R

class Confirm(
    val title: Int,
    val text: String,
    val confirm: Int = R.string.common_delete,
    val action: () -> Unit,
)

/*
 * Holds an error message and two boolean flags; no behavior of its own.
 */
package com.renrivio.haku_x.mc3

class Mc3Error(
    val message: String,
    val offerFolderPick: Boolean,
    val playAfterPick: Boolean,
)

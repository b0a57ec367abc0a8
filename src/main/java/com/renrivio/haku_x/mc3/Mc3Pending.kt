package com.renrivio.haku_x.mc3

import android.net.Uri
import com.renrivio.haku_x.data.Game

/**
 * An offered game awaiting confirmation: [game], the [folder] to save with it (null when it lies in
 * an already saved folder), and whether the press-PLAY sequence continues once it is accepted.
 */
data class Mc3Pending(
    val folder: Uri?,
    val game: Game,
    val playAfter: Boolean,
)

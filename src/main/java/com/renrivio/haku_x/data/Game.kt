package com.renrivio.haku_x.data

import android.net.Uri

/**
 * A disc image found in one of the games folders: its [uri] (a document inside the [folder] tree),
 * the path below that folder, and its size when it was found.
 */
data class Game(
    val title: String,
    val uri: Uri,
    val relativePath: String,
    val sizeBytes: Long,
    val folder: Uri,
)

package com.renrivio.haku_x.ui

import android.net.Uri

object Routes {
    // Destinations that take arguments, centralised so call sites build the same routes.
    fun mapping(id: Int) = "mapping/$id"

    // Keys and titles can contain spaces/punctuation, so encode before splicing.
    fun game(key: String, title: String) =
        "game?key=${Uri.encode(key)}&title=${Uri.encode(title)}"

    /**
     * This has the same encoded query shape as game(), but for the mods destination.
     */
    fun mods(key: String, title: String) =
        "mods?key=${Uri.encode(key)}&title=${Uri.encode(title)}"
}

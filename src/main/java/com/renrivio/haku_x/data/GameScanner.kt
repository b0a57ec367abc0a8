/*
 * Recursively walks each granted games folder and collects every file ending in iso or xiso, in
 * any case, as a Game; scan drops folders that cannot be opened as a directory tree.
 */
package com.renrivio.haku_x.data

import android.content.Context
import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import java.util.Locale

/** Lists the disc images in the games folders' document trees, subfolders included. */
object GameScanner {

    /** File extensions taken as disc images. */
    private val EXTENSIONS = setOf("iso", "xiso")

    fun scan(context: Context, folders: List<Uri>): List<Game> {
        val games = mutableListOf<Game>()
        for (folder in folders) {
            val root = DocumentFile.fromTreeUri(context, folder) ?: continue
            if (!root.isDirectory) continue
            walk(root, "", folder, games)
        }
        return games
    }

    private fun walk(dir: DocumentFile, prefix: String, folder: Uri, out: MutableList<Game>) {
        for (doc in dir.listFiles()) {
            val name = doc.name ?: continue
            if (doc.isDirectory) {
                // The prefix grows by one folder name per level, so a file in sub/deep gets
                // relativePath "sub/deep/name.iso".
                walk(doc, "$prefix$name/", folder, out)
            } else if (name.substringAfterLast('.', "").lowercase(Locale.ROOT) in EXTENSIONS) {
                // The title drops only the last extension, so "Disc.v2.ISO" becomes "Disc.v2"; the
                // size taken here is what DiscInfoCache checks cached entries against.
                out += Game(name.substringBeforeLast('.'), doc.uri, prefix + name, doc.length(), folder)
            }
        }
    }
}

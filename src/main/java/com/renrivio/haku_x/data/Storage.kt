package com.renrivio.haku_x.data

import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import androidx.documentfile.provider.DocumentFile
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Access to the folders and files the user granted through the system picker: the persisted Uri
 * permissions, whether a folder can still be read, and how a folder is named on screen. A `file:`
 * Uri (an external launch by path) needs no grant and is checked on the file itself.
 */
object Storage {

    private const val EXTERNAL_STORAGE = "com.android.externalstorage.documents"

    /**
     * Whether a read permission is persisted for [uri], either for the Uri itself or for the
     * granted folder tree it lies in.
     */
    fun hasReadPermission(context: Context, uri: Uri): Boolean {
        if (uri.scheme == ContentResolver.SCHEME_FILE) return uri.path?.let { File(it).canRead() } == true
        val treeId = treeId(uri)
        return context.contentResolver.persistedUriPermissions.any { p ->
            p.isReadPermission && (p.uri == uri ||
                (treeId != null && p.uri.authority == uri.authority && treeId(p.uri) == treeId))
        }
    }

    /**
     * Keeps the access granted for [uri] across restarts: read, and write unless [write] is false.
     * A grant that cannot be kept is left as it is; a `file:` Uri has nothing to keep.
     */
    fun persistPermission(context: Context, uri: Uri, write: Boolean = true) {
        if (uri.scheme != ContentResolver.SCHEME_CONTENT) return
        val flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or
            (if (write) Intent.FLAG_GRANT_WRITE_URI_PERMISSION else 0)
        try {
            context.contentResolver.takePersistableUriPermission(uri, flags)
        } catch (_: SecurityException) {
        }
    }

    /** Gives back the persisted permission for [uri], whatever modes it held. */
    fun releasePermission(context: Context, uri: Uri) {
        val held = context.contentResolver.persistedUriPermissions.firstOrNull { it.uri == uri } ?: return
        val flags = (if (held.isReadPermission) Intent.FLAG_GRANT_READ_URI_PERMISSION else 0) or
            (if (held.isWritePermission) Intent.FLAG_GRANT_WRITE_URI_PERMISSION else 0)
        try {
            context.contentResolver.releasePersistableUriPermission(uri, flags)
        } catch (_: SecurityException) {
        }
    }

    /** Whether the games folder [uri] is still granted and still there as a folder. */
    fun isFolderReady(context: Context, uri: Uri): Boolean = try {
        if (uri.scheme == ContentResolver.SCHEME_FILE) {
            uri.path?.let { File(it).isDirectory && File(it).canRead() } == true
        } else {
            hasReadPermission(context, uri) && DocumentFile.fromTreeUri(context, uri)?.isDirectory == true
        }
    } catch (_: Exception) {
        false
    }

    /**
     * Where the folder is, as a path: on the device's own storage volumes the path under
     * /storage, otherwise the folder's name.
     */
    fun folderPlace(context: Context, uri: Uri): String {
        if (uri.scheme == ContentResolver.SCHEME_FILE) return uri.path ?: uri.toString()
        val id = treeId(uri)
        if (uri.authority == EXTERNAL_STORAGE && id != null && ':' in id) {
            val volume = id.substringBefore(':')
            val path = id.substringAfter(':')
            val root = if (volume == "primary") "/storage/emulated/0" else "/storage/$volume"
            return if (path.isEmpty()) root else "$root/$path"
        }
        return folderLabel(context, uri)
    }

    /** The folder's own name. */
    fun folderLabel(context: Context, uri: Uri): String {
        if (uri.scheme == ContentResolver.SCHEME_FILE) return uri.lastPathSegment ?: uri.toString()
        val name = try {
            DocumentFile.fromTreeUri(context, uri)?.name
        } catch (_: Exception) {
            null
        }
        if (!name.isNullOrEmpty()) return name
        val id = treeId(uri) ?: return uri.lastPathSegment ?: uri.toString()
        return id.substringAfterLast('/').substringAfter(':').ifEmpty { id }
    }

    /** Where [chooseLogFolder] put the logs. */
    enum class LogLocation { ADOPTED, SUBFOLDER, IMPORT_FAILED }

    private const val LOG_SUBFOLDER = "Haku X logs"

    /**
     * Takes the picked folder for the logs, copies the logs written so far into it and keeps it in
     * [AppPrefs.logFolder], where [Logs.startApp] copies them again at each start: the folder itself
     * when it holds nothing else ([LogLocation.ADOPTED]), else a new folder inside it
     * ([LogLocation.SUBFOLDER]). [LogLocation.IMPORT_FAILED] when the folder cannot be written; a
     * permission taken by this pick is then given back. A cancelled pick changes nothing.
     */
    suspend fun chooseLogFolder(context: Context, tree: Uri?): LogLocation = withContext(Dispatchers.IO) {
        if (tree == null) return@withContext LogLocation.ADOPTED
        val had = hasReadPermission(context, tree)
        persistPermission(context, tree)
        try {
            val root = DocumentFile.fromTreeUri(context, tree)?.takeIf { it.isDirectory }
                ?: throw IOException("not a folder: $tree")
            val inside = root.listFiles().isNotEmpty()
            val target = if (inside) root.createDirectory(LOG_SUBFOLDER) ?: throw IOException("no subfolder") else root
            copyLogs(context, target.uri)
            AppPrefs(context).logFolder = target.uri
            if (inside) LogLocation.SUBFOLDER else LogLocation.ADOPTED
        } catch (_: Exception) {
            if (!had) releasePermission(context, tree)
            LogLocation.IMPORT_FAILED
        }
    }

    /** Copies each log file into the folder [folder], in the place of a copy made before. */
    fun copyLogs(context: Context, folder: Uri) {
        val target = DocumentFile.fromTreeUri(context, folder)?.takeIf { it.isDirectory }
            ?: throw IOException("not a folder: $folder")
        Logs.dir(context).listFiles()?.sortedBy { it.name }?.forEach { log ->
            val doc = target.findFile(log.name) ?: target.createFile("text/plain", log.name)
                ?: throw IOException("no file for ${log.name}")
            context.contentResolver.openOutputStream(doc.uri, "wt")?.use { out -> log.inputStream().use { it.copyTo(out) } }
                ?: throw IOException("cannot write ${doc.uri}")
        }
    }

    /** The id of the granted tree a Uri belongs to, or null for a Uri outside any tree. */
    private fun treeId(uri: Uri): String? = try {
        if (DocumentsContract.isTreeUri(uri)) DocumentsContract.getTreeDocumentId(uri) else null
    } catch (_: Exception) {
        null
    }
}

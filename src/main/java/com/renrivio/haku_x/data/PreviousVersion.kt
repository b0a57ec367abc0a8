package com.renrivio.haku_x.data

import android.content.Context
import android.net.Uri
import com.renrivio.haku_x.data.hdd.HddStore
import java.io.File

/**
 * The boot files (MCPX ROM, flash, hard disk) that the previous version kept under its own keys
 * in the app's preferences, and their copy into this install's files (boot/, hdd/).
 */
class PreviousVersion(private val context: Context) {

    /** One file of the previous version: its role and where it can be read. */
    data class Item(val role: String, val uri: Uri)

    private val prefs = AppPrefs(context)

    /** The previous version's files that can still be read; null when there are none. */
    fun find(): List<Item>? = TARGETS.keys.mapNotNull { role ->
        val path = prefs.sp.getString("${role}Path", null)?.let(::File)
        val uri = if (path != null && path.isFile && path.canRead()) Uri.fromFile(path)
            else prefs.sp.getString("${role}Uri", null)?.let(Uri::parse)?.takeIf(::readable)
        uri?.let { Item(role, it) }
    }.ifEmpty { null }

    /** Where [role]'s file goes in this install: the hard disk as the console's disk image. */
    fun target(role: String) =
        if (role == "hdd") HddStore(context).image else File(context.filesDir, "boot/${TARGETS.getValue(role)}")

    /**
     * Copies every file found into this install and marks the migration done. Returns false (and
     * leaves the mark unset, so it is offered again) when a file could not be copied.
     */
    fun migrate(): Boolean {
        val ok = find().orEmpty().all { item ->
            runCatching {
                val out = target(item.role).apply { parentFile?.mkdirs() }
                context.contentResolver.openInputStream(item.uri)!!.use { i ->
                    out.outputStream().use { i.copyTo(it) }
                }
            }.isSuccess
        }
        if (ok) prefs.previousMigrated = true
        return ok
    }

    private fun readable(uri: Uri) =
        runCatching { context.contentResolver.openInputStream(uri)?.use { true } }.getOrNull() == true

    private companion object {
        val TARGETS = mapOf("mcpx" to "mcpx.bin", "flash" to "flash.bin", "hdd" to "xbox_hdd.qcow2")
    }
}

package com.renrivio.haku_x.data.hdd

import android.content.Context
import java.io.File

/**
 * The console's hard disk images, kept under files/hdd. A copy or format in progress writes to a
 * ".tmp" file first and renames it when done, so a ".tmp" file found later is a leftover of one
 * that was cut short.
 */
class HddStore(context: Context) {
    val dir = File(context.filesDir, "hdd")

    /** The disk image the console uses. */
    val image = File(dir, "xbox_hdd.qcow2")

    /** The disk images present, by name; leftovers are not listed. */
    fun images(): List<File> =
        dir.listFiles { f -> f.isFile && !f.name.endsWith(TMP) }?.sortedBy { it.name } ?: emptyList()

    /** Deletes one image; true when it is gone. */
    fun delete(file: File): Boolean = file.parentFile == dir && (file.delete() || !file.exists())

    /** Removes the leftovers of cut-short copies; returns how many were removed. */
    fun deleteLeftovers(): Int =
        dir.listFiles { f -> f.isFile && f.name.endsWith(TMP) }?.count { it.delete() } ?: 0

    private companion object {
        const val TMP = ".tmp"
    }
}

package com.renrivio.haku_x.play

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ProviderInfo
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.provider.DocumentsContract
import com.android.externalstorage.ExternalStorageProvider
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Test discs and folders on the storage provider stand-in. */
object PlayDiscs {
    const val MC3_ID = 0x54540019L

    /** Registers the storage provider stand-in over the external storage directory, as a documents provider. */
    fun registerProvider() {
        val app = RuntimeEnvironment.getApplication()
        val info = ProviderInfo().apply {
            authority = ExternalStorageProvider.AUTHORITY
            exported = true
            grantUriPermissions = true
            packageName = app.packageName
            name = ExternalStorageProvider::class.java.name
        }
        Robolectric.buildContentProvider(ExternalStorageProvider::class.java).create(info)
        shadowOf(app.packageManager).addOrUpdateProvider(info)
        shadowOf(app.packageManager).addIntentFilterForProvider(
            ComponentName(app, ExternalStorageProvider::class.java), IntentFilter(DocumentsContract.PROVIDER_INTERFACE))
    }

    /** A folder under external storage and its tree Uri as the folder picker hands it back. */
    fun folder(name: String): Pair<File, Uri> {
        val dir = File(Environment.getExternalStorageDirectory(), name).apply { mkdirs() }
        return dir to DocumentsContract.buildTreeDocumentUri(ExternalStorageProvider.AUTHORITY, "primary:$name")
    }

    /** The picker's answer as the system gives it. */
    fun pickerResult(tree: Uri): Intent = Intent().setData(tree).addFlags(
        Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
            Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION or Intent.FLAG_GRANT_PREFIX_URI_PERMISSION
    )

    fun grant(context: Context, tree: Uri) = context.contentResolver.takePersistableUriPermission(
        tree, Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
    )

    /**
     * Writes an Xbox disc image: the XDVDFS volume in sector 32 of the game partition (which starts
     * at [partition]), a root directory holding readme.txt and default.xbe (as the left child), and
     * the XBE with its certificate.
     */
    fun writeIso(file: File, titleId: Long, title: String, version: Long = 1, partition: Long = 0L): File {
        file.parentFile?.mkdirs()
        RandomAccessFile(file, "rw").use { f ->
            fun put(at: Long, bytes: ByteArray) { f.seek(partition + at); f.write(bytes) }
            fun le(size: Int, fill: ByteBuffer.() -> Unit) =
                ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN).apply(fill).array()
            val magic = "MICROSOFT*XBOX*MEDIA".toByteArray()
            put(32 * 2048L, le(2048) { put(magic); putInt(33); putInt(2048); position(0x7EC); put(magic) })
            fun entry(left: Int, sector: Int, size: Int, name: String) = le(14 + name.length) {
                putShort(left.toShort()); putShort(0); putInt(sector); putInt(size); put(0x20.toByte()); put(name.length.toByte())
                put(name.toByteArray())
            }
            val dir = ByteArray(2048) { 0xFF.toByte() }
            entry(6, 35, 4, "readme.txt").copyInto(dir, 0)
            entry(0, 34, 0x400, "DEFAULT.XBE").copyInto(dir, 24)
            put(33 * 2048L, dir)
            put(34 * 2048L, le(0x400) {
                put("XBEH".toByteArray()); putInt(0x104, 0x10000); putInt(0x118, 0x10200)
                putInt(0x208, titleId.toInt()); position(0x20C); put(title.toByteArray(Charsets.UTF_16LE))
                putInt(0x2AC, version.toInt())
            })
            put(35 * 2048L, "text".toByteArray())
        }
        return file
    }

    /** Runs the main looper until [done] holds (the searches run on the IO dispatcher). */
    fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }
}

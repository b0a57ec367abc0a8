package com.renrivio.haku_x.data

import android.content.Context
import android.net.Uri
import java.io.FileInputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.FileChannel

/**
 * What an Xbox-format disc image says about itself: the certificate of the `default.xbe` in the
 * root of its XDVDFS volume. [partitionOffset] is where the game partition starts in the image:
 * 0 for a plain game-partition image, further in for a full disc dump.
 */
data class DiscInfo(
    val titleId: Long,
    val version: Long,
    val title: String?,
    val partitionOffset: Long,
) {
    /** A full dump of the disc (video partition first), not a game-partition-only image. */
    fun isFullDump(): Boolean = partitionOffset != 0L

    companion object {
        private const val SECTOR = 2048L
        /** The volume descriptor sits in sector 32 of the game partition. */
        private const val VOLUME_SECTOR = 32L
        private val MAGIC = "MICROSOFT*XBOX*MEDIA".toByteArray(Charsets.US_ASCII)
        /** Game partition offsets: plain image, then the full-dump layouts of XGD1, XGD2, XGD3. */
        private val PARTITION_OFFSETS = listOf(0L, 0x18300000L, 0xFD90000L, 0x2080000L)
        private const val XBE_NAME = "default.xbe"

        /** Reads the disc behind [uri]; null when it is no readable Xbox image with a default.xbe. */
        fun read(context: Context, uri: Uri): DiscInfo? = try {
            context.contentResolver.openFileDescriptor(uri, "r")?.use { pfd ->
                FileInputStream(pfd.fileDescriptor).use { read(it.channel) }
            }
        } catch (_: Exception) {
            null
        }

        private fun read(ch: FileChannel): DiscInfo? {
            val size = ch.size()
            for (offset in PARTITION_OFFSETS) {
                val volumeAt = offset + VOLUME_SECTOR * SECTOR
                if (volumeAt + 0x20 > size) continue
                val volume = bytes(ch, volumeAt, 0x20) ?: continue
                if (!volume.copyOfRange(0, MAGIC.size).contentEquals(MAGIC)) continue
                val v = le(volume)
                val rootSector = v.getInt(0x14).toLong() and 0xFFFFFFFFL
                val rootSize = v.getInt(0x18).toLong() and 0xFFFFFFFFL
                val xbe = findInDirectory(ch, offset, rootSector, rootSize, XBE_NAME) ?: return null
                return certificate(ch, offset + xbe.first * SECTOR, xbe.second, offset)
            }
            return null
        }

        /**
         * Looks [name] up (case-insensitively) in an XDVDFS directory: a binary tree of entries, each
         * holding the left and right subtree offsets (in 4-byte units), the start sector, the size,
         * the attributes and the name. Returns the file's start sector and size.
         */
        private fun findInDirectory(ch: FileChannel, partition: Long, sector: Long, size: Long, name: String): Pair<Long, Long>? {
            if (size <= 0 || size > 64L * 1024 * 1024) return null
            val dir = bytes(ch, partition + sector * SECTOR, size.toInt()) ?: return null
            val d = le(dir)
            val seen = HashSet<Int>()
            val todo = ArrayDeque(listOf(0))
            while (todo.isNotEmpty()) {
                val at = todo.removeLast()
                if (at < 0 || at + 14 > dir.size || !seen.add(at)) continue
                val left = d.getShort(at).toInt() and 0xFFFF
                val right = d.getShort(at + 2).toInt() and 0xFFFF
                // 0xFFFF fills the unused end of a directory sector.
                if (left == 0xFFFF && right == 0xFFFF) continue
                val nameLen = dir[at + 13].toInt() and 0xFF
                if (at + 14 + nameLen > dir.size) continue
                val entryName = String(dir, at + 14, nameLen, Charsets.ISO_8859_1)
                if (entryName.equals(name, ignoreCase = true)) {
                    val start = d.getInt(at + 4).toLong() and 0xFFFFFFFFL
                    val length = d.getInt(at + 8).toLong() and 0xFFFFFFFFL
                    return start to length
                }
                if (left != 0) todo += left * 4
                if (right != 0) todo += right * 4
            }
            return null
        }

        /**
         * The XBE certificate: the header ("XBEH") gives the base address (0x104) and the
         * certificate's address (0x118); the certificate holds the title id (+0x8), the title name
         * in 40 UTF-16LE characters (+0xC) and the version (+0xAC).
         */
        private fun certificate(ch: FileChannel, xbeAt: Long, xbeSize: Long, partition: Long): DiscInfo? {
            val header = bytes(ch, xbeAt, 0x120) ?: return null
            if (String(header, 0, 4, Charsets.US_ASCII) != "XBEH") return null
            val h = le(header)
            val base = h.getInt(0x104).toLong() and 0xFFFFFFFFL
            val certAddr = h.getInt(0x118).toLong() and 0xFFFFFFFFL
            val certAt = certAddr - base
            if (certAt < 0 || certAt + 0xB0 > xbeSize) return null
            val cert = bytes(ch, xbeAt + certAt, 0xB0) ?: return null
            val c = le(cert)
            val titleId = c.getInt(0x8).toLong() and 0xFFFFFFFFL
            val title = String(cert, 0xC, 80, Charsets.UTF_16LE).substringBefore('\u0000').trim()
            val version = c.getInt(0xAC).toLong() and 0xFFFFFFFFL
            return DiscInfo(titleId, version, title.ifEmpty { null }, partition)
        }

        private fun bytes(ch: FileChannel, at: Long, count: Int): ByteArray? {
            val buf = ByteBuffer.allocate(count)
            while (buf.hasRemaining()) {
                if (ch.read(buf, at + buf.position()) <= 0) return null
            }
            return buf.array()
        }

        private fun le(b: ByteArray): ByteBuffer = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN)
    }
}

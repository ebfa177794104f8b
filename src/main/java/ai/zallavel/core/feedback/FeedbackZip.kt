package ai.zallavel.core.feedback

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Locale
import java.util.zip.CRC32
import java.util.zip.Deflater

/**
 * Builds a minimal one-entry ZIP for the `log` attachment — DEFLATE compressed, or stored when deflate wouldn't make it smaller. Entry timestamps are fixed to a constant so the archive is deterministic for a given log.
 */
object FeedbackZip {
    /** Largest zipped log accepted for sending. */
    const val MAX_ZIP_BYTES = 2_000_000

    /**
     * Zip [text] as a single entry named [entryName]. Throws [FeedbackZipException] if the archive can't be built or is over [MAX_ZIP_BYTES].
     */
    fun zip(text: String, entryName: String = "zallavel-log.txt"): ByteArray {
        // Any failure inside the builder is turned into a user-facing [FeedbackZipException]; the
        // cause is dropped.
        val data = runCatching { zip(text.toByteArray(Charsets.UTF_8), entryName.toByteArray(Charsets.UTF_8)) }
            .getOrElse { throw FeedbackZipException("That log could not be prepared to send.") }
        // The limit is in bytes, but the message shows binary MB: 2,000,000 bytes prints as a 2 MB
        // limit, and 2,500,000 bytes as 2.4 MB.
        if (data.size > MAX_ZIP_BYTES) {
            val mb = String.format(Locale.US, "%.1f", data.size / BYTES_PER_MB)
            val limit = String.format(Locale.US, "%.0f", MAX_ZIP_BYTES / BYTES_PER_MB)
            throw FeedbackZipException(
                "That log is $mb MB zipped, over the $limit MB limit. " +
                        "Untick the log in Review What Will Be Sent, or send without it."
            )
        }
        return data
    }

    private const val BYTES_PER_MB = 1024.0 * 1024.0
    private const val VERSION = 20 // needs 2.0 to extract (deflate); harmless for stored
    private const val DOS_TIME = 0 // 1980-01-01 00:00 — no clock needed
    private const val DOS_DATE = 33 // (1980-1980)<<9 | (1<<5) | 1
    private const val DEFLATE_SLACK = 64
    private const val LOCAL_SIGNATURE = 0x04034b50
    private const val CENTRAL_SIGNATURE = 0x02014b50
    private const val END_SIGNATURE = 0x06054b50

    private fun zip(content: ByteArray, name: ByteArray): ByteArray {
        // CRC-32 is always over the uncompressed data.
        val crc = CRC32().also { it.update(content) }.value.toInt()
        // Method 8 is deflate, 0 is stored; the sizes written below use the chosen bytes, so both
        // headers stay consistent with the data.
        val (compressed, data) = deflate(content)
        val method = if (compressed) 8 else 0

        val out = ByteArrayOutputStream()

        // No data descriptor follows the entry (flags 0), so CRC and both sizes must be known
        // before this header is written.
        out.write(
            zU32(LOCAL_SIGNATURE) + zU16(VERSION) + zU16(0) + zU16(method)
                    + zU16(DOS_TIME) + zU16(DOS_DATE) + zU32(crc)
                    + zU32(data.size) + zU32(content.size)
                    + zU16(name.size) + zU16(0)
        )
        out.write(name)

        out.write(data)
        // Taken before the central record is written, as the end record must point to where it
        // starts.
        val centralOffset = out.size()
        val central = (zU32(CENTRAL_SIGNATURE) + zU16(VERSION) + zU16(VERSION) + zU16(0) + zU16(method)
                + zU16(DOS_TIME) + zU16(DOS_DATE) + zU32(crc)
                + zU32(data.size) + zU32(content.size)
                + zU16(name.size) + zU16(0) + zU16(0) + zU16(0) + zU16(0)
                + zU32(0) + zU32(0) + name)
        out.write(central)

        // One entry on disk 0 and no archive comment; all sizes are 32-bit, so there is no ZIP64
        // support.
        out.write(
            zU32(END_SIGNATURE) + zU16(0) + zU16(0) + zU16(1) + zU16(1)
                    + zU32(central.size) + zU32(centralOffset) + zU16(0)
        )
        return out.toByteArray()
    }

    /**
     * Deflate `data` (RFC 1951, raw — what ZIP wants). Returns the deflated bytes and `true` only when that's smaller than storing; otherwise the original bytes and `false`, so incompressible input never inflates.
     */
    private fun deflate(data: ByteArray): Pair<Boolean, ByteArray> {
        if (data.isEmpty()) return false to data
        val deflater = Deflater(Deflater.DEFAULT_COMPRESSION, true) // nowrap = raw deflate
        try {
            deflater.setInput(data)
            deflater.finish()
            // Room for input plus 64 bytes lets a single deflate call finish for typical input.
            val buffer = ByteArray(data.size + DEFLATE_SLACK) // if the output doesn't fit, it isn't finished and the data is stored
            val length = deflater.deflate(buffer)
            // Deflate is kept only when strictly smaller than the input; equal size falls back to
            // stored.
            return if (deflater.finished() && length in 1 until data.size) {
                true to buffer.copyOf(length)
            } else {
                false to data
            }
        } finally {
            // Frees the native zlib state even when deflate throws.
            deflater.end()
        }
    }

    /**
     * Truncates to the low 16 bits, so a name over 65,535 bytes would write a wrong length.
     */
    private fun zU16(v: Int): ByteArray =
        ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort(v.toShort()).array()

    private fun zU32(v: Int): ByteArray =
        ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(v).array()
}

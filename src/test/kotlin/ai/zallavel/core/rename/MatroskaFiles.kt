package ai.zallavel.core.rename

import java.io.ByteArrayOutputStream
import java.io.File

/** Writes small real Matroska files for the probe tests: EBML elements with 8-byte sizes. */
object MatroskaFiles {
    /**
     * Writes an ID in its minimal byte count, 1 to 4: 0xA3 takes 1 byte and 0x1A45DFA3 takes 4.
     */
    fun id(value: Long): ByteArray {
        var n = 1
        while (n < 4 && (value ushr (8 * n)) != 0L) n++
        return ByteArray(n) { i -> (value ushr (8 * (n - 1 - i))).toByte() }
    }

    /**
     * Always 8 bytes: a 0x01 marker byte, then 7 value bytes. An unknown size sets every value
     * bit.
     */
    fun size(value: Long, unknown: Boolean = false): ByteArray =
        if (unknown) byteArrayOf(0x01, -1, -1, -1, -1, -1, -1, -1)
        else ByteArray(8) { i -> if (i == 0) 0x01 else (value ushr (8 * (7 - i))).toByte() }

    fun el(id: Long, vararg children: ByteArray, unknownSize: Boolean = false): ByteArray {
        val body = ByteArrayOutputStream().apply { children.forEach { write(it) } }.toByteArray()
        return id(id) + size(body.size.toLong(), unknownSize) + body
    }

    /**
     * Unsigned values are always written as 8 bytes, big-endian.
     */
    fun uint(id: Long, v: Long): ByteArray = el(id, ByteArray(8) { i -> (v ushr (8 * (7 - i))).toByte() })
    fun str(id: Long, s: String): ByteArray = el(id, s.toByteArray())
    /**
     * Stores the double's 8 IEEE 754 bytes.
     */
    fun float(id: Long, d: Double): ByteArray = uint(id, java.lang.Double.doubleToLongBits(d))

    /** A SimpleBlock for [track] (< 127) with [flags] and the raw [payload] after the header. */
    fun simpleBlock(track: Int, flags: Int, payload: ByteArray): ByteArray =
        el(0xA3, byteArrayOf((0x80 or track).toByte(), 0, 0, flags.toByte()) + payload)

    fun header(): ByteArray = el(0x1A45DFA3, str(0x4282, "matroska"))

    /**
     * A timecode scale of 1,000,000 ns makes the duration count milliseconds, so the default
     * 1,800,000 reads as 1800 s.
     */
    fun info(durationMs: Double): ByteArray = el(0x1549A966, uint(0x2AD7B1, 1_000_000), float(0x4489, durationMs))

    /** A video track 1 of [width] pixels and an AAC audio track 2 in [language]. */
    fun tracks(width: Long, language: String): ByteArray = el(
        0x1654AE6B,
        el(0xAE, uint(0xD7, 1), uint(0x83, 1), str(0x86, "V_MPEG4/ISO/AVC"), el(0xE0, uint(0xB0, width))),
        el(0xAE, uint(0xD7, 2), uint(0x83, 2), str(0x22B59C, language), str(0x86, "A_AAC"),
            el(0xE1, float(0xB5, 48_000.0), uint(0x9F, 2)), el(0x63A2, byteArrayOf(0x11, 0x90.toByte()))),
    )

    /** A file with a [durationMs] Info, the two tracks and one cluster holding [blocks]. */
    fun write(file: File, durationMs: Double = 1_800_000.0, width: Long = 1920, language: String = "ger",
              blocks: List<ByteArray> = audioBlocks(), unknownClusterSize: Boolean = false): File {
        // The cluster timecode 0 comes first, then the blocks in order.
        val cluster = el(0x1F43B675, uint(0xE7, 0), *blocks.toTypedArray(), unknownSize = unknownClusterSize)
        file.writeBytes(header() + el(0x18538067, info(durationMs), tracks(width, language), cluster))
        return file
    }

    /**
     * Filler bytes are all 0x55.
     */
    fun filler(n: Int): ByteArray = ByteArray(n) { 0x55 }

    /** Three unlaced 3000-byte audio frames, one video frame, and one EBML-laced block of 400, 420 and 300. */
    fun audioBlocks(): List<ByteArray> = listOf(
        simpleBlock(2, 0x80, filler(3000)),
        simpleBlock(1, 0x80, filler(500)),
        simpleBlock(2, 0x80, filler(3000)),
        simpleBlock(2, 0x80, filler(3000)),
        // EBML lacing (flags bits 1-2 = 3): 3 frames, first size 400 (0x4190), delta +20 (0x6013).
        simpleBlock(2, 0x86, byteArrayOf(2, 0x41, 0x90.toByte(), 0x60, 0x13) + filler(400 + 420 + 300)),
    )
}

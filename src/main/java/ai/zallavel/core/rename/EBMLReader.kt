package ai.zallavel.core.rename

import java.io.Closeable
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import kotlin.time.ExperimentalTime
import kotlin.time.TimeSource

/**
 * Reads the EBML structure that Matroska files are built from: elements made of a variable-length
 * ID, a variable-length data size and the data. [MatroskaTrackParser] walks the element tree with
 * it and reads only the few values it needs, so the reader seeks instead of streaming the file.
 *
 * Reads go through one buffer over a [RandomAccessFile], because the parser reads most values one
 * byte at a time. Every read returns null at the end of the file, on an I/O error, and once the
 * [deadline] has passed, so the parser's loops simply stop.
 */
@OptIn(ExperimentalTime::class)
class EBMLReader private constructor(private val file: RandomAccessFile) : Closeable {

    /** One element header: its ID with the length marker kept (as the specification writes IDs) and its data size. */
    data class EBMLElement(val id: Long, val dataSize: Long)

    /** When set, reads stop returning data once this mark has passed. */
    var deadline: TimeSource.Monotonic.ValueTimeMark? = null

    /** True once [deadline] is set and has passed. */
    val hitDeadline: Boolean get() = deadline?.hasPassedNow() == true

    /**
     * Read once at open; bytes appended to the file later lie past the end for this reader.
     */
    private val length: Long = file.length()
    private val buffer = ByteArray(BUFFER_SIZE)
    /** File offset of buffer[0]. */
    private var bufferStart = 0L
    private var bufferCount = 0
    private var position = 0L

    fun getPosition(): Long = position

    /** Moves to an absolute offset; an offset past the end leaves every later read returning null. */
    fun seekTo(offset: Long) {
        // Negative offsets clamp to 0.
        position = offset.coerceAtLeast(0)
    }

    /** Moves forward over [count] bytes without reading them. */
    fun skip(count: Long) {
        // saturatingAdd keeps a skip over an unknown size (Long.MAX_VALUE) from overflowing into a
        // negative position; it lands past the end instead.
        if (count > 0) position = position.saturatingAdd(count)
    }

    /** Reads one element header, or null at the end of the data. Unknown sizes read as [Long.MAX_VALUE]. */
    fun readElement(): EBMLElement? {
        if (hitDeadline) return null
        val id = readVINT(keepMarker = true) ?: return null
        // An unknown size reads as Long.MAX_VALUE, so skipping the element moves past the end of
        // the file.
        val size = readVINT(keepMarker = false, unknownAsMax = true) ?: return null
        return EBMLElement(id, size)
    }

    /** Reads a big-endian unsigned integer of [size] bytes (0 to 8); an empty element is 0. */
    fun readUInt(size: Long): Long? {
        // More than 8 bytes cannot fit a Long; the element is skipped so the parser carries on
        // after it.
        if (size < 0 || size > 8) {
            skip(size)
            return null
        }
        var value = 0L
        // Size 0 reads as 0. Example: bytes 01 00 give 256.
        repeat(size.toInt()) {
            val b = readSingleByte() ?: return null
            value = (value shl 8) or b.toLong()
        }
        return value
    }

    /** Reads a 4- or 8-byte IEEE float; an empty element is 0.0 and any other size is skipped and null. */
    fun readFloat(size: Long): Double? = when (size) {
        0L -> 0.0
        // The low 32 bits hold the float's bit pattern.
        4L -> readUInt(4)?.let { java.lang.Float.intBitsToFloat(it.toInt()).toDouble() }
        8L -> readUInt(8)?.let { java.lang.Double.longBitsToDouble(it) }
        else -> {
            skip(size)
            null
        }
    }

    /** Reads a string element, dropping the zero bytes that may pad it. Strings above 1 MB are skipped. */
    fun readString(size: Long): String? {
        if (size < 0 || size > MAX_STRING_BYTES) {
            skip(size)
            return null
        }
        val data = readData(size.toInt()) ?: return null
        var end = data.size
        // Only trailing zero bytes are dropped, e.g. "eng\0\0" reads as "eng".
        while (end > 0 && data[end - 1] == 0.toByte()) end--
        return String(data, 0, end, Charsets.UTF_8)
    }

    /** Reads exactly [count] bytes, or null when fewer remain. */
    fun readData(count: Int): ByteArray? {
        if (count < 0 || hitDeadline) return null
        // The whole range is checked up front, so a read that would run past the end returns null
        // without moving the position. Example: position 100, length 104, count 8.
        if (position.saturatingAdd(count.toLong()) > length) return null
        val out = ByteArray(count)
        var filled = 0
        while (filled < count) {
            // A refill that fails partway (I/O error or deadline) returns null with the position
            // already advanced by the bytes copied so far.
            if (!fill()) return null
            // Fits an Int because the buffer holds at most 64 KB.
            val offset = (position - bufferStart).toInt()
            val n = minOf(count - filled, bufferCount - offset)
            System.arraycopy(buffer, offset, out, filled, n)
            filled += n
            position += n
        }
        return out
    }

    /** Reads one byte as 0..255, or null at the end of the data. */
    fun readSingleByte(): Int? {
        if (!fill()) return null
        val b = buffer[(position - bufferStart).toInt()].toInt() and 0xFF
        position++
        return b
    }

    /** Reads a variable-length size (marker bit removed); an all-ones size reads as its plain value. */
    fun readVINTSize(): Long? = readVINT(keepMarker = false)

    /**
     * Reads a signed variable-length integer as EBML lacing stores its size differences: the
     * unsigned value minus half its range.
     */
    fun readSignedVINT(): Int? {
        val start = position
        val raw = readVINT(keepMarker = false) ?: return null
        val length = (position - start).toInt()
        // bias = 2^(7n−1) − 1: one byte gives 63, so raw values 0..127 map to −63..64; two bytes
        // give 8191.
        val bias = (1L shl (7 * length - 1)) - 1
        val value = raw - bias
        // Values from long encodings can exceed the Int range; those read as null.
        return if (value < Int.MIN_VALUE || value > Int.MAX_VALUE) null else value.toInt()
    }

    /** Reads the track number that opens a Block or SimpleBlock (a variable-length integer). */
    fun readBlockTrackNumber(): Long? = readVINT(keepMarker = false)

    override fun close() {
        try {
            file.close()
        } catch (_: IOException) {
            // Nothing was written, so a failed close loses nothing.
        }
    }

    /**
     * Reads a variable-length integer: the count of leading zero bits in the first byte gives the
     * number of bytes that follow (up to 8 in all). IDs keep the length marker; sizes drop it, and
     * a size whose value bits are all ones means "unknown".
     */
    private fun readVINT(keepMarker: Boolean, unknownAsMax: Boolean = false): Long? {
        val first = readSingleByte() ?: return null
        // A zero first byte would mean a length beyond 8 bytes.
        if (first == 0) return null // longer than 8 bytes: not valid EBML
        // The Int has 24 leading zero bits from its upper three bytes. Examples: 0x81 has 24
        // leading zeros, giving length 1; 0x1A has 27, giving length 4.
        val length = Integer.numberOfLeadingZeros(first) - 24 + 1
        // The mask drops the marker bit: length 1 gives 0x7F, so 0x81 reads as 1.
        var value = if (keepMarker) first.toLong() else (first and (0xFF shr length)).toLong()
        // The marker bit is left out of the all-ones test, so a lone 0xFF reads as unknown.
        var allOnes = (first and (0xFF shr length)) == (0xFF shr length)
        repeat(length - 1) {
            val b = readSingleByte() ?: return null
            if (b != 0xFF) allOnes = false
            value = (value shl 8) or b.toLong()
        }
        if (unknownAsMax && allOnes) return Long.MAX_VALUE
        return value
    }

    /** Makes sure the byte at [position] is in the buffer; false at the end of the file or on an error. */
    private fun fill(): Boolean {
        // The deadline is checked on every byte, so a long scan stops soon after it passes.
        if (position >= length || hitDeadline) return false
        // A byte already in the buffer needs no seek.
        if (position >= bufferStart && position < bufferStart + bufferCount) return true
        return try {
            file.seek(position)
            val n = file.read(buffer, 0, BUFFER_SIZE)
            // read returns -1 at the end of the file.
            if (n <= 0) return false
            bufferStart = position
            bufferCount = n
            true
        } catch (e: IOException) {
            false
        }
    }

    companion object {
        private const val BUFFER_SIZE = 64 * 1024
        private const val MAX_STRING_BYTES = 1L shl 20

        /** Opens [file] for reading, or returns null when it cannot be read. */
        fun open(file: File): EBMLReader? = try {
            // Mode "r" throws FileNotFoundException, an IOException, for a missing file; a denied
            // read throws SecurityException.
            EBMLReader(RandomAccessFile(file, "r"))
        } catch (e: IOException) {
            null
        } catch (e: SecurityException) {
            null
        }
    }
}

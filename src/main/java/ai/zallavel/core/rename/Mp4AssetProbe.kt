package ai.zallavel.core.rename

import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * [MediaAssetProbe] backed by a pure MP4 box reader and an optional [PcmAudioDecoder].
 *
 * [durationSeconds] reads the movie duration from the version-0 or version-1 `mvhd`.
 * [audioTracks] and [subtitleTracks] walk each `trak`/`mdia` for its `hdlr` handler type,
 * mapping `soun` to audio and the subtitle handlers to subtitle/caption tracks.
 */
class Mp4AssetProbe(
    private val decoder: PcmAudioDecoder? = null,
) : MediaAssetProbe {
    override val decodesAudio: Boolean get() = decoder != null

    /**
     * Blocking RandomAccessFile reads run on the IO dispatcher.
     */
    override suspend fun durationSeconds(file: File): Double? = withContext(Dispatchers.IO) {
        readMovie(file).durationSeconds
    }

    override suspend fun audioTracks(file: File): List<MediaAssetTrack> = withContext(Dispatchers.IO) {
        readMovie(file).tracks
            .filter { it.handler == HANDLER_SOUND }
            .map { it.asset }
    }

    override suspend fun subtitleTracks(file: File): List<MediaAssetTrack> = withContext(Dispatchers.IO) {
        readMovie(file).tracks
            .filter { it.handler in SUBTITLE_HANDLERS }
            .map { it.asset }
    }

    override suspend fun decodeAudioToPCM(
        file: File,
        audioTrackIndex: Int,
        startSeconds: Double?,
        durationSeconds: Double?,
        maxBytes: Int,
    ): ByteArray? {
        // Throws rather than returning null, so a caller can tell "no decoder" apart from "decoded
        // nothing".
        val decoder = decoder
            ?: throw DecoderUnavailableException("no audio decoder on this platform")
        val pcm = decoder.decode(file, audioTrackIndex, startSeconds, durationSeconds, maxBytes)
            ?: return null
        // An empty decode is reported as null, the same as a failed one.
        if (pcm.isEmpty()) return null
        // The result never exceeds maxBytes, even if the decoder returns more.
        return if (pcm.size > maxBytes) pcm.copyOf(maxBytes) else pcm
    }

    /** The duration and every `trak` parsed from one movie. */
    private class Movie(val durationSeconds: Double?, val tracks: List<Track>)

    /** One `trak`: its handler type plus the language/title it carries. */
    private class Track(val handler: String?, val asset: MediaAssetTrack)

    /** Walks the top-level boxes for `moov`, then parses the movie box for `mvhd` and `trak`. */
    private fun readMovie(file: File): Movie {
        /**
         * Each top-level box is visited by seeking to its offset, so only box headers and the
         * `moov` body are read, never `mdat` payloads.
         */
        RandomAccessFile(file, "r").use { raf ->
            val length = raf.length()
            var sawFtyp = false
            var offset = 0L
            while (offset + BOX_HEADER <= length) {
                raf.seek(offset)
                // The size field is unsigned: it is masked into a Long so sizes of 2 GiB and above
                // stay positive.
                val size32 = raf.readInt().toLong() and 0xFFFFFFFFL
                val type = fourCC(raf.readInt())
                var headerSize = BOX_HEADER.toLong()
                val boxSize = when (size32) {
                    // A size of 0 means the box runs to the end of the file.
                    0L -> length - offset
                    // A size of 1 means a 64-bit size follows the type, which makes the header 16
                    // bytes.
                    1L -> {
                        headerSize += LARGE_SIZE_BYTES
                        raf.readLong()
                    }
                    else -> size32
                }
                // A size smaller than its own header would leave offset stuck or moving backwards,
                // so the file is rejected instead.
                if (boxSize < headerSize || !isPrintable(type)) {
                    throw IOException("not an ISO base media file")
                }
                // Only the first box is checked against the leading types. Later boxes need only a
                // sane size and a printable type.
                if (offset == 0L && type !in LEADING_BOX_TYPES) {
                    throw IOException("not an ISO base media file")
                }
                if (type == "ftyp") sawFtyp = true
                if (type == "moov") {
                    val bodySize = boxSize - headerSize
                    // The cap is checked before toInt, so bodySize always fits an Int and the
                    // allocation stays bounded. A `moov` reaching past EOF is rejected rather than
                    // partly read.
                    if (bodySize > MAX_MOOV_BYTES || offset + boxSize > length) {
                        throw IOException("movie header is truncated or too large")
                    }
                    val moov = ByteArray(bodySize.toInt())
                    raf.seek(offset + headerSize)
                    raf.readFully(moov)
                    return parseMovie(moov)
                }
                offset += boxSize
            }
            // A file that had `ftyp` but no `moov` gets a different message from a file that never
            // looked like ISO-BMFF.
            throw IOException(if (sawFtyp) "no movie header in the file" else "not an ISO base media file")
        }
    }

    /** Walks the `moov` body for the `mvhd` duration and each child `trak`. */
    private fun parseMovie(moov: ByteArray): Movie {
        var duration: Double? = null
        val tracks = mutableListOf<Track>()
        // If a movie carries several `mvhd` boxes, the last one wins. Each `trak` adds one entry,
        // in file order.
        forEachBox(moov, 0, moov.size) { type, bodyStart, bodyEnd ->
            when (type) {
                "mvhd" -> duration = parseMovieHeader(moov, bodyStart, bodyEnd)
                "trak" -> parseTrack(moov, bodyStart, bodyEnd)?.let(tracks::add)
            }
        }
        return Movie(duration, tracks)
    }

    /**
     * Reads the movie duration from an `mvhd` body of either version: a version-1 header
     * carries a 64-bit duration, while a version-0 header carries a 32-bit one where an
     * all-ones duration means the length is unknown.
     */
    private fun parseMovieHeader(data: ByteArray, start: Int, end: Int): Double? {
        if (end - start < FULL_BOX_HEADER) return null
        val version = data[start].toInt() and 0xFF
        val timescale: Long
        val duration: Long
        if (version == 1) {
            if (end - start < MVHD_V1_MIN) return null
            timescale = uint32(data, start + 20)
            duration = int64(data, start + 24)
        } else {
            if (end - start < MVHD_V0_MIN) return null
            timescale = uint32(data, start + 12)
            val rawDuration = uint32(data, start + 16)
            duration = if (rawDuration == 0xFFFFFFFFL) -1L else rawDuration // sentinel: not a real length
        }
        // A zero timescale would divide by zero. A negative duration covers both the all-ones
        // sentinel and a v1 value with the top bit set.
        if (timescale <= 0L || duration < 0L) return null
        // For example, a duration of 90000 at a timescale of 600 gives 150.0 seconds.
        val seconds = duration.toDouble() / timescale.toDouble()
        return seconds.takeIf { it.isFinite() }
    }

    /** Walks a `trak` body for its `mdia` and reads the media handler, language, and title. */
    private fun parseTrack(data: ByteArray, start: Int, end: Int): Track? {
        var track: Track? = null
        // If a `trak` holds more than one `mdia`, the last one parsed wins. A `trak` with no
        // `mdia` yields null and is dropped.
        forEachBox(data, start, end) { type, bodyStart, bodyEnd ->
            if (type == "mdia") track = parseMedia(data, bodyStart, bodyEnd)
        }
        return track
    }

    /** Walks an `mdia` body for `hdlr` (handler), `mdhd` (ISO-639 language), and `elng` (extended tag). */
    private fun parseMedia(data: ByteArray, start: Int, end: Int): Track {
        var handler: String? = null
        var language: String? = null
        var title: String? = null
        forEachBox(data, start, end) { type, bodyStart, bodyEnd ->
            when (type) {
                "hdlr" -> if (bodyEnd - bodyStart >= HDLR_MIN) {
                    // version/flags(4), pre_defined(4), then handler_type as the next FourCC.
                    handler = fourCC(int32(data, bodyStart + 8))
                }
                "mdhd" -> language = parseMediaLanguage(data, bodyStart, bodyEnd)
                "elng" -> if (bodyEnd - bodyStart > FULL_BOX_HEADER) {
                    // A full box: the tag is null-terminated; read up to the first null, bounded
                    // by the box end, so a missing terminator can never run past the box.
                    val nul = (bodyStart + FULL_BOX_HEADER until bodyEnd).firstOrNull { data[it] == 0.toByte() }
                        ?: bodyEnd
                    // The length runs from the tag start up to the first NUL, or up to the box end
                    // if there is none. An empty tag becomes null.
                    title = String(data, bodyStart + FULL_BOX_HEADER, nul - (bodyStart + FULL_BOX_HEADER), Charsets.UTF_8)
                        .takeIf { it.isNotEmpty() }
                }
            }
        }
        return Track(handler, MediaAssetTrack(language, title))
    }

    /**
     * Reads the packed language code from an `mdhd` body of either version: either three 5-bit
     * lanes (`code = lane + 0x60`, so `a` = 1), the `0x7FFF` "unspecified" sentinel, or a
     * QuickTime Macintosh code below 1024 — those index the Macintosh table. Returns null when
     * the box is too short, the tag unspecified, the Macintosh code unknown, or a lane is not
     * a lowercase letter.
     */
    private fun parseMediaLanguage(data: ByteArray, start: Int, end: Int): String? {
        if (end - start < FULL_BOX_HEADER) return null
        val version = data[start].toInt() and 0xFF
        val languageOffset = if (version == 1) MDHD_V1_LANGUAGE else MDHD_V0_LANGUAGE
        if (end - start < languageOffset + 2) return null
        // The language is 16 big-endian bits. For "eng", e=5, n=14 and g=7, so (5 shl 10) or (14
        // shl 5) or 7 = 0x15C7.
        val packed = ((data[start + languageOffset].toInt() and 0xFF) shl 8) or
            (data[start + languageOffset + 1].toInt() and 0xFF)
        if (packed == QUICKTIME_UNSPECIFIED) return null
        // Codes 24 through 1023 fall outside the table, and getOrNull returns null for them.
        if (packed < MACINTOSH_LANGUAGE_LIMIT) return MACINTOSH_LANGUAGES.getOrNull(packed)
        val a = (packed shr 10) and 0x1F
        val b = (packed shr 5) and 0x1F
        val c = packed and 0x1F
        // Each lane must map to 'a'..'z'. A lane of 0 or 27..31 makes the whole code null.
        if (a !in 1..26 || b !in 1..26 || c !in 1..26) return null
        return String(charArrayOf((a + 0x60).toChar(), (b + 0x60).toChar(), (c + 0x60).toChar()))
    }

    /** Calls [visit] for each child box of `data[start, end)` with its body range. */
    private fun forEachBox(data: ByteArray, start: Int, end: Int, visit: (String, Int, Int) -> Unit) {
        var pos = start
        while (pos + BOX_HEADER <= end) {
            val size32 = uint32(data, pos)
            val type = fourCC(int32(data, pos + 4))
            var headerSize = BOX_HEADER
            val size = when (size32) {
                0L -> (end - pos).toLong()
                1L -> {
                    // The 8 extended-size bytes are bounds-checked before they are read, so a
                    // truncated header ends the walk instead of overrunning the array.
                    if (pos + BOX_HEADER + LARGE_SIZE_BYTES > end) return
                    headerSize += LARGE_SIZE_BYTES
                    int64(data, pos + BOX_HEADER)
                }
                else -> size32
            }
            // A malformed or overrunning child ends the walk silently. Boxes already visited keep
            // their results, and no exception is thrown.
            if (size < headerSize || pos + size > end) return
            visit(type, pos + headerSize, (pos + size).toInt())
            // The check above guarantees pos + size <= end, so size fits an Int here.
            pos += size.toInt()
        }
    }

    private companion object {
        const val BOX_HEADER = 8 // 32-bit size + 4CC type

        const val LARGE_SIZE_BYTES = 8 // 64-bit extended size, after the 8-byte base header

        const val FULL_BOX_HEADER = 4 // version byte + 24 flag bits, the head of a full box

        const val MVHD_V0_MIN = 20 // version/flags + creation/modification (4 each) + timescale + duration

        const val MVHD_V1_MIN = 32 // version/flags + creation/modification (8 each) + timescale (4) + duration (8)

        const val MDHD_V0_LANGUAGE = 20 // language sits after version/flags, the 32-bit dates, timescale and duration

        const val MDHD_V1_LANGUAGE = 32 // language sits after version/flags, the 64-bit dates, timescale and 64-bit duration

        const val HDLR_MIN = 12 // version/flags(4) + pre_defined(4) + handler_type(4)

        const val QUICKTIME_UNSPECIFIED = 0x7FFF // the "unspecified" sentinel in the packed 5-bit language lanes

        const val MACINTOSH_LANGUAGE_LIMIT = 1024 // below this the value is a QuickTime Macintosh code, not three letters

        const val MAX_MOOV_BYTES = 64 * 1024 * 1024L // cap the movie header so a hostile size cannot over-allocate

        const val HANDLER_SOUND = "soun" // audio track handler

        val SUBTITLE_HANDLERS = setOf("sbtl", "subt", "text", "clcp") // subtitle/caption handlers

        // Well-known leading ISO-BMFF boxes, so a foreign or truncated file fails fast
        // rather than only after a whole-file scan for "moov".
        val LEADING_BOX_TYPES = setOf(
            "ftyp", "moov", "mdat", "free", "skip", "wide", "pnot", "styp", "sidx", "uuid",
        )

        // QuickTime Macintosh language codes 0..23, as ISO 639-2 codes.
        val MACINTOSH_LANGUAGES = listOf(
            "eng", "fra", "deu", "ita", "nld", "swe", "spa", "dan",
            "por", "nor", "heb", "jpn", "ara", "fin",
            "ell", "isl", "mlt", "tur", "hrv", "zho",
            "urd", "hin", "tha", "kor",
        )

        fun int32(data: ByteArray, at: Int): Int =
            ((data[at].toInt() and 0xFF) shl 24) or
                ((data[at + 1].toInt() and 0xFF) shl 16) or
                ((data[at + 2].toInt() and 0xFF) shl 8) or
                (data[at + 3].toInt() and 0xFF)

        /**
         * Masks off sign extension, so for example 0xFFFFFFFF reads as 4294967295.
         */
        fun uint32(data: ByteArray, at: Int): Long = int32(data, at).toLong() and 0xFFFFFFFFL

        /**
         * A value with the top bit set comes out negative. Callers reject a negative duration.
         */
        fun int64(data: ByteArray, at: Int): Long = (uint32(data, at) shl 32) or uint32(data, at + 4)

        /**
         * Each byte maps to the char with the same code, so any byte value round-trips into the
         * String.
         */
        fun fourCC(value: Int): String =
            CharArray(4) { (value ushr (24 - 8 * it)).and(0xFF).toChar() }.concatToString()

        /** Reject a 4CC with control/low bytes so a foreign file is not silently scanned to EOF. */
        fun isPrintable(type: String): Boolean =
            type.all { it.code in 0x20..0x7E || it.code == 0xA9 } // Latin-1 © for metadata atoms
    }
}

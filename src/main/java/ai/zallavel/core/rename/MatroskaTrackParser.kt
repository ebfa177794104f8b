package ai.zallavel.core.rename

import java.io.ByteArrayOutputStream
import java.io.File
import kotlin.time.ExperimentalTime
import kotlin.time.TimeSource

/**
 * Matroska (.mkv / .mka / .mks) metadata and audio-sample parser. Walks the EBML element
 * tree via [EBMLReader], extracting:
 *
 * - Track-level language and codec metadata (EBML + Segment -> Tracks -> TrackEntry).
 * - Segment-level duration (EBML + Segment -> Info).
 * - A short raw-audio sample for a requested track (via [extractAudioSample]).
 *
 * Threading: stateless `object`. Each public entry point opens its own [EBMLReader], used only
 * on the caller's thread.
 */
@OptIn(markerClass = arrayOf(ExperimentalTime::class))
object MatroskaTrackParser {

    /** Data sizes at or above this value are treated as unknown (EBML unknown-size marker). */
    const val UNKNOWN_SIZE_THRESHOLD = 0x3FFFFFFFFFFFFFFFL

    /**
     * Caps how much of a Segment is searched for Tracks or Info, and the size of Cluster children
     * accepted while walking.
     */
    private const val TEN_MB = 10L * 1024 * 1024

    /**
     * Exclusive upper bound for CodecPrivate sizes that are read into memory.
     */
    private const val MAX_CODEC_PRIVATE_BYTES = 65536L

    // Element IDs that may appear directly inside a Cluster.
    private val clusterChildIDs: Set<Long> = setOf(ID.TIMECODE, ID.SIMPLE_BLOCK, ID.BLOCK_GROUP)

    // MARK: - Track-Level Parsing

    /**
     * Parses Track-level language and codec metadata from a Matroska file. Scans top-level
     * Segment children (within the first 10 MB) for the Tracks element (0x1654AE6B).
     * @return parsed tracks, or null if the file can't be read / has no Tracks element.
     */
    fun parseTrackLanguages(from: File): List<TrackInfo>? {
        val reader = EBMLReader.open(from) ?: return null
        return reader.use {
            val ebmlHeader = reader.readElement()
            if (ebmlHeader == null || ebmlHeader.id != ID.EBML_HEADER) return null
            reader.skip(ebmlHeader.dataSize)

            val segment = reader.readElement()
            if (segment == null || segment.id != ID.SEGMENT) return null

            // Scan Segment children for Tracks, capped to first 10 MB (Tracks is near the start).
            val scanLimit = minOf(segment.dataSize, TEN_MB)
            val segStart = reader.getPosition()

            // The limit is measured from the first Segment child, and an element may straddle it.
            // A reader error ends the scan with null.
            while (reader.getPosition() - segStart < scanLimit) {
                val child = reader.readElement() ?: break
                // Only the first Tracks element found is parsed.
                if (child.id == ID.TRACKS) return parseTracks(reader, contentSize = child.dataSize)
                reader.skip(child.dataSize)
            }
            null
        }
    }

    // MARK: - Duration Parsing

    /**
     * Parses the total Matroska duration (in seconds) from Segment Info (0x1549A966).
     * Duration = (TimecodeScale x duration_float) / 1,000,000,000. Returns null if duration is
     * missing or invalid. Only the first 10 MB of the Segment are searched for Info.
     */
    fun parseDuration(from: File): Double? {
        val reader = EBMLReader.open(from) ?: return null
        return reader.use {
            val ebmlHeader = reader.readElement()
            if (ebmlHeader == null || ebmlHeader.id != ID.EBML_HEADER) return null
            reader.skip(ebmlHeader.dataSize)

            val segment = reader.readElement()
            if (segment == null || segment.id != ID.SEGMENT) return null

            // Scan Segment children for Info, capped to first 10 MB (Info is near the start).
            val scanLimit = minOf(segment.dataSize, TEN_MB)
            val segStart = reader.getPosition()

            while (reader.getPosition() - segStart < scanLimit) {
                val child = reader.readElement() ?: break
                if (child.id == ID.INFO) return parseInfoDuration(reader, contentSize = child.dataSize)
                reader.skip(child.dataSize)
            }
            null
        }
    }

    // MARK: - Sample Extraction

    /**
     * Extracts raw audio frame data and per-frame sizes for one track of a Matroska file.
     *
     * Several start positions are tried in order: a position proportional to [seekTimestamp]
     * (only when the file's duration is known), then 1/25 and 1/12 of the file size, and
     * finally a linear scan from the start of the Segment. The first attempt that yields at
     * least 8 KB of audio is returned.
     *
     * [codecID], [sampleRate], [channels] and [codecPrivate] are passed through to the
     * resulting [AudioSample] unchanged.
     *
     * @param trackNumber the Matroska track number (from [parseTrackLanguages]).
     * @param seekTimestamp optional position (seconds) to start looking for audio near.
     * @param maxBytes collection stops once this many bytes have been gathered (default 1.5 MB).
     * @param deadline once passed (see [EBMLReader.hitDeadline]), extraction gives up and
     * returns null.
     */
    fun extractAudioSample(
        from: File,
        trackNumber: Int,
        codecID: String,
        sampleRate: Double,
        channels: Int,
        codecPrivate: ByteArray? = null,
        seekTimestamp: Double? = null,
        maxBytes: Int = 1_572_864,
        deadline: TimeSource.Monotonic.ValueTimeMark? = null,
    ): AudioSample? {
        val reader = EBMLReader.open(from) ?: return null
        return reader.use {
            reader.deadline = deadline

            val header = reader.readElement()
            if (header == null || header.id != ID.EBML_HEADER) return null
            reader.skip(header.dataSize)

            val segment = reader.readElement()
            if (segment == null || segment.id != ID.SEGMENT) return null

            val segmentStart = reader.getPosition()
            val fileSize = try {
                // If the size cannot be read, the Segment's declared size is used as the file
                // size. That size may be the unknown-size marker, which then only loosens the loop
                // bounds.
                if (from.isFile) from.length() else segment.dataSize
            } catch (e: SecurityException) {
                segment.dataSize
            }

            val seekOffsets = mutableListOf<Long>()
            if (seekTimestamp != null && seekTimestamp > 0.0) {
                val duration = parseDuration(from)
                if (duration != null && duration > 0.0) {
                    // The fraction is capped at 0.95 so that a timestamp at or beyond the end
                    // still lands inside the file. For example, 300 s of a 600 s file with a 100
                    // MB file size gives an offset of 50 MB.
                    val fraction = minOf(seekTimestamp / duration, 0.95)
                    // This is a byte offset estimated from time, which assumes a roughly constant
                    // bitrate. If it misses, the fixed offsets that follow act as fallbacks.
                    val timestampOffset = (fraction * fileSize).toLong()
                    seekOffsets += timestampOffset
                }
            }
            seekOffsets += fileSize / 25
            seekOffsets += fileSize / 12
            // Offset 0 selects the linear scan mode in extractAudioByScanning, so it must stay
            // last as the final fallback.
            seekOffsets += 0L

            for (seekOffset in seekOffsets) {
                val audioData = extractAudioByScanning(reader, segmentStart, fileSize, seekOffset, trackNumber, maxBytes)
                // The deadline check comes before the size check, so a timeout discards any
                // partial audio instead of returning it.
                if (reader.hitDeadline) return null
                // Accept the first attempt with at least 8 KB of audio.
                if (audioData != null && audioData.count >= 8192) {
                    return AudioSample(
                        audioData.data.toByteArray(),
                        codecID,
                        sampleRate,
                        channels,
                        trackNumber,
                        audioData.frameSizes.toList(),
                        codecPrivate,
                    )
                }
            }
            null
        }
    }

    data class AudioSample(
        val data: ByteArray,
        val codecID: String,
        val sampleRate: Double,
        val channels: Int,
        val trackNumber: Int,
        val frameSizes: List<Int>,
        val codecPrivate: ByteArray?,
    ) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is AudioSample) return false
            // Byte arrays are compared by content, so two samples with equal bytes are equal.
            return data.contentEquals(other.data) &&
                codecID == other.codecID &&
                sampleRate == other.sampleRate &&
                channels == other.channels &&
                trackNumber == other.trackNumber &&
                frameSizes == other.frameSizes &&
                contentEqualsNullable(codecPrivate, other.codecPrivate)
        }

        override fun hashCode(): Int {
            var result = data.contentHashCode()
            result = 31 * result + codecID.hashCode()
            result = 31 * result + sampleRate.hashCode()
            result = 31 * result + channels
            result = 31 * result + trackNumber
            result = 31 * result + frameSizes.hashCode()
            result = 31 * result + (codecPrivate?.contentHashCode() ?: 0)
            return result
        }
    }

    // MARK: - Types

    data class TrackInfo(
        val trackNumber: Int,
        val trackType: Int,
        val language: String,
        val codecID: String?,
        val sampleRate: Double?,
        val channels: Int?,
        val codecPrivate: ByteArray?,
        val pixelWidth: Int?,
    ) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is TrackInfo) return false
            return trackNumber == other.trackNumber &&
                trackType == other.trackType &&
                language == other.language &&
                codecID == other.codecID &&
                sampleRate == other.sampleRate &&
                channels == other.channels &&
                contentEqualsNullable(codecPrivate, other.codecPrivate) &&
                pixelWidth == other.pixelWidth
        }

        override fun hashCode(): Int {
            var result = trackNumber
            result = 31 * result + trackType
            result = 31 * result + language.hashCode()
            result = 31 * result + (codecID?.hashCode() ?: 0)
            result = 31 * result + (sampleRate?.hashCode() ?: 0)
            result = 31 * result + (channels ?: 0)
            result = 31 * result + (codecPrivate?.contentHashCode() ?: 0)
            result = 31 * result + (pixelWidth ?: 0)
            return result
        }
    }

    /**
     * Holds extracted audio data and per-frame sizes together so they can never diverge.
     * All mutation goes through [appendFrame]; [count] reads the running total cheaply (no copy).
     */
    private class AudioAccumulator {
        val data: ByteArrayOutputStream = ByteArrayOutputStream()
        val frameSizes: MutableList<Int> = mutableListOf()

        /**
         * This is the number of bytes appended so far, read without copying the buffer.
         */
        val count: Int get() = data.size()
        val isEmpty: Boolean get() = data.size() == 0

        fun appendFrame(frame: ByteArray) {
            frameSizes += frame.size
            data.write(frame)
        }
    }

    // MARK: - EBML Element IDs

    /** Well-known EBML element IDs for Matroska structure. */
    private object ID {
        // Top-level
        const val EBML_HEADER = 0x1A45DFA3L
        const val SEGMENT = 0x18538067L
        // Segment children
        const val INFO = 0x1549A966L
        const val TRACKS = 0x1654AE6BL
        // Track Entry
        const val TRACK_ENTRY = 0xAEL
        const val TRACK_NUMBER = 0xD7L
        const val TRACK_TYPE = 0x83L
        const val LANGUAGE = 0x22B59CL
        const val LANGUAGE_BCP47 = 0x22B59DL
        const val CODEC_ID = 0x86L
        const val CODEC_PRIVATE = 0x63A2L
        // Info
        const val TIMECODE_SCALE = 0x2AD7B1L
        const val DURATION = 0x4489L
        // Audio
        const val AUDIO = 0xE1L
        const val SAMPLING_FREQ = 0xB5L
        const val CHANNELS = 0x9FL
        // Video
        const val VIDEO = 0xE0L
        const val PIXEL_WIDTH = 0xB0L
        // Cluster
        const val CLUSTER = 0x1F43B675L
        const val TIMECODE = 0xE7L
        // Block
        const val SIMPLE_BLOCK = 0xA3L
        const val BLOCK_GROUP = 0xA0L
        const val BLOCK = 0xA1L
    }

    // MARK: - Private Implementation

    /** Parses the Tracks element (0x1654AE6B) for all TrackEntry children. */
    private fun parseTracks(reader: EBMLReader, contentSize: Long): List<TrackInfo> {
        val tracks = mutableListOf<TrackInfo>()
        val end = reader.getPosition().saturatingAdd(contentSize)

        while (reader.getPosition() < end) {
            val child = reader.readElement() ?: break
            // A child that claims to extend past the Tracks end signals corrupt sizes, so parsing
            // stops and keeps the entries found so far.
            if (reader.getPosition().saturatingAdd(child.dataSize) > end) break

            when (child.id) {
                ID.TRACK_ENTRY -> {
                    parseTrackEntry(reader, contentSize = child.dataSize)?.let { tracks += it }
                }
                else -> reader.skip(child.dataSize)
            }
        }
        return tracks
    }

    /** Parses a single TrackEntry (0xAE) child list. */
    private fun parseTrackEntry(reader: EBMLReader, contentSize: Long): TrackInfo? {
        var trackNumber = 0
        var trackType = 0
        // When neither language element is present, the track defaults to "en" rather than "und".
        var language = "en"
        var languageBCP47Found = false
        var codecID: String? = null
        var sampleRate: Double? = null
        var channels: Int? = null
        var codecPrivate: ByteArray? = null
        var pixelWidth: Int? = null

        val end = reader.getPosition().saturatingAdd(contentSize)

        while (reader.getPosition() < end) {
            val element = reader.readElement() ?: break

            when (element.id) {
                // A missing value gives 0, and values above Int range wrap on conversion.
                ID.TRACK_NUMBER -> trackNumber = (reader.readUInt(element.dataSize) ?: 0L).toInt()
                ID.TRACK_TYPE -> trackType = (reader.readUInt(element.dataSize) ?: 0L).toInt()
                ID.LANGUAGE_BCP47 -> {
                    // Prefer BCP47 over the older ISO-639 Language element. BCP47 is
                    // primary; Language is only used as a fallback when BCP47 is absent.
                    reader.readString(element.dataSize)?.let {
                        // Only the primary subtag is kept, so "pt-BR" becomes "pt".
                        language = it.substringBefore('-')
                        languageBCP47Found = true
                    }
                }
                ID.LANGUAGE -> {
                    // Only use Language as the track language if BCP47 hasn't been set (BCP47
                    // is canonical and takes priority).
                    if (!languageBCP47Found) {
                        // A Language element that cannot be read falls back to "und" before
                        // normalization.
                        val rawValue = reader.readString(element.dataSize) ?: "und"
                        language = getNormalizedLanguageCode(rawValue)
                    } else {
                        reader.skip(element.dataSize)
                    }
                }
                ID.CODEC_ID -> codecID = reader.readString(element.dataSize)
                ID.CODEC_PRIVATE -> {
                    // AAC has AudioSpecificConfig in CodecPrivate. Cap at 64 KB.
                    if (element.dataSize > 0L && element.dataSize < MAX_CODEC_PRIVATE_BYTES) {
                        codecPrivate = reader.readData(element.dataSize.toInt())
                    } else {
                        reader.skip(element.dataSize)
                    }
                }
                ID.VIDEO -> {
                    val videoEnd = reader.getPosition().saturatingAdd(element.dataSize)
                    while (reader.getPosition() < videoEnd) {
                        val videoChild = reader.readElement() ?: break
                        if (reader.getPosition().saturatingAdd(videoChild.dataSize) > videoEnd) break
                        if (videoChild.id == ID.PIXEL_WIDTH) {
                            pixelWidth = (reader.readUInt(videoChild.dataSize) ?: 0L).toInt()
                        } else {
                            reader.skip(videoChild.dataSize)
                        }
                    }
                }
                ID.AUDIO -> {
                    val audioEnd = reader.getPosition().saturatingAdd(element.dataSize)
                    while (reader.getPosition() < audioEnd) {
                        val audioChild = reader.readElement() ?: break
                        if (reader.getPosition().saturatingAdd(audioChild.dataSize) > audioEnd) break
                        when (audioChild.id) {
                            ID.SAMPLING_FREQ -> sampleRate = reader.readFloat(audioChild.dataSize)
                            ID.CHANNELS -> channels = (reader.readUInt(audioChild.dataSize) ?: 0L).toInt()
                            else -> reader.skip(audioChild.dataSize)
                        }
                    }
                }
                else -> reader.skip(element.dataSize)
            }
        }

        // Require a valid track type.
        if (trackType <= 0) return null
        return TrackInfo(trackNumber, trackType, language, codecID, sampleRate, channels, codecPrivate, pixelWidth)
    }

    /** Parses Duration from the Info (0x1549A966) element. */
    private fun parseInfoDuration(reader: EBMLReader, contentSize: Long): Double? {
        var timecodeScale = 1_000_000L // Matroska default: 1 ms
        var durationFloat: Double? = null
        val end = reader.getPosition().saturatingAdd(contentSize)

        while (reader.getPosition() < end) {
            val element = reader.readElement() ?: break
            if (reader.getPosition().saturatingAdd(element.dataSize) > end) break

            when (element.id) {
                // An unreadable TimecodeScale falls back to the 1 ms default instead of zero,
                // because zero would make every duration invalid.
                ID.TIMECODE_SCALE -> timecodeScale = reader.readUInt(element.dataSize) ?: 1_000_000L
                ID.DURATION -> durationFloat = reader.readFloat(element.dataSize)
                else -> reader.skip(element.dataSize)
            }
        }

        val rawDuration = durationFloat ?: return null
        // A zero or negative Duration float is treated as absent, since it cannot scale to a
        // usable length.
        if (rawDuration <= 0.0) return null
        // TimecodeScale is an unsigned integer.
        val dur = rawDuration * timecodeScale.toULong().toDouble() / 1_000_000_000.0
        return dur.takeIf { it.isFinite() && it > 0 }
    }

    /**
     * Scans at most [maxScanBytes] bytes for the Cluster ID (bytes 0x1F43B675), consumes the
     * Cluster's size VINT and returns the position of the Cluster's first child, or null if
     * no Cluster was found.
     */
    private fun scanForClusterStart(reader: EBMLReader, maxScanBytes: Int): Long? {
        val startPos = reader.getPosition()
        val b = IntArray(4)
        while (reader.getPosition() - startPos < maxScanBytes) {
            val byte = reader.readSingleByte() ?: return null
            // The last four bytes are kept as a sliding window, so an ID that spans the bytes read
            // so far is still matched byte by byte.
            b[0] = b[1]; b[1] = b[2]; b[2] = b[3]; b[3] = byte
            // Cluster ID: 0x1F 0x43 0xB6 0x75
            if (b[0] == 0x1F && b[1] == 0x43 && b[2] == 0xB6 && b[3] == 0x75) {
                // Consume the Cluster size VINT.
                reader.readVINTSize() ?: return null
                return reader.getPosition() // Position at Cluster children start
            }
        }
        return null
    }

    /**
     * Reads a Block/SimpleBlock payload. Returns its frames (split according to Xiph, fixed-size
     * or EBML lacing) if it belongs to [targetTrack]; otherwise skips the block and returns null.
     */
    private fun extractFrameData(reader: EBMLReader, size: Long, targetTrack: Int): List<ByteArray>? {
        val startPos = reader.getPosition()

        // Track number is a VINT.
        val trackNumberVINT = reader.readBlockTrackNumber()
        if (trackNumberVINT == null) {
            // Can't read track number. Skip the rest of the element.
            skipRemaining(reader, startPos, size)
            return null
        }
        // Track numbers too large for Int wrap on conversion and then simply fail to match the
        // target track.
        val trackNum = trackNumberVINT.toInt()

        if (trackNum != targetTrack) {
            skipRemaining(reader, startPos, size)
            return null
        }

        // Skip timecode offset (2 bytes).
        reader.skip(2)

        // Flags byte: bits 1-2 = lacing type.
        val flags = reader.readSingleByte() ?: run {
            skipRemaining(reader, startPos, size)
            return null
        }
        // Bits 1-2 of the flags byte hold the lacing type. For example, flags 0x06 gives 3, which
        // is EBML lacing.
        val lacingType = (flags shr 1) and 0x03

        val headerBytesConsumed = reader.getPosition() - startPos
        // A header that uses up the whole element leaves no payload. The reader is already at or
        // past the element end, so nothing is skipped.
        if (headerBytesConsumed >= size) return null
        val dataSize = (size - headerBytesConsumed).toInt()

        if (lacingType == 0) {
            // No lacing - entire payload is one frame.
            val data = reader.readData(dataSize) ?: run {
                skipRemaining(reader, startPos, size)
                return null
            }
            return listOf(data)
        }

        // Lacing: read frame count (one byte, actual count = byte + 1).
        val frameCountMinusOne = reader.readSingleByte() ?: run {
            skipRemaining(reader, startPos, size)
            return null
        }
        val frameCount = frameCountMinusOne + 1

        // Position right after the frame count byte, to measure how many bytes the lacing
        // headers consume.
        val laceHeaderStart = reader.getPosition()
        val frameSizes = mutableListOf<Int>()

        when (lacingType) {
            1 -> {
                // Xiph lacing - each size is a run of bytes, summed until a byte below 255.
                repeat(frameCount - 1) {
                    var frameSize = 0
                    do {
                        val sizeByte = reader.readSingleByte() ?: run {
                            skipRemaining(reader, startPos, size)
                            return null
                        }
                        frameSize += sizeByte
                    } while (sizeByte >= 255)
                    frameSizes += frameSize
                }
            }
            2 -> {
                // Fixed-size lacing - all frames share dataSize / frameCount.
                val laceHeaderSize = (reader.getPosition() - laceHeaderStart).toInt()
                // dataSize still includes the frame-count byte, which is why 1 is subtracted. For
                // fixed lacing the lace header size is 0.
                val laceDataSize = dataSize - 1 - laceHeaderSize
                // Integer division can leave remainder bytes. These go to the last frame through
                // the remainder calculation below. For example, 100 bytes over 3 frames gives 33,
                // 33 and 34.
                val perFrameSize = laceDataSize / frameCount
                repeat(frameCount - 1) {
                    frameSizes += perFrameSize
                }
            }
            3 -> {
                // EBML lacing - VINT frame sizes (first absolute, rest deltas).
                val firstSize = reader.readVINTSize() ?: run {
                    skipRemaining(reader, startPos, size)
                    return null
                }
                frameSizes += firstSize.toInt()
                var prevSize = firstSize.toInt()
                // The first size is absolute and the last is implied, so frameCount - 2 signed
                // deltas are read. A block with only 2 frames reads no deltas.
                repeat(maxOf(frameCount - 2, 0)) {
                    val delta = reader.readSignedVINT() ?: run {
                        skipRemaining(reader, startPos, size)
                        return null
                    }
                    // For example, a first size of 400 with deltas +20 and -50 gives frame sizes
                    // 400, 420 and 370.
                    val currentSize = prevSize + delta
                    if (currentSize < 0) {
                        skipRemaining(reader, startPos, size)
                        return null
                    }
                    frameSizes += currentSize
                    prevSize = currentSize
                }
            }
            else -> {
                // Unknown lacing type - skip the rest of this block safely.
                skipRemaining(reader, startPos, size)
                return null
            }
        }

        // The last frame's size is whatever remains after the lacing header and known sizes.
        val lacingHeaderSize = (reader.getPosition() - laceHeaderStart).toInt()
        val totalDataSize = dataSize - 1 - lacingHeaderSize
        // A negative remainder means the declared lace sizes exceed the payload, so the block is
        // dropped.
        val lastFrameSize = totalDataSize - frameSizes.sum()
        if (lastFrameSize < 0) {
            skipRemaining(reader, startPos, size)
            return null
        }
        frameSizes += lastFrameSize

        val frames = ArrayList<ByteArray>(frameCount)
        for (frameSize in frameSizes) {
            // Zero-length frames are left out of the output, but their sizes stay in the
            // frameSizes list built in this method.
            if (frameSize > 0) {
                val frameData = reader.readData(frameSize) ?: run {
                    skipRemaining(reader, startPos, size)
                    return null
                }
                frames += frameData
            }
        }
        return frames
    }

    /** Skips the remaining bytes of an element (used after parse error). */
    private fun skipRemaining(reader: EBMLReader, startPos: Long, size: Long) {
        val consumed = reader.getPosition() - startPos
        // The reader may already be past the element end, for example after reading lace sizes. In
        // that case nothing is skipped, and no backward seek is made.
        if (consumed < size) reader.skip(size - consumed)
    }

    /**
     * Extracts frames of [trackNumber] from a SimpleBlock or from the Block children of a
     * BlockGroup; any other element is skipped.
     */
    private fun processBlockElement(
        reader: EBMLReader,
        element: EBMLReader.EBMLElement,
        trackNumber: Int,
        audioData: AudioAccumulator,
    ) {
        when (element.id) {
            ID.SIMPLE_BLOCK -> {
                extractFrameData(reader, element.dataSize, trackNumber)?.let { frames ->
                    for (f in frames) audioData.appendFrame(f)
                }
            }
            ID.BLOCK_GROUP -> {
                val bgEnd = reader.getPosition().saturatingAdd(element.dataSize)
                while (reader.getPosition() < bgEnd) {
                    val bgChild = reader.readElement() ?: return
                    if (reader.getPosition().saturatingAdd(bgChild.dataSize) > bgEnd) return
                    if (bgChild.id == ID.BLOCK) {
                        extractFrameData(reader, bgChild.dataSize, trackNumber)?.let { frames ->
                            for (f in frames) audioData.appendFrame(f)
                        }
                    } else {
                        reader.skip(bgChild.dataSize)
                    }
                }
            }
            else -> reader.skip(element.dataSize)
        }
    }

    /**
     * With a [seekOffset] of 0, scans Segment children from [segmentStart] (at most 50 MB) and
     * extracts audio from every Cluster found until [maxBytes] is reached. Otherwise seeks to
     * [segmentStart] + [seekOffset], searches for the next Cluster and extracts audio from
     * there on. Returns null if no audio was collected.
     */
    private fun extractAudioByScanning(
        reader: EBMLReader,
        segmentStart: Long,
        fileSize: Long,
        seekOffset: Long,
        trackNumber: Int,
        maxBytes: Int,
    ): AudioAccumulator? {
        val audioData = AudioAccumulator()

        if (seekOffset == 0L) {
            // No offset - scan Segment children from the start for Cluster elements.
            reader.seekTo(segmentStart)
            val scanLimit = (fileSize - segmentStart).coerceAtLeast(0)
            // Cap the scan window to bound IO in pathological cases.
            val effectiveScanLimit = minOf(scanLimit, 50L * 1024 * 1024)
            val scanEnd = segmentStart.saturatingAdd(effectiveScanLimit)
            while (reader.getPosition() < scanEnd) {
                val first = reader.readElement() ?: break

                when (first.id) {
                    ID.CLUSTER -> {
                        // An unknown-size Cluster has no end to bound by, so its children are read
                        // until a non-child element or the file end.
                        if (first.dataSize >= UNKNOWN_SIZE_THRESHOLD) {
                            extractAudioFromUnknownSizeCluster(reader, trackNumber, audioData, maxBytes, fileSize)
                        } else {
                            extractAudioFromCluster(reader, first.dataSize, trackNumber, audioData, maxBytes)
                        }
                        // Once maxBytes is reached, scanning of later Clusters stops. The last
                        // block can push the count past maxBytes.
                        if (audioData.count >= maxBytes) break
                        continue // Continue scanning for more blocks
                    }

                    else -> {
                        // The extent of an unknown-size non-Cluster element cannot be skipped, so
                        // the scan stops there.
                        if (first.dataSize >= UNKNOWN_SIZE_THRESHOLD) break
                        reader.skip(first.dataSize)
                    }
                }
            }
        } else {
            // Seek-offset mode - seek to the given offset, then scan for the FIRST Cluster element.
            val targetPos = segmentStart.saturatingAdd(seekOffset)
            // The position is clamped so at least 4 bytes remain to match the Cluster ID. On a
            // file shorter than 4 bytes it clamps to 0.
            val clampedPos = minOf(targetPos, fileSize - 4).coerceAtLeast(0)
            reader.seekTo(clampedPos)
            // A search window of 4 MB bounds the IO when the offset lands in a region with no
            // Cluster.
            val clusterChildStart = scanForClusterStart(reader, maxScanBytes = 4 * 1024 * 1024) ?: return null

            // Position the reader at the Cluster's children and extract audio blocks from this
            // cluster and any subsequent clusters up to maxBytes.
            reader.seekTo(clusterChildStart)
            // From here on, Clusters are read in sequence without a known outer size, so later
            // Clusters are also consumed until maxBytes is reached.
            extractAudioFromUnknownSizeCluster(reader, trackNumber, audioData, maxBytes, fileSize)
        }

        return if (audioData.isEmpty) null else audioData
    }

    /** Extracts audio blocks from a Cluster with a known data size. */
    private fun extractAudioFromCluster(
        reader: EBMLReader,
        clusterSize: Long,
        trackNumber: Int,
        audioData: AudioAccumulator,
        maxBytes: Int,
    ) {
        val end = reader.getPosition().saturatingAdd(clusterSize)
        while (reader.getPosition() < end) {
            val element = reader.readElement() ?: break
            if (reader.getPosition().saturatingAdd(element.dataSize) > end) break // element overflows Cluster
            processBlockElement(reader, element, trackNumber, audioData)
            if (audioData.count >= maxBytes) break
        }
    }

    /**
     * Reads Cluster children from the current position without relying on the Cluster's size:
     * block elements are processed, known-size Clusters are read as a whole, other elements are
     * skipped. Stops at [fileSize], once [maxBytes] is reached, or at an element of unknown size
     * or of 10 MB and more.
     */
    private fun extractAudioFromUnknownSizeCluster(
        reader: EBMLReader,
        trackNumber: Int,
        audioData: AudioAccumulator,
        maxBytes: Int,
        fileSize: Long,
    ) {
        while (reader.getPosition() < fileSize) {
            val element = reader.readElement() ?: break

            when (element.id) {
                ID.CLUSTER -> {
                    // An unknown-size Cluster's children simply follow in this loop.
                    if (element.dataSize < UNKNOWN_SIZE_THRESHOLD) {
                        extractAudioFromCluster(reader, element.dataSize, trackNumber, audioData, maxBytes)
                    }
                    if (audioData.count >= maxBytes) break
                }
                in clusterChildIDs -> {
                    // Process this element as a Cluster child (Timecode, SimpleBlock, BlockGroup).
                    if (element.dataSize >= TEN_MB) break
                    processBlockElement(reader, element, trackNumber, audioData)
                    if (audioData.count >= maxBytes) break
                }
                else -> {
                    // An element of unknown or very large size ends the walk rather than risking a
                    // skip to an arbitrary position.
                    if (element.dataSize >= UNKNOWN_SIZE_THRESHOLD || element.dataSize >= TEN_MB) break
                    reader.skip(element.dataSize)
                }
            }
        }
    }

    // MARK: - Content Equality Helpers

    private fun contentEqualsNullable(a: ByteArray?, b: ByteArray?): Boolean = when {
        a == null -> b == null
        b == null -> false
        else -> a.contentEquals(b)
    }
}

/** Adds two longs, clamping to Long.MAX_VALUE instead of overflowing on a positive increment. */
fun Long.saturatingAdd(increment: Long): Long {
    val sum = this + increment
    // A negative increment is never clamped, so underflow still wraps.
    return if (increment > 0 && sum < this) Long.MAX_VALUE else sum
}

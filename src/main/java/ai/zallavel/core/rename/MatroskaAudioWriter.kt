/*
 * Builds a whole Matroska audio file in memory from an AudioSample: Info and a single-track Tracks
 * go into a segment buffer first, then the frames are sliced out of the sample data in order and
 * written as SimpleBlocks into cluster buffers. The EBML header is prepended only at the end, in
 * front of the finished Segment. Block timestamps come from a running millisecond total that
 * frameMilliseconds advances after each block is written. Every element is built by element(),
 * which writes an 8-byte size field, so each size comes straight from its finished body.
 */
package ai.zallavel.core.rename

import java.io.ByteArrayOutputStream

/**
 * Package an audio elementary stream into a Matroska (`.mka`) file.
 *
 * The frames are copied without re-encoding, one SimpleBlock each, grouped into clusters that span
 * at most 30 seconds. `CodecPrivate` is copied verbatim when the sample carries it.
 */
object MatroskaAudioWriter {
    fun write(sample: MatroskaTrackParser.AudioSample): ByteArray {
        val segment = ByteArrayOutputStream()

        // Info: millisecond timestamp scale.
        segment.write(
            element(
                INFO,
                uint(TIMESTAMP_SCALE, NANOSECONDS_PER_MILLISECOND) +
                    string(MUXING_APP, "ZallaVel") +
                    string(WRITING_APP, "ZallaVel"),
            ),
        )

        // Tracks: a single audio track.
        val audio = float(SAMPLING_FREQUENCY, sample.sampleRate) +
            uint(CHANNELS, sample.channels.toLong().coerceAtLeast(1))
        // Track number 1 here must agree with TRACK_NUMBER_VINT, which every SimpleBlock uses to
        // name its track.
        val track = uint(TRACK_NUMBER, 1) +
            uint(TRACK_UID, 1) +
            uint(TRACK_TYPE, TRACK_TYPE_AUDIO) +
            string(CODEC_ID, sample.codecID) +
            (
                sample.codecPrivate?.takeIf { it.isNotEmpty() }?.let {
                    element(
                        CODEC_PRIVATE,
                        it,
                    )
                } ?: byteArrayOf()
                ) +
            element(AUDIO, audio)
        segment.write(element(TRACKS, element(TRACK_ENTRY, track)))

        // Clusters: one SimpleBlock per frame, timed by the codec's frame duration.
        var clusterMs = 0L
        var cluster = ByteArrayOutputStream()
        var elapsedMs = 0.0
        var offset = 0
        for (size in sample.frameSizes) {
            val frameSize = size.toInt()
            // The first non-positive size, or a frame that runs past the end of the data, ends the
            // loop, and all later frames are dropped.
            if (frameSize <= 0 || offset + frameSize > sample.data.size) break
            val frame = sample.data.copyOfRange(offset, offset + frameSize)
            offset += frameSize

            // elapsedMs stays a Double so fractional durations add up without drift: with AAC at
            // 44100 Hz each frame adds about 23.22 ms, so the third frame lands at 46.44 and is
            // stamped 46.
            val frameMs = elapsedMs.toLong()
            // A new cluster starts only once a frame is more than 30000 ms past the cluster start,
            // so the relative timestamp is at most 30000 and fits the signed 16-bit field, which
            // tops out at 32767.
            if (cluster.size() > 0 && frameMs - clusterMs > MAX_CLUSTER_SPAN_MS) {
                flush(cluster, segment, clusterMs)
                cluster = ByteArrayOutputStream()
            }
            // A fresh cluster takes its first frame's time, so that frame always gets relative
            // timestamp 0.
            if (cluster.size() == 0) clusterMs = frameMs
            val relative = (frameMs - clusterMs).toInt()

            // SimpleBlock: vint(1) track number, Int16 relative timestamp, flags, frame data.
            val block = ByteArray(4 + frame.size)
            block[0] = TRACK_NUMBER_VINT
            // The relative timestamp is written big-endian into bytes 1 and 2.
            block[1] = (relative shr 8).toByte()
            block[2] = relative.toByte()
            block[3] = KEYFRAME_FLAG
            frame.copyInto(block, destinationOffset = 4)
            cluster.write(element(SIMPLE_BLOCK, block))

            // The duration is measured on the frame just written, so for Opus its own TOC byte
            // decides how far the clock moves.
            elapsedMs += frameMilliseconds(sample, frame)
        }
        // This writes the trailing cluster. If no frame was valid the cluster is empty, flush
        // writes nothing, and the segment holds only Info and Tracks.
        flush(cluster, segment, clusterMs)

        // EBML header + document.
        val header = element(
            EBML,
            uint(EBML_VERSION, 1) +
                uint(EBML_READ_VERSION, 1) +
                uint(EBML_MAX_ID_LENGTH, 4) +
                uint(EBML_MAX_SIZE_LENGTH, 8) +
                string(DOC_TYPE, "matroska") +
                uint(DOC_TYPE_VERSION, 4) +
                uint(DOC_TYPE_READ_VERSION, 2),
        )
        return header + element(SEGMENT, segment.toByteArray())
    }

    private fun flush(
        cluster: ByteArrayOutputStream,
        segment: ByteArrayOutputStream,
        clusterMs: Long,
    ) {
        if (cluster.size() == 0) return
        segment.write(element(CLUSTER, uint(CLUSTER_TIMESTAMP, clusterMs) + cluster.toByteArray()))
    }

    /** Duration of one audio frame, from the codec's framing rules. */
    internal fun frameMilliseconds(
        sample: MatroskaTrackParser.AudioSample,
        frame: ByteArray,
    ): Double {
        // A sample rate of zero or below gives the 20 ms default for every codec, Opus included.
        val rate = sample.sampleRate.takeIf { it > 0.0 } ?: return DEFAULT_FRAME_MS
        val codec = sample.codecID.uppercase()
        return when {
            // For example, AAC at 48000 Hz gives 1024 × 1000 / 48000 ≈ 21.33 ms, and AC-3 at 48000
            // Hz gives 1536 × 1000 / 48000 = 32 ms.
            codec.startsWith("A_AAC") -> 1_024.0 * 1_000 / rate
            codec == "A_AC3" || codec == "A_EAC3" -> 1_536.0 * 1_000 / rate
            codec == "A_OPUS" -> opusPacketMilliseconds(frame) ?: DEFAULT_FRAME_MS
            else -> DEFAULT_FRAME_MS
        }
    }

    /** RFC 6716 TOC-byte decoder: bits 3–7 configuration, bits 0–1 frame-count code. */
    private fun opusPacketMilliseconds(packet: ByteArray): Double? {
        if (packet.isEmpty()) return null
        // Example: TOC 0xFC gives config 31, which falls in the last list at index 3 (20 ms), and
        // code 0 means one frame, so 20 ms.
        val toc = packet[0].toInt() and 0xFF
        val config = toc shr 3
        val frameMs = when {
            config < 12 -> listOf(10.0, 20.0, 40.0, 60.0)[config % 4]
            config < 16 -> listOf(10.0, 20.0)[config % 2]
            else -> listOf(2.5, 5.0, 10.0, 20.0)[config % 4]
        }
        val count = when (toc and 0x03) {
            0 -> 1
            1, 2 -> 2
            else -> {
                // Code 3 reads the frame count from the low six bits of the second byte, and a
                // count of 0 is treated as 1.
                if (packet.size <= 1) return null
                (packet[1].toInt() and 0x3F).coerceAtLeast(1)
            }
        }
        return frameMs * count
    }

    /**
     * The size is always an 8-byte vint, so the header is the ID bytes plus 8. Bodies up to 2^56 −
     * 1 bytes fit, and 0x01 0x00 … 0x00 encodes an empty body.
     */
    private fun element(id: Long, body: ByteArray): ByteArray {
        val out = ByteArrayOutputStream(body.size + 12)
        out.write(idBytes(id))
        // 8-byte EBML size vint: leading length-marker byte 0x01, then 7 size bytes.
        out.write(0x01)
        for (shift in 48 downTo 0 step 8) {
            out.write(((body.size.toLong() ushr shift) and 0xFF).toInt())
        }
        out.write(body)
        return out.toByteArray()
    }

    /**
     * The length comes from the numeric size of the ID, which keeps its own marker bits. For
     * example, 0x1A45DFA3 exceeds 0xFFFFFF and takes 4 bytes, while 0xA3 takes 1.
     */
    private fun idBytes(id: Long): ByteArray {
        val length = when {
            id <= 0xFF -> 1
            id <= 0xFFFF -> 2
            id <= 0xFF_FFFF -> 3
            else -> 4
        }
        return ByteArray(length) { i -> (id ushr (8 * (length - 1 - i))).toByte() }
    }

    /**
     * This writes the shortest big-endian form, at least one byte: 0 becomes a single zero byte,
     * and 1_000_000 (0x0F4240) takes 3 bytes.
     */
    private fun uint(id: Long, value: Long): ByteArray {
        var length = 1
        while (length < 8 && (value ushr (8 * length)) != 0L) length++
        return element(id, ByteArray(length) { i -> (value ushr (8 * (length - 1 - i))).toByte() })
    }

    /**
     * Floats are always written as 8-byte big-endian IEEE doubles, taken from the raw bit pattern.
     */
    private fun float(id: Long, value: Double): ByteArray = element(
        id,
        ByteArray(8) { i -> ((java.lang.Double.doubleToRawLongBits(value)) ushr (8 * (7 - i))).toByte() },
    )

    private fun string(id: Long, value: String): ByteArray = element(id, value.toByteArray(Charsets.UTF_8))

    private const val EBML = 0x1A45_DFA3L
    private const val EBML_VERSION = 0x4286L
    private const val EBML_READ_VERSION = 0x42F7L
    private const val EBML_MAX_ID_LENGTH = 0x42F2L
    private const val EBML_MAX_SIZE_LENGTH = 0x42F3L
    private const val DOC_TYPE = 0x4282L
    private const val DOC_TYPE_VERSION = 0x4287L
    private const val DOC_TYPE_READ_VERSION = 0x4285L
    private const val SEGMENT = 0x1853_8067L
    private const val INFO = 0x1549_A966L
    private const val TIMESTAMP_SCALE = 0x2AD7B1L
    private const val MUXING_APP = 0x4D80L
    private const val WRITING_APP = 0x5741L
    private const val TRACKS = 0x1654_AE6BL
    private const val TRACK_ENTRY = 0xAEL
    private const val TRACK_NUMBER = 0xD7L
    private const val TRACK_UID = 0x73C5L
    private const val TRACK_TYPE = 0x83L
    private const val TRACK_TYPE_AUDIO = 2L
    private const val CODEC_ID = 0x86L
    private const val CODEC_PRIVATE = 0x63A2L
    private const val AUDIO = 0xE1L
    private const val SAMPLING_FREQUENCY = 0xB5L
    private const val CHANNELS = 0x9FL
    private const val CLUSTER = 0x1F43_B675L
    private const val CLUSTER_TIMESTAMP = 0xE7L
    private const val SIMPLE_BLOCK = 0xA3L

    private const val NANOSECONDS_PER_MILLISECOND = 1_000_000L
    private const val TRACK_NUMBER_VINT: Byte = 0x81.toByte() // vint encoding of track 1
    private const val KEYFRAME_FLAG: Byte = 0x80.toByte()
    private const val MAX_CLUSTER_SPAN_MS = 30_000L
    private const val DEFAULT_FRAME_MS = 20.0
}

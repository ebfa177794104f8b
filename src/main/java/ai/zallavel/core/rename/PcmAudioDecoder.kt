package ai.zallavel.core.rename

import java.io.File

/**
 * Seam over audio decoding, so the analysis stage can be composed from fakes in tests.
 */
interface PcmAudioDecoder {
    /**
     * Decode [audioTrackIndex] of [file] into PCM bytes, optionally limited to the window given by
     * [startSeconds] and [durationSeconds] and to [maxBytes]. Returns null when nothing could be
     * decoded.
     */
    suspend fun decode(
        file: File,
        audioTrackIndex: Int,
        startSeconds: Double?,
        durationSeconds: Double?,
        maxBytes: Int,
    ): ByteArray?
}

package ai.zallavel.core.rename

import java.io.File

/**
 * Container probe for embedded media: reads a container's duration and its
 * audio and subtitle tracks, and decodes audio tracks to PCM.
 *
 * Works on a file path.
 */
interface MediaAssetProbe {
    /** Container duration in seconds, or null if it cannot be determined. */
    suspend fun durationSeconds(file: File): Double?

    /** Audio tracks in container order with their declared language. */
    suspend fun audioTracks(file: File): List<MediaAssetTrack>?

    /** Subtitle tracks in container order with their declared language. */
    suspend fun subtitleTracks(file: File): List<MediaAssetTrack>?

    /** Whether this probe can decode audio. */
    val decodesAudio: Boolean

    /**
     * Decode one audio track to PCM, or null when nothing usable comes out.
     *
     * `startSeconds`/`durationSeconds` select a window to decode; `maxBytes`
     * caps the output.
     */
    suspend fun decodeAudioToPCM(
        file: File,
        audioTrackIndex: Int = 0,
        startSeconds: Double? = null,
        durationSeconds: Double? = null,
        maxBytes: Int,
    ): ByteArray?

    companion object {
        /** The process-wide probe; replaceable at startup. */
        @Volatile
        var shared: MediaAssetProbe = Mp4AssetProbe()
    }
}

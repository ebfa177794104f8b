package ai.zallavel.core.rename

import java.util.Locale

/**
 * The verdict of an audio health check: whether a file's audio track is
 * present, decodes, and carries signal.
 */
sealed class AudioHealthVerdict {
    /** The track decodes and carries signal; [peak] is full-scale-relative. */
    data class Healthy(val peak: Float) : AudioHealthVerdict()

    /** The container has no audio track at all. */
    data object NoAudioTrack : AudioHealthVerdict()

    /** An audio track is present but nothing decodes from it. */
    data object Undecodable : AudioHealthVerdict()

    /** Decodes fine but the measured signal is effectively silence. */
    data class Silent(val peak: Float) : AudioHealthVerdict()

    /** The probe could not run at all — a tool failure, not a finding about the file. */
    data class Inconclusive(val reason: String) : AudioHealthVerdict()

    /** True for verdicts treated as a bad-release signal worth warning about. */
    val isBadRelease: Boolean
        get() = when (this) {
            // Both a missing track and an undecodable one count as bad releases, the same as
            // decoded silence. An Inconclusive result is a failure of the tool, not of the file,
            // so it never triggers a warning.
            NoAudioTrack, Undecodable -> true
            is Silent -> true
            is Healthy, is Inconclusive -> false
        }

    /**
     * This is one human-readable line per verdict. Healthy and Silent show their peak as dB
     * through dbString, so a peak of 0.5 reads as "-6.0 dB".
     */
    val summary: String
        get() = when (this) {
            is Healthy -> "audio OK (peak ${dbString(peak)})"
            NoAudioTrack -> "no audio track in the container"
            Undecodable -> "audio track present but nothing decodes from it — the stream is corrupt"
            is Silent -> "audio decodes to silence (peak ${dbString(peak)})"
            is Inconclusive -> "could not be checked: $reason"
        }

    /**
     * Locale.ROOT keeps the decimal point a dot whatever the device locale is. This means the
     * summary text never changes from one device to another.
     */
    companion object {
        /** Formats a linear peak (full scale = 1.0) as 20·log10 dB; non-positive peaks give "-inf dB". */
        fun dbString(peak: Float): String =
            if (peak <= 0f) "-inf dB" else "%.1f dB".format(Locale.ROOT, 20f * kotlin.math.log10(peak))
    }
}

package ai.zallavel.core.rename

import ai.zallavel.core.logging.AppLogger
import java.io.File
import java.util.Locale
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlin.time.TimeSource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Does a video's audio stream actually decode?
 *
 * This check decodes a sample of each audio track of a Matroska file and
 * reads the decoded samples to tell healthy audio from silence or a stream
 * that does not decode.
 */
object AudioHealthCheck : AudioHealthCheckSeam {
    /** Below this peak amplitude (≈ −46 dBFS) the sampled chunk is treated as
     *  silence. */
    const val silenceThreshold: Float = 0.005f

    sealed class Verdict {
        /** Audio decodes and carries signal. */
        data class Healthy(val peak: Float) : Verdict()

        /** The container has no audio track at all. A bad release. */
        data object NoAudioTrack : Verdict()

        /** An audio track exists but nothing decodes from it. A bad release. */
        data object Undecodable : Verdict()

        /** The track decodes to digital silence. A bad release. */
        data class Silent(val peak: Float) : Verdict()

        /** The check could not be performed; the reason says why. */
        data class Inconclusive(val reason: String) : Verdict()

        /** True when this verdict marks the release as bad. An inconclusive
         *  check is not a bad release. */
        val isBadRelease: Boolean
            get() = this is NoAudioTrack || this is Undecodable || this is Silent

        /**
         * Locale.ROOT keeps the decimal point stable across system locales.
         */
        val summary: String
            get() = when (this) {
                is Healthy -> "audio OK (peak ${dbString(peak)})"
                is NoAudioTrack -> "no audio track in the container"
                is Undecodable -> "audio track present but nothing decodes from it — the stream is corrupt"
                is Silent -> "audio decodes to silence (peak ${dbString(peak)})"
                is Inconclusive -> "could not be checked: $reason"
            }

        companion object {
            /**
             * dBFS of the sampled peak: 20·log10(peak), −inf for digital zero.
             */
            fun dbString(peak: Float): String = if (peak <= 0f) {
                "-inf dB"
            } else {
                "%.1f dB".format(Locale.ROOT, 20f * kotlin.math.log10(peak.toDouble()).toFloat())
            }
        }
    }

    /** Ceiling on the whole evaluation. */
    val evaluationTimeout: Duration = 90.seconds

    /**
     * Checks every audio track; healthy as soon as any track passes, otherwise
     * the combined diagnosis of the failed tracks. [tracks] may be passed in by
     * a caller that already parsed the container. The whole evaluation shares
     * [evaluationTimeout]: when it runs out with tracks still untested, the
     * answer is inconclusive.
     */
    suspend fun evaluate(fileURL: File, tracks: List<MatroskaTrackParser.TrackInfo>? = null): AudioHealthVerdict =
        evaluate(fileURL, tracks, TimeSource.Monotonic.markNow() + evaluationTimeout)

    /** The renamer's seam: the check of [fileURL] with its tracks parsed here. */
    override suspend fun evaluate(fileURL: File): AudioHealthVerdict = evaluate(fileURL, null)

    suspend fun evaluate(
        fileURL: File,
        tracks: List<MatroskaTrackParser.TrackInfo>?,
        deadline: TimeSource.Monotonic.ValueTimeMark,
    ): AudioHealthVerdict {
        // Only an .mkv extension is accepted, compared case-insensitively. The container itself is
        // not sniffed.
        if (fileURL.swiftPathExtension.lowercase() != "mkv") {
            return AudioHealthVerdict.Inconclusive("not a Matroska file, no reader available on this path")
        }
        // Caller-supplied tracks skip re-parsing. Parsing does blocking file I/O, so it runs on
        // the IO dispatcher.
        val allTracks = tracks
            ?: withContext(Dispatchers.IO) { MatroskaTrackParser.parseTrackLanguages(fileURL) }
            ?: return AudioHealthVerdict.Inconclusive("could not parse the container")

        // Matroska track type 2 denotes audio.
        val audioTracks = allTracks.filter { it.trackType == 2 }
        // This is reached only after the container parsed. A parse failure is inconclusive, never
        // NoAudioTrack.
        if (audioTracks.isEmpty()) return AudioHealthVerdict.NoAudioTrack

        val failures = mutableListOf<AudioHealthVerdict>()
        var outOfTime = false
        for (track in audioTracks) {
            // The deadline is checked only between tracks. A track already running is bounded by
            // the deadline passed to extraction, not by this check.
            if (deadline.hasPassedNow()) {
                outOfTime = true
                break
            }
            val verdict = evaluateTrack(fileURL, track, deadline)
            // The first healthy track ends the loop, so later tracks are never decoded.
            if (verdict is AudioHealthVerdict.Healthy) {
                return verdict
            }
            failures.add(verdict)
        }
        if (outOfTime) {
            AppLogger.warning("Audio check ran out of time on '${fileURL.name}' with tracks still untested — declining to judge it")
        }
        return combinedVerdict(failures, leftUntested = outOfTime)
    }

    /**
     * Folds per-track verdicts into the verdict for the whole file. A single
     * healthy track passes the file. Otherwise a timeout with tracks left
     * untested makes the file inconclusive; failing that, the first
     * inconclusive verdict wins, then the first verdict of any kind.
     */
    fun combinedVerdict(trackVerdicts: List<AudioHealthVerdict>, leftUntested: Boolean): AudioHealthVerdict {
        // Any healthy track passes the file, even when tracks were left untested by a timeout.
        trackVerdicts.firstOrNull { it is AudioHealthVerdict.Healthy }?.let { return it }
        if (leftUntested) {
            return AudioHealthVerdict.Inconclusive("the check exceeded its time limit before every audio track was tested")
        }
        // Inconclusive wins over a bad verdict, so one track that could not be checked keeps the
        // file from being marked a bad release. An empty list with no timeout is inconclusive, not
        // bad.
        return trackVerdicts.firstOrNull { it is AudioHealthVerdict.Inconclusive }
            ?: trackVerdicts.firstOrNull()
            ?: AudioHealthVerdict.Inconclusive("no audio track could be tested")
    }

    /**
     * The ratio of decoded audio time to recoverable audio time below which
     * the stream is judged not decodable.
     */
    const val minimumDecodeYield: Double = 0.25

    /**
     * True when the decoded audio falls below [minimumDecodeYield] of the
     * recoverable audio. Samples with a second or less of recoverable audio
     * are never indicted.
     */
    fun decodeYieldIndictsStream(submittedSeconds: Double, decodedSeconds: Double): Boolean {
        val recoverable = recoverableSeconds(submittedSeconds)
        // Below about a second of recoverable audio, the yield ratio is too noisy to indict a
        // stream. Such samples are never called undecodable.
        if (recoverable <= 1.0) return false
        // Example: 20 s submitted and 4 s decoded gives 4/20 = 0.2, which is below 0.25 and so
        // undecodable. 40 s submitted is capped to 30, so 8 s decoded gives about 0.27 and passes.
        return decodedSeconds / recoverable < minimumDecodeYield
    }

    /** Audio recoverable from [submittedSeconds] of submitted audio, capped at
     *  30 seconds. */
    fun recoverableSeconds(submittedSeconds: Double): Double = minOf(submittedSeconds, 30.0)

    /** Codecs the in-process decode path handles. */
    fun isDecodableCodec(codecID: String?): Boolean {
        // Matching is case-insensitive. A null codec ID is never decodable.
        val id = codecID?.uppercase() ?: return false
        return id.startsWith("A_AAC") || id.startsWith("A_PCM") ||
            id == "A_FLAC" || id == "A_AC3" || id == "A_EAC3" ||
            id == "A_OPUS" || id.startsWith("A_VORBIS")
    }

    /** Peak absolute sample of a signed 16-bit little-endian buffer, scaled
     *  to 0..1. */
    fun peakAmplitude(pcm: ByteArray): Float {
        if (pcm.size < 2) return 0f
        var peak = 0
        var i = 0
        // The loop reads whole sample pairs only. A trailing odd byte is ignored, so a 5-byte
        // buffer yields two samples.
        while (i + 1 < pcm.size) {
            // Reassemble the little-endian int16 sample.
            val sample = ((pcm[i].toInt() and 0xFF) or (pcm[i + 1].toInt() shl 8)).toShort().toInt()
            // -32768 has no positive int16 counterpart, so it is clamped to 32767. This keeps the
            // peak at or below 1.0.
            val magnitude = if (sample == Short.MIN_VALUE.toInt()) Short.MAX_VALUE.toInt() else kotlin.math.abs(sample)
            if (magnitude > peak) peak = magnitude
            i += 2
        }
        return peak / Short.MAX_VALUE.toFloat()
    }

    private suspend fun evaluateTrack(
        fileURL: File,
        track: MatroskaTrackParser.TrackInfo,
        deadline: TimeSource.Monotonic.ValueTimeMark,
    ): AudioHealthVerdict {
        val codec = track.codecID
        if (!isDecodableCodec(codec)) {
            return AudioHealthVerdict.Inconclusive("audio codec '${codec ?: "unknown"}' is not decodable by this app")
        }
        // PCM needs no decoder; every other codec needs one on this machine.
        val isPcm = codec.orEmpty().uppercase().startsWith("A_PCM")
        // A missing decoder is a property of this machine, not of the file, so it is inconclusive
        // rather than bad.
        if (!isPcm && !MediaAssetProbe.shared.decodesAudio) {
            return AudioHealthVerdict.Inconclusive("no audio decoder is available on this computer")
        }
        // Failing to extract frames is not treated as corruption, so it cannot mark the release
        // bad.
        val sample = extractedSample(fileURL, track, deadline)
            ?: return AudioHealthVerdict.Inconclusive("no audio frames could be extracted — unreadable here, not necessarily corrupt")

        return when (val decoded = AudioLanguageDetector.decodeForHealthCheck(sample)) {
            is AudioLanguageDetector.HealthDecode.Decoded -> {
                val submittedSeconds = AudioLanguageDetector.estimateAudioDuration(
                    sample.data.size, sample.codecID, sample.sampleRate, sample.channels,
                )
                // 32000 bytes per second is 16 kHz mono 16-bit PCM, so 64000 bytes count as 2.0 s.
                // This holds only if the decoder emits that format.
                val decodedSeconds = decoded.pcm.size / 32000.0
                if (decodeYieldIndictsStream(submittedSeconds, decodedSeconds)) {
                    AppLogger.info(
                        "Audio check: '${fileURL.name}' track ${track.trackNumber} yielded only " +
                            "${"%.1f".format(Locale.ROOT, decodedSeconds)}s of audio where " +
                            "${"%.0f".format(Locale.ROOT, recoverableSeconds(submittedSeconds))}s was recoverable — the stream is not decodable",
                    )
                    return AudioHealthVerdict.Undecodable
                }
                val peak = peakAmplitude(decoded.pcm)
                // The threshold is strict, so a peak exactly at 0.005 counts as silent.
                if (peak > silenceThreshold) AudioHealthVerdict.Healthy(peak) else AudioHealthVerdict.Silent(peak)
            }
            is AudioLanguageDetector.HealthDecode.NothingDecoded -> AudioHealthVerdict.Undecodable
            is AudioLanguageDetector.HealthDecode.DecoderUnavailable ->
                AudioHealthVerdict.Inconclusive("the audio decoder could not run: ${decoded.reason}")
        }
    }

    /**
     * Raw audio frames of [track], extracted within [deadline]; null when
     * nothing could be extracted.
     */
    private suspend fun extractedSample(
        fileURL: File,
        track: MatroskaTrackParser.TrackInfo,
        deadline: TimeSource.Monotonic.ValueTimeMark,
    ): MatroskaTrackParser.AudioSample? {
        val sample = withContext(Dispatchers.IO) {
            // Missing track fields fall back to AAC, 48 kHz and stereo for extraction.
            MatroskaTrackParser.extractAudioSample(
                fileURL,
                track.trackNumber,
                track.codecID ?: "A_AAC",
                track.sampleRate ?: 48000.0,
                track.channels ?: 2,
                track.codecPrivate,
                deadline = deadline,
            )
        }
        // An empty frame buffer is treated the same as no sample.
        return if (sample != null && sample.data.isNotEmpty()) sample else null
    }
}

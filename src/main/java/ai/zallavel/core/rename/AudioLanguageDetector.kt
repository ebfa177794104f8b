/*
 * Detects the spoken language of an audio track in a Matroska file. It cuts a short sample, turns
 * it into 16 kHz mono 16-bit WAV and uploads it to a cloud endpoint that returns a language code.
 * extractWAVSample runs a chain of conversions: AAC frames are wrapped as ADTS and decoded, other
 * codecs go through the platform decoder via a temporary file, raw PCM is wrapped directly, and as
 * a last step the container track itself is decoded. detectLanguageViaAPI posts the WAV with
 * optional bearer authorization and rejects answers whose preview text contradicts the claimed
 * script, and vote merges several per-timestamp detections into one result. A bounded cache keyed
 * by file identity lets callers store and look up finished results.
 */
package ai.zallavel.core.rename

import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.net.ServerTokenSource
import ai.zallavel.core.net.ServerTransport
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.math.abs

/**
 * Everything here is process-wide, so the result cache, token source and HTTP client are shared by
 * every caller and thread.
 */
object AudioLanguageDetector {

    /**
     * Confidence is a 0 to 1 fraction; detectLanguageViaAPI always sets it to a fixed 0.8 instead
     * of a server score.
     */
    data class DetectionResult(val language: String, val confidence: Float, val source: DetectionSource)
    enum class DetectionSource(val rawValue: String) { transcribeAPI("GPT-Transcribe API (cloud)") }

    /**
     * ConcurrentHashMap allows lookups and inserts from several coroutines at once; remember
     * enforces the size bound.
     */
    private val resultCache = ConcurrentHashMap<String, DetectionResult>()
    private const val RESULT_CACHE_LIMIT = 500

    /**
     * The key identifies one version of one track: path, byte length, modification time and track
     * number, so a rewritten file gets a new key and old entries simply miss. A length or
     * lastModified of 0, which File reports for a missing file, yields null, so such files are
     * never cached.
     */
    private fun cacheKey(file: File, trackNumber: Int): String? {
        val size = file.length()
        val modified = file.lastModified()
        if (size == 0L || modified == 0L) return null
        return "${file.path}|$size|$modified|$trackNumber"
    }

    /**
     * Returns null both for files that cannot be keyed and for plain cache misses.
     */
    fun cachedResult(file: File, trackNumber: Int): DetectionResult? = cacheKey(file, trackNumber)?.let { resultCache[it] }

    fun remember(result: DetectionResult, file: File, trackNumber: Int) {
        val key = cacheKey(file, trackNumber) ?: return
        // There is no per-entry eviction: once 500 entries exist the whole map is emptied, even
        // when the key being stored is already present. The 501st distinct key therefore lands in
        // an empty map.
        if (resultCache.size >= RESULT_CACHE_LIMIT) resultCache.clear()
        resultCache[key] = result
    }

    // Supplies the Authorization header for the cloud edge; a refused request is retried once
    // with a renewed token.
    @Volatile var tokenSource: ServerTokenSource? = null

    /**
     * Codes whose usual script is not Latin; an answer with one of these is dropped when its text
     * preview is mostly Latin letters.
     */
    private val nonLatinLanguages = setOf(
        "ja", "zh", "ko", "ar", "hi", "th", "he", "ka", "am", "my", "km", "lo", "si", "ta", "te", "kn", "ml", "gu", "pa", "bn", "ru", "uk", "bg", "sr", "mk",
    )

    /**
     * Three outcomes let a health check tell silent or empty audio apart from a missing decoder.
     */
    sealed class HealthDecode {
        class Decoded(val pcm: ByteArray) : HealthDecode()
        data object NothingDecoded : HealthDecode()
        data class DecoderUnavailable(val reason: String) : HealthDecode()
    }

    /**
     * errorCode is passed to ServerTransport.isRefusal together with status; send fills only
     * status and body text.
     */
    private class UploadResponse(val status: Int, val text: String, val errorCode: String? = null)

    /**
     * Built on first use and reused for every upload; connect, read and write each time out after
     * 60 seconds.
     */
    private val httpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(REQUEST_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .readTimeout(REQUEST_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .writeTimeout(REQUEST_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .build()
    }

    /**
     * Single-sample detection: extracts a WAV at dialogueTimestamp, or at the parser's default
     * position when it is null, and uploads it. Returns null when extraction, the request or the
     * response check fails.
     */
    suspend fun detectLanguage(
        from: File, trackInfo: MatroskaTrackParser.TrackInfo,
        proxyBaseURL: String, clientID: String,
        dialogueTimestamp: Double? = null,
    ): DetectionResult? {
        val wavURL = extractWAVSample(from, trackInfo, dialogueTimestamp) ?: return null
        // The WAV is deleted in finally, so it is removed whether the upload succeeds, returns
        // null, throws or is cancelled.
        return try {
            detectLanguageViaAPI(wavURL, proxyBaseURL, clientID)
                ?.also { AppLogger.debug("Language detection (cloud): '${it.language}' ${(it.confidence * 100.0).format0()}%") }
        } finally { wavURL.delete() }
    }

    /**
     * Returns a temporary WAV that the caller owns and must delete, or null when neither
     * conversion path produced audio.
     */
    suspend fun extractWAVSample(
        from: File, trackInfo: MatroskaTrackParser.TrackInfo,
        dialogueTimestamp: Double? = null,
    ): File? {
        // Missing track metadata falls back to AAC, 48000 Hz and two channels, and these guesses
        // are passed to the parser as if read from the file.
        val codecID = trackInfo.codecID ?: "A_AAC"
        val sampleRate = trackInfo.sampleRate ?: 48000.0
        val channels = trackInfo.channels ?: 2
        if (dialogueTimestamp != null) AppLogger.debug("Language detection: seeking to ${dialogueTimestamp.format0()}s")
        // Sample extraction reads the file, so it runs on the IO dispatcher.
        val audioSample = withContext(Dispatchers.IO) {
            MatroskaTrackParser.extractAudioSample(
                from, trackInfo.trackNumber, codecID, sampleRate, channels,
                codecPrivate = trackInfo.codecPrivate, seekTimestamp = dialogueTimestamp,
            )
        }
        if (audioSample == null) { AppLogger.warning("Language detection: audio extraction failed for '${from.name}'"); return null }
        // The duration estimate only feeds the log line below.
        val estimatedSeconds = estimateAudioDuration(audioSample.data.size, audioSample.codecID, audioSample.sampleRate, audioSample.channels)
        AppLogger.debug("Language detection: extracted ${audioSample.data.size / 1024}KB ~${estimatedSeconds.format0()}s")
        // The extracted bytes are tried first; only when they give no WAV is the whole container
        // track decoded again from the seek timestamp.
        var wavURL = convertToWAV(audioSample)
        if (wavURL == null) {
            AppLogger.debug("Language detection: raw WAV conversion failed, trying direct container read for '${from.name}'")
            wavURL = convertToWAVFromContainer(from, trackInfo.trackNumber, dialogueTimestamp)
        }
        if (wavURL == null) {
            AppLogger.warning(
                "Language detection: WAV conversion failed (both raw and container paths) for '${from.name}'" +
                    " [codec=${trackInfo.codecID ?: "unknown"}, sampleRate=${trackInfo.sampleRate ?: 0.0}, channels=${trackInfo.channels ?: 0}]",
            )
            return null
        }
        return wavURL
    }

    /**
     * No timestamps returns null without reading the file; a single timestamp skips voting and its
     * logging.
     */
    suspend fun detectLanguageMultiSample(
        from: File, trackInfo: MatroskaTrackParser.TrackInfo,
        dialogueTimestamps: List<Double>,
        proxyBaseURL: String, clientID: String,
    ): DetectionResult? {
        if (dialogueTimestamps.isEmpty()) return null
        if (dialogueTimestamps.size == 1) return detectLanguage(from, trackInfo, proxyBaseURL, clientID, dialogueTimestamps[0])
        AppLogger.info("Language detection: ${dialogueTimestamps.size}-sample vote via cloud API")
        return vote(dialogueTimestamps) { detectLanguage(from, trackInfo, proxyBaseURL, clientID, it) }
    }

    /**
     * The majority is counted against the requested sample count, so failed samples still count.
     * With 3 samples, 2 votes decide (4 > 3); with 4 samples, 2 votes do not (4 > 4 is false).
     */
    fun isDecided(votes: Int, sampleCount: Int): Boolean = votes * 2 > sampleCount

    // Samples are detected one after another with early exit: stops once one language holds a
    // strict majority of the requested sample count. Ties go to the language seen latest.
    suspend fun vote(
        dialogueTimestamps: List<Double>,
        detect: suspend (Double) -> DetectionResult?,
    ): DetectionResult? {
        // Keeps each result's sample position so the tally can prefer later samples.
        data class IndexedResult(val result: DetectionResult, val sampleIndex: Int)
        val indexedResults = mutableListOf<IndexedResult>()
        for ((index, timestamp) in dialogueTimestamps.withIndex()) {
            val result = detect(timestamp)
            if (result == null) {
                AppLogger.warning("Language detection: sample ${index + 1}/${dialogueTimestamps.size} at ${timestamp.format0()}s → failed")
                continue
            }
            indexedResults.add(IndexedResult(result, index))
            AppLogger.info("Language detection: sample ${index + 1}/${dialogueTimestamps.size} at ${timestamp.format0()}s → '${result.language}' (${(result.confidence * 100.0).format0()}%)")
            val agreeing = indexedResults.count { it.result.language == result.language }
            /**
             * The loop continues while no majority exists. On the last sample it also continues,
             * which just ends the loop, so the skip message appears only when samples actually
             * remain.
             */
            if (!isDecided(agreeing, dialogueTimestamps.size) || index + 1 >= dialogueTimestamps.size) continue
            AppLogger.info("Language detection: '${result.language}' has $agreeing of ${dialogueTimestamps.size}, remaining samples skipped")
            break
        }
        if (indexedResults.isEmpty()) { AppLogger.warning("Language detection: all ${dialogueTimestamps.size} samples failed"); return null }

        // Per-language tally; bestResult is always the result from that language's latest sample.
        data class Vote(var count: Int, var totalConfidence: Float, var bestResult: DetectionResult, var latestSampleIndex: Int)
        val languageVotes = mutableMapOf<String, Vote>()
        indexedResults.forEach { (result, sampleIndex) ->
            val existing = languageVotes[result.language]
            if (existing != null) {
                existing.count += 1
                existing.totalConfidence += result.confidence
                if (sampleIndex > existing.latestSampleIndex) { existing.latestSampleIndex = sampleIndex; existing.bestResult = result }
            } else {
                languageVotes[result.language] = Vote(1, result.confidence, result, sampleIndex)
            }
        }
        // Sort order is more votes first, then the later latest sample, then the higher summed
        // confidence. Example: four samples en, fr, en, fr never reach a majority (2 * 2 > 4 is
        // false), the tally is 2:2, and fr wins with latest index 3 over en's 2.
        val sorted = languageVotes.entries.sortedWith { a, b ->
            when {
                a.value.count != b.value.count -> b.value.count.compareTo(a.value.count)
                a.value.latestSampleIndex != b.value.latestSampleIndex -> b.value.latestSampleIndex.compareTo(a.value.latestSampleIndex)
                else -> b.value.totalConfidence.compareTo(a.value.totalConfidence)
            }
        }
        // indexedResults is non-empty here, so at least one entry exists and the null branch is
        // not reached.
        val winner = sorted.firstOrNull() ?: return null
        val voteSummary = sorted.joinToString(" ") { "${it.key}:${it.value.count}" }
        AppLogger.info("Language detection: vote $voteSummary → '${winner.key}' (${winner.value.count}/${indexedResults.size})")
        if (sorted.size > 1 && winner.value.count == sorted[1].value.count) AppLogger.info("Language detection: tie broken by later sample — '${winner.key}' preferred")
        // Returns that single sample's result unchanged, so its confidence is not averaged across
        // votes.
        return winner.value.bestResult
    }

    /**
     * Share of letters, combining marks included, that fall in the ASCII letter ranges or
     * 0xC0..0x24F. "Hello" gives 5 of 5 = 1.0. Text without letters returns 0.0, which can never
     * exceed the rejection ratio.
     */
    private fun latinCharacterRatio(text: String): Double {
        // Foundation's isLetter covers these marks (IsMn/IsMc/IsMe); Character.isLetter doesn't,
        // so an accented Latin title or a Cyrillic script mark must still reach the Latin ratio.
        val letters = text.codePoints().toArray().filter(::isFoundationLetter)
        if (letters.isEmpty()) return 0.0
        val latinCount = letters.count { it in 0x61..0x7A || it in 0x41..0x5A || it in 0xC0..0x24F }
        return latinCount.toDouble() / letters.size
    }

    /**
     * A code point counts if Java classifies it as a letter or as a non-spacing, spacing combining
     * or enclosing mark.
     */
    private fun isFoundationLetter(codePoint: Int): Boolean =
        Character.isLetter(codePoint) || when (Character.getType(codePoint)) {
            Character.NON_SPACING_MARK.toInt(),
            Character.COMBINING_SPACING_MARK.toInt(),
            Character.ENCLOSING_MARK.toInt() -> true
            else -> false
        }

    private const val REQUEST_TIMEOUT_SECONDS = 60L
    /**
     * Rejection needs strictly more than 60% Latin letters; exactly 0.6 passes.
     */
    private const val LATIN_REJECTION_RATIO = 0.6

    /**
     * Reads the whole WAV into memory and posts it as multipart field "file". Read failures,
     * oversize input, non-2xx status, bad JSON, an empty language and script mismatches all become
     * null, as does any IOException from sending.
     */
    suspend fun detectLanguageViaAPI(audioFileURL: File, proxyBaseURL: String, clientID: String): DetectionResult? {
        val audioData = withContext(Dispatchers.IO) { runCatching { audioFileURL.readBytes() }.getOrNull() } ?: return null
        // The 10 MiB limit is checked on bytes already read; larger samples are never sent.
        if (audioData.size > 10 * 1024 * 1024) { AppLogger.warning("Language detection API: audio file too large (${audioData.size / 1024 / 1024} MB) — skipping upload to avoid 413"); return null }
        val url = "${proxyBaseURL.trimEnd('/')}/v1/renamer/audio/detect-language"
        // A random uppercase UUID makes the multipart boundary unique for each request.
        val boundary = "Boundary-${UUID.randomUUID().toString().uppercase()}"
        val body = MultipartBody.Builder(boundary).setType(MultipartBody.FORM)
            .addFormDataPart("file", "audio_sample.wav", audioData.toRequestBody("audio/wav".toMediaType())).build()
        try {
            // tokenSource is read once into a local so a concurrent reassignment cannot mix two
            // sources within one request.
            val tokens = tokenSource
            val authorization = tokens?.authorizationHeader()
            var response = send(url, body, authorization, clientID)
            // A single retry happens only when an Authorization header was sent and isRefusal
            // classifies the reply as a refusal. renewAfterRejection receives the rejected header,
            // and a null from it keeps the first response. The body is in memory, so it can be
            // posted again.
            if (authorization != null && tokens != null &&
                ServerTransport.isRefusal(response.status, response.errorCode)
            ) tokens.renewAfterRejection(authorization)?.let {
                response = send(url, body, "Bearer $it", clientID)
            }
            // A refused retry ends here too, because only 2xx statuses go on to JSON parsing.
            if (response.status !in 200..299) { AppLogger.warning("Language detection API: HTTP ${response.status}"); return null }
            // Only a string "language" field counts; a missing key or any other JSON type leaves
            // language null.
            val json = try { JSONObject(response.text) } catch (e: JSONException) { return null }
            val language = json.opt("language") as? String
            if (language.isNullOrEmpty()) return null
            val textPreview = json.opt("text_preview") as? String
            // The script check runs only with a non-empty preview. For example, "ja" with a
            // preview that is 80% Latin gives 0.8 > 0.6 and is rejected.
            if (language in nonLatinLanguages && !textPreview.isNullOrEmpty()) {
                val latinRatio = latinCharacterRatio(textPreview)
                if (latinRatio > LATIN_REJECTION_RATIO) {
                    AppLogger.debug("Language detection (cloud): script mismatch '$language' but ${(latinRatio * 100).toInt()}% Latin — rejecting")
                    return null
                }
            }
            return DetectionResult(language, 0.8f, DetectionSource.transcribeAPI)
        } catch (e: IOException) { AppLogger.warning("Language detection API error: ${e.message ?: e}"); return null }
    }

    /**
     * Bridges OkHttp's enqueue callback into a suspending call. An IllegalArgumentException from
     * the builder, such as a malformed URL, is rethrown as IOException so detectLanguageViaAPI's
     * catch handles it.
     */
    private suspend fun send(url: String, body: MultipartBody, authorization: String?, clientID: String): UploadResponse {
        val request = try { Request.Builder().url(url).post(body)
            .header("X-Orgo-Client-Id", clientID).header("X-Orgo-Use-Case", "audio-language-detection")
            .header("Accept", "application/json")
            .apply { if (authorization != null) header("Authorization", authorization) }
            .build() } catch (e: IllegalArgumentException) { throw IOException(e.message ?: "invalid request", e) }
        return suspendCancellableCoroutine { continuation ->
            val call = httpClient.newCall(request)
            // Cancelling the coroutine cancels the in-flight HTTP call.
            continuation.invokeOnCancellation { call.cancel() }
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    continuation.resumeWithException(e)
                }

                override fun onResponse(call: Call, response: Response) {
                    try {
                        // use closes the response even if reading the body fails, and such an
                        // IOException resumes the caller with that error. A null body becomes
                        // empty text.
                        val upload = response.use { UploadResponse(it.code, it.body?.string().orEmpty()) }
                        continuation.resume(upload)
                    } catch (e: IOException) {
                        continuation.resumeWithException(e)
                    }
                }
            })
        }
    }

    // Decodes an audio sample to raw PCM for the health check. `NothingDecoded` means no PCM came
    // out of the sample; `DecoderUnavailable` means no decoder for the sample could run.
    suspend fun decodeForHealthCheck(sample: MatroskaTrackParser.AudioSample): HealthDecode = try {
        // propagateUnavailable makes convertToWAV throw DecoderUnavailableException instead of
        // returning null; the outer catch maps it to DecoderUnavailable.
        val wavURL = convertToWAV(sample, propagateUnavailable = true)
        if (wavURL == null) {
            HealthDecode.NothingDecoded
        } else try {
            // Strip the 44-byte WAV header written by buildWAVFile().
            val wav = withContext(Dispatchers.IO) { runCatching { wavURL.readBytes() }.getOrNull() }
                ?: return HealthDecode.DecoderUnavailable("the decoded sample could not be read back")
            // A file no longer than the 44-byte header holds no samples; otherwise the PCM is
            // copied from byte 44 onward.
            if (wav.size <= AudioLanguageDetector.wavHeaderByteCount) {
                HealthDecode.NothingDecoded
            } else {
                HealthDecode.Decoded(wav.copyOfRange(AudioLanguageDetector.wavHeaderByteCount, wav.size))
            }
        } finally {
            // The temporary WAV is removed on every path, including the early return and thrown
            // exceptions.
            wavURL.delete()
        }
    } catch (e: DecoderUnavailableException) {
        HealthDecode.DecoderUnavailable(e.message ?: "no audio decoder could run")
    }

    // MARK: - AAC Extraction

    // Wraps raw AAC frames (from MKV block data) into an ADTS stream so the platform decoder can read them
    private suspend fun decodeAACToPCM(sample: MatroskaTrackParser.AudioSample): ByteArray? {
        // Frames can only be wrapped when the codec is AAC and per-frame sizes are known;
        // otherwise the generic path is used.
        if (!sample.codecID.uppercase().startsWith("A_AAC")) return null
        if (sample.frameSizes.isEmpty()) return null

        // MKV A_AAC codecPrivate = AudioSpecificConfig (ISO 14496-3).
        val ascProfile: Int     // AOT - 1
        val ascSampleRateIndex: Int
        val ascChannelConfig: Int

        val cp = sample.codecPrivate
        // Without at least 2 bytes of AudioSpecificConfig the header fields are synthesized:
        // profile 1, channels capped at 7, and the sampleRateTable index within 1 Hz of the track
        // rate, or index 3 when none matches.
        if (cp == null || cp.size < 2) {
            ascProfile = 1
            ascChannelConfig = minOf(sample.channels, 7)
            ascSampleRateIndex = sampleRateTable.indexOfFirst { abs(it - sample.sampleRate) < 1.0 }.let { if (it < 0) 3 else it }
            AppLogger.debug("Language detection: no AAC codecPrivate, synthesized — profile=$ascProfile, sampleRateIdx=$ascSampleRateIndex, channels=$ascChannelConfig")
        } else {
            // Example: codecPrivate 0x12 0x10 gives objectType 2, profile 1, sample rate index 4
            // (44100.0 in sampleRateTable) and channel config 2.
            val byte0 = cp[0].toInt() and 0xFF
            val byte1 = cp[1].toInt() and 0xFF
            val objectType = (byte0 shr 3) and 0x1F
            // An object type of 0 would give profile -1, so it falls back to profile 1.
            ascProfile = if (objectType > 0) objectType - 1 else 1
            ascSampleRateIndex = ((byte0 and 0x07) shl 1) or ((byte1 shr 7) and 0x01)
            ascChannelConfig = (byte1 shr 3) and 0x0F
            AppLogger.debug("Language detection: AAC codecPrivate parsed — objectType=$objectType, profile=$ascProfile, sampleRateIdx=$ascSampleRateIndex, channels=$ascChannelConfig")
        }

        val adtsData = java.io.ByteArrayOutputStream()
        var offset = 0
        var frameCount = 0

        // Frame sizes are consumed in order against one running offset into sample.data.
        for (frameSize in sample.frameSizes) {
            val size = frameSize.toInt()
            // The first frame that would run past the data ends wrapping, so it and every later
            // frame are dropped.
            if (offset + size > sample.data.size) break
            // Empty or oversized frames are not wrapped, but the offset still moves by their size
            // so later frames start at their own bytes.
            if (size <= 0 || size > ADTS_MAX_PAYLOAD) { offset += size; continue }

            // The ADTS length field holds header plus payload in 13 bits, and 8184 + 7 = 8191 is
            // the largest 13-bit value. Example: a 100-byte frame has totalLength 107, giving
            // frame-length bits 0 in hdr[3], 13 in hdr[4] and 0x7F in hdr[5].
            val totalLength = size + ADTS_HEADER_BYTES
            val hdr = ByteArray(ADTS_HEADER_BYTES)

            // 12-bit syncword 0xFFF; protection_absent=1 (no CRC)
            hdr[0] = 0xFF.toByte()
            hdr[1] = 0xF1.toByte()

            // hdr[2]: bits 7-6 = profile, bits 5-2 = freq index, bit 0 = chan hi
            hdr[2] = ((ascProfile and 0x03) shl 6 or
                    ((ascSampleRateIndex and 0x0F) shl 2) or
                    ((ascChannelConfig shr 2) and 0x01)).toByte()

            // hdr[3]: bits 7-6 = chan lo, bits 1-0 = frame length hi
            hdr[3] = (((ascChannelConfig and 0x03) shl 6) or ((totalLength shr 11) and 0x03)).toByte()

            // hdr[4], hdr[5]: frame length mid/lo
            hdr[4] = ((totalLength shr 3) and 0xFF).toByte()
            hdr[5] = (((totalLength and 0x07) shl 5) or 0x1F).toByte()

            // hdr[6]: buffer fullness low bits, single raw_data_block
            hdr[6] = 0xFC.toByte()

            adtsData.write(hdr)
            adtsData.write(sample.data, offset, size)
            frameCount++
            offset += size
        }

        // Empty when every frame was skipped or the first frame already overran the data.
        if (adtsData.size() == 0) {
            AppLogger.debug("Language detection: ADTS wrapping produced no data")
            return null
        }

        AppLogger.debug("Language detection: built ADTS stream with $frameCount frames (${adtsData.size() / 1024}KB)")

        // A random name keeps concurrent calls from sharing one ADTS file; it is deleted in the
        // finally below.
        val adtsURL = temporaryFile("orgo_aac_${java.util.UUID.randomUUID().toString().uppercase()}.aac")
        try {
            try {
                withContext(Dispatchers.IO) { adtsURL.writeBytes(adtsData.toByteArray()) }
            } catch (e: IOException) {
                AppLogger.debug("Language detection: failed to write ADTS file — ${e.message ?: e}")
                return null
            }

            // Decoder output is capped at maximumDecodedPCMBytes, which is 960000 bytes.
            val pcmData = MediaAssetProbe.shared.decodeAudioToPCM(adtsURL, maxBytes = maximumDecodedPCMBytes) // 30s @ 16-bit mono 16kHz
            if (pcmData == null) {
                AppLogger.debug("Language detection: decoder failed for ADTS file")
                return null
            }
            // Dividing by 32000 assumes 16 kHz mono 16-bit output, the same format the WAV header
            // below declares.
            AppLogger.debug("Language detection: ADTS→PCM decoded ${pcmData.size / 1024}KB (${(pcmData.size / 32000.0).format1()}s)")
            return if (pcmData.isEmpty()) null else pcmData
        } finally {
            adtsURL.delete()
        }
    }

    /**
     * Returns a temporary WAV owned by the caller, or null. With propagateUnavailable, a missing
     * decoder for any non-PCM codec is thrown instead of returning null.
     */
    private suspend fun convertToWAV(
        sample: MatroskaTrackParser.AudioSample,
        propagateUnavailable: Boolean = false,
    ): File? {
        // The raw file exists only for the platform decoder and is removed in the inner finally.
        // The WAV is deleted here only on failure, since on success it is handed back.
        val rawURL = temporaryFile("orgo_audio_sample_${java.util.UUID.randomUUID().toString().uppercase()}.mka")
        val wavURL = temporaryFile("orgo_audio_sample_${java.util.UUID.randomUUID().toString().uppercase()}.wav")

        return try {
            AppLogger.debug("Language detection: AAC check — codecID='${sample.codecID}', frameSizes.count=${sample.frameSizes.size}, codecPrivate=${sample.codecPrivate?.size ?: 0} bytes")

            // AAC needs ADTS framing before platform decoding.
            if (sample.codecID.uppercase().startsWith("A_AAC") && sample.frameSizes.isNotEmpty()) {
                // A null from the AAC path falls through to the generic decoder with the same
                // sample.
                val aacPcm = decodeAACToPCM(sample)
                if (aacPcm != null) {
                    AppLogger.debug("Language detection: decoded AAC → PCM via ADTS (${aacPcm.size / 1024}KB, ${(aacPcm.size / 32000.0).format0()}s)")
                    val wavData = buildWAVFile(aacPcm, 16000, 1, 16)
                    withContext(Dispatchers.IO) { wavURL.writeBytes(wavData) }
                    return wavURL
                }
            }

            // The raw sample bytes are written as-is for the platform decoder to open.
            withContext(Dispatchers.IO) { rawURL.writeBytes(sample.data) }

            try {
                // Try platform decoding for a universal path.
                val pcmData = try {
                    MediaAssetProbe.shared.decodeAudioToPCM(rawURL, maxBytes = maximumDecodedPCMBytes) // 30s @ 16-bit mono 16kHz
                } catch (e: DecoderUnavailableException) {
                    // Raw PCM still has the fallback below; any other codec reports the missing decoder.
                    if (propagateUnavailable && !sample.codecID.uppercase().startsWith("A_PCM")) throw e
                    AppLogger.debug("Language detection: no decoder for '${sample.codecID}': ${e.message}")
                    null
                }
                // Empty PCM is treated as a failed decode and falls back to the raw PCM wrapper.
                if (pcmData != null && pcmData.isNotEmpty()) {
                    val wavData = buildWAVFile(pcmData, 16000, 1, 16)
                    withContext(Dispatchers.IO) { wavURL.writeBytes(wavData) }
                    AppLogger.debug("Language detection: WAV ${wavData.size / 1024}KB (${(pcmData.size / 32000.0).format0()}s)")
                    return wavURL
                }

                // Fallback: raw PCM only.
                writeRawPCMAsWAV(sample, wavURL)
            } finally {
                // The raw file is deleted before any exception reaches the outer catches.
                rawURL.delete()
            }
        } catch (e: DecoderUnavailableException) {
            // clean up the WAV temp file before propagating
            wavURL.delete()
            // The partial WAV is already deleted, so the rethrown exception leaves no temporary
            // file behind.
            if (propagateUnavailable) throw e
            null
        } catch (e: IOException) {
            wavURL.delete()
            null
        }
    }

    /**
     * Decodes straight from the original file, so it also covers codecs whose extracted block data
     * the decoder cannot read on its own.
     */
    private suspend fun convertToWAVFromContainer(fileURL: File, trackIndex: Int, seekTimestamp: Double? = null): File? {
        val wavURL = temporaryFile("orgo_container_wav_${java.util.UUID.randomUUID().toString().uppercase()}.wav")
        return try {
            // Map MKV track number (1-based) to decoder index.
            val probe = MediaAssetProbe.shared
            val audioTracks = probe.audioTracks(fileURL) ?: return null
            // Example: track number 2 maps to index 1; when only one audio track exists, index 1
            // is out of range and index 0 is used.
            val avIndex = trackIndex - 1
            val selectedIndex = if (avIndex in audioTracks.indices) avIndex else if (audioTracks.isNotEmpty()) 0 else return null

            // With a seek timestamp, decoding is limited to 30 seconds from that point; without
            // one, only maxBytes bounds the output.
            val pcmData = probe.decodeAudioToPCM(
                fileURL, selectedIndex,
                startSeconds = seekTimestamp,
                durationSeconds = if (seekTimestamp != null) CONTAINER_SAMPLE_SECONDS else null,
                maxBytes = maximumDecodedPCMBytes,
            )
            if (pcmData == null || pcmData.isEmpty()) return null

            val wavData = buildWAVFile(pcmData, 16000, 1, 16)
            withContext(Dispatchers.IO) { wavURL.writeBytes(wavData) }
            AppLogger.debug("Language detection: container WAV ${wavData.size / 1024}KB (${(pcmData.size / 32000.0).format0()}s)")
            wavURL
        } catch (e: CancellationException) {
            wavURL.delete()
            throw e
        } catch (e: Exception) { wavURL.delete(); null }
    }

    /**
     * Applies only to A_PCM samples: the bytes are wrapped unchanged at the track's own rate and
     * channel count and are always declared as 16-bit.
     */
    private suspend fun writeRawPCMAsWAV(sample: MatroskaTrackParser.AudioSample, wavURL: File): File? {
        if (!sample.codecID.uppercase().startsWith("A_PCM")) return null
        val wavData = buildWAVFile(sample.data, sample.sampleRate.toLong(), sample.channels, 16)
        return try {
            withContext(Dispatchers.IO) { wavURL.writeBytes(wavData) }
            wavURL
        } catch (e: IOException) { null }
    }

    private const val CONTAINER_SAMPLE_SECONDS = 30.0
    /**
     * 16000 samples per second at 2 bytes gives 32000 bytes per second, so a 30-second cap is
     * 960000 PCM bytes.
     */
    const val decodedSampleRate = 16_000
    private const val ADTS_HEADER_BYTES = 7
    private const val ADTS_MAX_PAYLOAD = 8184
    /**
     * Matches the header length written by buildWAVFile, which decodeForHealthCheck strips.
     */
    const val wavHeaderByteCount = 44
    const val decodedBytesPerSecond = decodedSampleRate * 2
    const val maximumDecodedSeconds = 30
    const val maximumDecodedPCMBytes = maximumDecodedSeconds * decodedBytesPerSecond
    /**
     * The list position is the ADTS sample-rate index that decodeAACToPCM looks up and writes into
     * hdr[2].
     */
    private val sampleRateTable = listOf(96000.0, 88200.0, 64000.0, 48000.0, 44100.0, 32000.0, 24000.0, 22050.0, 16000.0, 12000.0, 11025.0, 8000.0, 7350.0)

    // MARK: - WAV Builder

    private fun buildWAVFile(pcmData: ByteArray, sampleRate: Long, channels: Int, bitsPerSample: Int): ByteArray {
        // Builds a 44-byte little-endian PCM header (RIFF, a 16-byte fmt chunk, and data) followed
        // by the samples. Example: 32000 bytes at 16000 Hz mono 16-bit gives byteRate 32000,
        // blockAlign 2, a RIFF size of 32036 and 32044 bytes in total.
        val out = java.io.ByteArrayOutputStream(wavHeaderByteCount + pcmData.size)
        val byteRate = (sampleRate * channels * (bitsPerSample / 8)) and 0xFFFFFFFFL
        val blockAlign = (channels * (bitsPerSample / 8)) and 0xFFFF
        val dataSize = pcmData.size.toLong()
        val fileSize = (36 + dataSize) and 0xFFFFFFFFL

        // Writes the lowest byte first, as RIFF requires.
        fun writeU32(v: Long) { for (sh in 0..24 step 8) out.write(((v ushr sh) and 0xFF).toInt()) }
        fun writeU16(v: Int) { out.write(v and 0xFF); out.write(((v ushr 8) and 0xFF)) }

        out.write("RIFF".toByteArray()); writeU32(fileSize); out.write("WAVE".toByteArray())
        // Format tag 1 marks uncompressed PCM.
        out.write("fmt ".toByteArray()); writeU32(16); writeU16(1); writeU16(channels and 0xFFFF)
        writeU32(sampleRate and 0xFFFFFFFFL); writeU32(byteRate); writeU16(blockAlign); writeU16(bitsPerSample)
        out.write("data".toByteArray()); writeU32(dataSize); out.write(pcmData)
        return out.toByteArray()
    }

    // MARK: - Helpers

    fun estimateAudioDuration(byteCount: Int, codecID: String, sampleRate: Double, channels: Int): Double {
        // Fixed bytes-per-second guesses per codec, for logging only. AAC stereo uses 16000, so
        // 102400 bytes estimate 6.4 s; FLAC and PCM use rate times channels times 2, so 48000 Hz
        // stereo is 192000 bytes per second.
        val codec = codecID.uppercase()
        val bytesPerSecond = when {
            codec == "A_AC3" -> if (channels > 2) 6000.0 * 8 else 3000.0 * 8
            codec == "A_EAC3" -> if (channels > 2) 12000.0 * 8 else 6000.0 * 8
            codec.startsWith("A_AAC") -> if (channels > 2) 4000.0 * 8 else 2000.0 * 8
            codec.startsWith("A_DTS") -> if (channels > 2) 24000.0 * 8 else 12000.0 * 8
            codec == "A_FLAC" || codec.startsWith("A_PCM") -> sampleRate * channels * 2
            codec == "A_OPUS" -> if (channels > 2) 3000.0 * 8 else 1000.0 * 8
            else -> 3000.0 * 8
        }
        return byteCount / bytesPerSecond
    }

    /**
     * Names are not checked for collisions; callers make them unique with random UUIDs.
     */
    private fun temporaryFile(name: String): File = File(System.getProperty("java.io.tmpdir"), name)

    /**
     * Locale.ROOT keeps the decimal separator in log text the same on every device locale.
     */
    private fun Double.format0() = "%.0f".format(Locale.ROOT, this)
    private fun Double.format1() = "%.1f".format(Locale.ROOT, this)
}

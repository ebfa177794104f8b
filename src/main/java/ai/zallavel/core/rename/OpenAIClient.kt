/*
 * Runs language-model requests as asynchronous server jobs. Each public operation builds a prompt
 * payload, submits it with a POST and polls the job until it finishes. It then decodes the first
 * choice's message content into a typed result or a title string. Every request passes through
 * performJob, which checks a circuit breaker and an auth-rejection cooldown, then takes one of
 * eight semaphore permits for the submit-and-poll cycle. Failure counts and cooldown deadlines are
 * guarded by one lock, so concurrent callers share one view of service health; a cancelled,
 * timed-out or transiently failing poll triggers a bounded best-effort cancel of the server job.
 */
package ai.zallavel.core.rename

import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.net.ServerTransport
import ai.zallavel.core.net.serverPath
import ai.zallavel.core.rename.StrictJSON.objectAt
import ai.zallavel.core.rename.StrictJSON.optionalArray
import ai.zallavel.core.rename.StrictJSON.optionalObject
import ai.zallavel.core.rename.StrictJSON.optionalString
import ai.zallavel.core.rename.StrictJSON.requireInt
import ai.zallavel.core.rename.StrictJSON.requireString
import ai.zallavel.core.server.RenameHistoryEntry
import java.text.BreakIterator
import java.time.Duration
import java.time.Instant
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.math.min
import kotlin.math.pow
import kotlin.random.Random
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

/**
 * Multi-use-case OpenAI client via AI server async jobs.
 */
class OpenAIClient(
    transport: ServerTransport,
    private val clientID: String,
    private val appVersion: String,
    private val isAnalyticsEnabled: () -> Boolean = { true },
) : OpenAIClientProtocol {

    // Per-instance transport with a 30-second request timeout and a 180-second whole-call timeout;
    // every submit, poll and cancel in this class goes through it.
    internal val transport = transport.withTimeouts(requestSeconds = 30, callSeconds = 180)
    // Caps how many submit-and-poll cycles this instance runs at once to SEMAPHORE_LIMIT (8);
    // further callers suspend in performJob until a permit frees.
    private val semaphore = Semaphore(SEMAPHORE_LIMIT)

    // Counts service-unavailable failures since the last successful job. It is not reset when a
    // cooldown expires, so each further failure reopens the breaker with a longer cooldown.
    private var consecutiveProxyFailures = 0
    // Deadline before which performJob refuses work with ProxyBusy; null means closed. It is read
    // and written only inside circuitBreakerLock.
    private var circuitBreakerOpenUntil: Instant? = null
    private val circuitBreakerLock = Any()

    // Deadline set after an HTTP 403 on submission. While it lies in the future, performJob throws
    // AuthRejected without contacting the server; guarded by circuitBreakerLock.
    private var authRejectedUntil: Instant? = null

    // Expired deadlines are cleared lazily here, so the breaker closes on the first check after
    // the cooldown rather than on a timer.
    private fun isCircuitBreakerOpen(): Boolean = synchronized(circuitBreakerLock) {
        val until = circuitBreakerOpenUntil ?: return false
        if (Instant.now().isBefore(until)) true
        else {
            circuitBreakerOpenUntil = null
            false
        }
    }

    // Any job that returns content clears all health state at once, including an auth block, so
    // one success ends every cooldown.
    private fun recordProxySuccess() {
        synchronized(circuitBreakerLock) {
            consecutiveProxyFailures = 0
            circuitBreakerOpenUntil = null
            authRejectedUntil = null
        }
    }

    // Once the threshold is hit, the cooldown doubles from CIRCUIT_BREAKER_BASE_SECONDS: failures
    // 5, 6, 7 and 8 give 30, 60, 120 and 240 seconds, and the ninth would give 480, capped to 300.
    // Below five failures only the count rises.
    private fun recordProxyFailure() {
        var cooldown = 0.0
        synchronized(circuitBreakerLock) {
            consecutiveProxyFailures += 1
            if (consecutiveProxyFailures >= CIRCUIT_BREAKER_THRESHOLD) {
                val excess = (consecutiveProxyFailures - CIRCUIT_BREAKER_THRESHOLD).toDouble()
                cooldown = minOf(CIRCUIT_BREAKER_BASE_SECONDS * 2.0.pow(excess), MAX_CIRCUIT_BREAKER_COOLDOWN)
                circuitBreakerOpenUntil = Instant.now().plus(seconds(cooldown))
            }
        }
        // Logging happens after the lock is released, and only when this failure actually opened
        // the breaker.
        if (cooldown > 0) {
            AppLogger.warning(
                "Service temporarily unavailable",
                "AI.4",
            )
        }
    }

    // Empty input returns an empty list without any job. Only a JobFailed whose reason mentions
    // "length", such as the truncation raised in attemptClassifyAndNormalize, or a DecodingError
    // leads to splitting. Any other error reaches the caller unchanged.
    override suspend fun classifyAndNormalize(filenames: List<String>): List<AINormalizationResult> {
        if (filenames.isEmpty()) return emptyList()
        return try {
            attemptClassifyAndNormalize(filenames)
        } catch (error: OpenAIError.JobFailed) {
            if (!error.reason.contains("length")) throw error
            AppLogger.warning("Combined AI response incomplete, retrying", "AI.5")
            // splitAndRetryClassifyAndNormalize re-enters this method for each half, so a half
            // that fails again is split again until single files remain.
            splitAndRetryClassifyAndNormalize(filenames)
        } catch (error: DecodingError) {
            AppLogger.warning("Combined AI decode error, retrying", "AI.5")
            splitAndRetryClassifyAndNormalize(filenames)
        }
    }

    private suspend fun attemptClassifyAndNormalize(filenames: List<String>): List<AINormalizationResult> {
        val payload = OpenAIPromptFactory.classifyNormalize(filenames)
        val response = performJob(payload, UseCase.normalize)
        // A finish reason of "length" means the model stopped early. The partial content is
        // rejected before decoding and becomes a JobFailed, which classifyAndNormalize treats as a
        // cue to split.
        if (response.finishReason == "length") {
            throw OpenAIError.JobFailed("Model output truncated (finish_reason=length).")
        }
        return try {
            // Results come back in the order the decoded batch lists them; nothing here matches
            // them against the input filenames.
            decode(response.content) { AINormalizationBatchResponse.parse(it) }.results
        } catch (error: DecodingError) {
            logDecodingFailure(error, response.content, "AINormalizationBatchResponse")
            throw error
        }
    }

    // Halves the batch until a single file is left; that one gets one more attempt.
    private suspend fun splitAndRetryClassifyAndNormalize(filenames: List<String>): List<AINormalizationResult> {
        if (filenames.size <= 1) {
            AppLogger.warning("Single-file AI processing failed, retrying", "AI.6")
            return try {
                // This path calls attemptClassifyAndNormalize directly rather than
                // classifyAndNormalize, which ends the recursion after this one extra try.
                attemptClassifyAndNormalize(filenames)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                AppLogger.error("AI retry exhausted", "AI.7")
                // Any failure other than cancellation is handed to
                // OpenAIJobPolling.afterSingleFileRetry with the lone filename, and whatever it
                // returns is thrown.
                throw OpenAIJobPolling.afterSingleFileRetry(error, filenames.firstOrNull())
            }
        }
        // Integer halving puts the extra item in the second half, so five files give indexes 0–1
        // and 2–4. The halves run one after another and are concatenated in input order.
        val half = filenames.size / 2
        // subList returns a view of the caller's list; toList copies it into a new list for each
        // half.
        val firstHalf = filenames.subList(0, half).toList()
        val secondHalf = filenames.subList(half, filenames.size).toList()
        val firstResult = classifyAndNormalize(firstHalf)
        val secondResult = classifyAndNormalize(secondHalf)
        return firstResult + secondResult
    }

    // Returns the decoded fields together with the raw response text, so callers keep both.
    override suspend fun parseWithRawData(filename: String): OpenAIParseOutput {
        val payload = OpenAIPromptFactory.legacyParse(filename)
        val response = performJob(payload, UseCase.edge)
        return try {
            val info = decode(response.content) { OpenAIParsedInfo.parse(it) }
            OpenAIParseOutput(info, response.content)
        } catch (error: DecodingError) {
            logDecodingFailure(error, response.content, "OpenAIParsedInfo")
            throw error
        }
    }

    // Candidate names and IDs are parallel lists. Fewer than two candidates, or lists of different
    // lengths, are rejected before any job is sent.
    override suspend fun selectBestMatch(
        filename: String,
        parsedTitle: String,
        candidates: List<String>,
        candidateIDs: List<Int>,
    ): TieBreakerResult {
        if (candidates.size <= 1 || candidates.size != candidateIDs.size) {
            throw OpenAIError.JobFailed("Invalid candidates for tie-breaker")
        }
        val payload = OpenAIPromptFactory.tieBreaker(filename, parsedTitle, candidates, candidateIDs)
        val response = performJob(payload, UseCase.edge)
        try {
            val result = decode(response.content) { json ->
                TieBreakerResponse(
                    selectedIndex = requireInt(json, "selectedIndex"),
                    confidence = requireString(json, "confidence"),
                )
            }
            // selectedIndex is 1-based
            if (result.selectedIndex >= 1 && result.selectedIndex <= candidates.size) {
                // With three candidates and candidateIDs [40, 41, 42], a selectedIndex of 2
                // returns ID 41, while 0 or 4 fall through to DecodingFailed.
                AppLogger.info("AI match selection completed", "AI.1")
                return TieBreakerResult(candidateIDs[result.selectedIndex - 1], result.confidence)
            }
            // This DecodingFailed is raised inside the try, so the catch below logs it with the
            // raw content before rethrowing it.
            throw OpenAIError.DecodingFailed("AI returned invalid index: ${result.selectedIndex}")
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // Every non-cancellation failure, including missing keys and the out-of-range index,
            // is logged against the raw content and rethrown unchanged.
            logDecodingFailure(error, response.content, "TieBreakerResponse")
            throw error
        }
    }

    override suspend fun enrichMovieTitle(query: String): String {
        val payload = OpenAIPromptFactory.movieEnrichment(query)
        val response = performJob(payload, UseCase.edge)
        // Takes the "title" string from a JSON reply when there is one. Otherwise the whole reply,
        // stripped of surrounding whitespace and double quotes, is the title, so a reply of
        // "Alien" in quotes yields Alien.
        val enrichedTitle = jsonTitle(response.content)?.trim() ?: trimWhitespaceAndQuotes(response.content)
        // The limit counts graphemes and is strict: a title of exactly 150 graphemes fails, and
        // the original query is returned instead of an error.
        if (enrichedTitle.isNotEmpty() && graphemeCount(enrichedTitle) < ENRICH_MAX_CHARACTERS) {
            AppLogger.info("AI enrichment applied", "AI.9")
            return enrichedTitle
        }
        AppLogger.warning("AI enrichment result invalid, using original", "AI.8")
        return query
    }

    override suspend fun correctTitle(query: String, filename: String, mediaType: String): String {
        val payload = OpenAIPromptFactory.titleCorrection(query, filename, mediaType)
        val response = performJob(payload, UseCase.edge)
        val correctedTitle = jsonTitle(response.content)?.trim() ?: trimWhitespaceAndQuotes(response.content)
        // Same acceptance rule as enrichment with a 200-grapheme limit; an empty or overlong reply
        // quietly returns the query.
        if (correctedTitle.isNotEmpty() && graphemeCount(correctedTitle) < CORRECTION_MAX_CHARACTERS) {
            AppLogger.info("AI correction applied", "AI.11")
            return correctedTitle
        }
        AppLogger.warning("AI correction result invalid, using original", "AI.10")
        return query
    }

    override suspend fun expandAcronym(title: String, filename: String): String {
        val payload = OpenAIPromptFactory.acronymExpansion(title, filename)
        val response = performJob(payload, UseCase.edge)
        val expandedTitle = jsonTitle(response.content)?.trim() ?: trimWhitespaceAndQuotes(response.content)
        // The expansion is returned even when it equals the title ignoring case; in that case only
        // the debug log is skipped.
        if (expandedTitle.isNotEmpty() && graphemeCount(expandedTitle) < 200) {
            if (expandedTitle.lowercase() != title.lowercase()) {
                AppLogger.debug("AI acronym expansion applied", "AI.2")
            }
            return expandedTitle
        }
        AppLogger.warning("AI expansion result invalid, using original", "AI.12")
        return title
    }

    suspend fun generateDailyHighlight(
        entries: List<RenameHistoryEntry>,
        genre: String?,
        totalCount: Int,
        serverName: String,
    ): String {
        // An entry counts as a movie when its media type contains "movie" in any case; every other
        // entry, whatever its type, goes to the series list.
        val movieEntries = entries.filter { it.mediaType.lowercase().contains("movie") }
        val seriesEntries = entries.filter { !it.mediaType.lowercase().contains("movie") }
        // The count passed on is the number of renames not listed in entries, so totalCount 12
        // with 5 entries gives 7.
        val payload = OpenAIPromptFactory.dailyHighlight(
            movieEntries.map { it.renamedFileName },
            seriesEntries.map { it.renamedFileName },
            genre,
            totalCount - entries.size,
            serverName,
        )
        val response = performJob(payload, UseCase.highlight)
        // A non-JSON reply, a missing key or a non-string value leaves summary null. That ends in
        // DecodingFailed carrying the first 200 characters of the reply.
        val summary = runCatching { JSONObject(response.content) }
            .getOrNull()
            ?.opt("summary") as? String
        if (summary != null && summary.trim().isNotEmpty()) {
            return summary.trim()
        }
        throw OpenAIError.DecodingFailed(
            "Could not extract summary from AI response: ${response.content.take(SUMMARY_PREVIEW_CHARS)}",
        )
    }

    private suspend fun performJob(
        payload: OpenAIPromptFactory.Request,
        useCase: UseCase,
    ): JobContent {
        // The breaker and auth checks come before the semaphore, so rejected calls never wait for
        // a permit.
        if (isCircuitBreakerOpen()) throw OpenAIError.ProxyBusy()

        // Same lazy-expiry pattern as isCircuitBreakerOpen, applied to the auth cooldown under the
        // same lock.
        val authBlocked = synchronized(circuitBreakerLock) {
            val until = authRejectedUntil ?: return@synchronized false
            if (Instant.now().isBefore(until)) true
            else {
                authRejectedUntil = null
                false
            }
        }
        if (authBlocked) throw OpenAIError.AuthRejected()

        semaphore.withPermit {
            try {
                val job = submitJob(payload, useCase)
                val status = awaitJobResult(job.jobId)
                val chatResponse = status.responseJson?.chat
                // A succeeded job can still carry no chat. An upstream error message becomes
                // JobFailed, while a missing responseJson or an unrecognised shape becomes
                // DecodingError.
                if (chatResponse == null) {
                    val upstreamError = status.responseJson?.error?.error?.message
                    if (upstreamError != null) {
                        throw OpenAIError.JobFailed("Upstream error: $upstreamError")
                    }
                    if (status.responseJson == null) {
                        AppLogger.warning(
                            "Job ${job.jobId} succeeded but response_json was nil (proxy may have freed it). Treating as transient failure for use case '${useCase.rawValue}'.",
                        )
                        throw DecodingError("Job succeeded but response_json was nil — proxy freed the response before client polled it.")
                    }
                    val hasChat = status.responseJson?.chat != null
                    val hasError = status.responseJson?.error != null
                    AppLogger.error(
                        "OpenAI response for use case '${useCase.rawValue}': responseJson present: true, chat: $hasChat, error: $hasError",
                    )
                    throw DecodingError("Job succeeded but the 'response_json' was in an unexpected format for use case '${useCase.rawValue}'.")
                }
                // Only the first choice is used; a null or empty content string is treated as a
                // decoding failure rather than an empty answer.
                val choice = chatResponse.choices?.firstOrNull()
                val contentValue = choice?.message?.content
                if (contentValue.isNullOrEmpty()) {
                    AppLogger.error(
                        "AI response missing expected content",
                        "AI.3",
                    )
                    throw DecodingError("OpenAI response was missing the expected content for use case '${useCase.rawValue}'.")
                }
                // Success is recorded only after content is confirmed, so a job that finishes
                // without usable content does not reset the breaker.
                recordProxySuccess()
                return JobContent(contentValue, choice?.finishReason)
            } catch (error: Exception) {
                // Only OpenAIError values classed as service-unavailable feed the breaker. Auth
                // rejections, rate limits and other decoding problems leave the count unchanged.
                if (error is OpenAIError && error.isServiceUnavailable) recordProxyFailure()
                throw error
            }
        }
    }

    private suspend fun submitJob(
        payload: OpenAIPromptFactory.Request,
        useCase: UseCase,
    ): JobSubmitResponse {
        var requestHeaders = jsonRequestHeaders(useCase)
        // One key is made per submitJob call and reused on every retry, so repeated POSTs of the
        // same payload share one idempotency key.
        requestHeaders = requestHeaders + ("Idempotency-Key" to UUID.randomUUID().toString())

        // Serialized once outside the loop, so every attempt sends identical bytes.
        val jsonPayload = payload.toJSON().toString()
        var attempt = 0
        val maxRetries = 3

        while (true) {
            if (attempt == maxRetries) {
                throw OpenAIError.RequestFailed("Job submission failed after retries.")
            }
            // attempt is incremented before the request, so it is 1 on the first try and
            // maxRetries (3) on the last.
            attempt++
            try {
                val response = transport.authorized(
                    method = "POST",
                    path = SUBMIT_PATH,
                    jsonBody = jsonPayload,
                    label = LABEL,
                    headers = requestHeaders,
                )
                if (response.status == HTTP_TOO_MANY_REQUESTS) {
                    val body = response.text
                    // A daily limit is thrown at once, and the catch below rethrows it without
                    // retrying.
                    if (body.contains("Daily job limit reached")) {
                        throw OpenAIError.DailyLimitReached(body)
                    }
                    if (body.contains("Too many active jobs")) {
                        if (attempt < maxRetries) {
                            // Queue-full waits grow linearly: 1 second after the first attempt and
                            // 2 after the second. The third such response throws
                            // TooManyActiveJobs.
                            val waitTime = 1.0 * attempt
                            AppLogger.warning(
                                "Job queue full, waiting",
                                "AI.13",
                            )
                            delay(millis(waitTime))
                            continue
                        }
                        throw OpenAIError.TooManyActiveJobs()
                    }
                    // Any other 429 uses exponential backoff and ends in RateLimitExceeded on the
                    // third attempt.
                    if (attempt < maxRetries) {
                        val backoff = backoffDelay(attempt)
                        AppLogger.warning(
                            "Rate limited, waiting",
                            "AI.14",
                        )
                        delay(millis(backoff))
                        continue
                    }
                    throw OpenAIError.RateLimitExceeded()
                }

                if (response.status == HTTP_FORBIDDEN) {
                    AppLogger.error("AI service access denied, cooldown active", "AI.15")
                    // Sets the 300-second auth block that performJob checks; the catch below
                    // rethrows AuthRejected without retry.
                    synchronized(circuitBreakerLock) {
                        authRejectedUntil = Instant.now().plus(seconds(AUTH_REJECTED_COOLDOWN))
                    }
                    throw OpenAIError.AuthRejected()
                }
                // Gateway errors back off and retry. On the last attempt ProxyBusy is thrown,
                // which isServiceUnavailable counts toward the breaker.
                if (response.status == HTTP_BAD_GATEWAY || response.status == HTTP_SERVICE_UNAVAILABLE) {
                    if (attempt < maxRetries) {
                        val backoff = backoffDelay(attempt)
                        AppLogger.warning("Service unavailable, retrying", "AI.16")
                        delay(millis(backoff))
                        continue
                    }
                    throw OpenAIError.ProxyBusy()
                }
                if (response.status !in HTTP_SUCCESS) {
                    AppLogger.error(
                        "Job submission failed with HTTP ${response.status}. Body: ${response.text.take(BODY_PREVIEW_CHARS)}",
                    )
                    // The status stays on the error, so the catch below can ask
                    // OpenAIJobPolling.isTransientStatus whether to retry it.
                    throw OpenAIError.RequestFailed("HTTP ${response.status}", status = response.status)
                }

                // A body that fails to decode is rethrown into the catch below. Like a transport
                // exception, it is retried while attempts remain.
                return runCatching {
                    decode(response.text) { json ->
                        JobSubmitResponse(
                            jobId = requireString(json, "jobId"),
                            status = requireString(json, "status"),
                        )
                    }
                }.getOrElse { decodeError ->
                    throw decodeError
                }
            } catch (error: CancellationException) {
                // A user cancel propagates untouched; retrying it would swallow the cancel.
                throw error
            } catch (error: Exception) {
                // AuthRejected and DailyLimitReached always propagate, and a RequestFailed
                // propagates unless its status is transient. Everything else falls through to the
                // retry check, including errors thrown above on the last attempt.
                when (error) {
                    is OpenAIError.AuthRejected, is OpenAIError.DailyLimitReached -> throw error
                    is OpenAIError.RequestFailed -> {
                        if (!OpenAIJobPolling.isTransientStatus(error.status)) throw error
                    }
                    else -> Unit
                }
                AppLogger.warning(
                    "Job submission attempt failed",
                    "AI.17",
                )
                // Errors thrown above on the last attempt arrive here with attempt equal to
                // maxRetries, so they are rethrown rather than retried.
                if (attempt < maxRetries) {
                    val backoff = backoffDelay(attempt)
                    delay(millis(backoff))
                    continue
                }
                throw error
            }
        }
    }

    // Fetches one job's status. A 404 becomes JobNotFound, other non-2xx codes become a
    // RequestFailed carrying the status, and a body that fails to decode is logged with its last
    // 500 characters.
    private suspend fun pollJob(jobId: String): JobStatusResponse {
        val response = transport.authorized(
            method = "GET",
            path = serverPath(JOBS_PATH, jobId),
            label = LABEL,
            headers = headerOnlyRequestHeaders(),
        )
        if (response.status == HTTP_NOT_FOUND) throw OpenAIError.JobNotFound()
        if (response.status !in HTTP_SUCCESS) {
            AppLogger.error(
                "Job poll failed with HTTP ${response.status}. Body: ${response.text.take(BODY_PREVIEW_CHARS)}",
            )
            throw OpenAIError.RequestFailed("HTTP ${response.status}", status = response.status)
        }

        return try {
            decode(response.text) { JobStatusResponse.parse(it) }
        } catch (decodeError: DecodingError) {
            AppLogger.error(
                "Failed to decode JobStatusResponse for job $jobId. Raw (last 500): ...${response.text.takeLast(RAW_POLL_TAIL_CHARS)}. Error: ${decodeError.message}",
            )
            throw decodeError
        }
    }

    private suspend fun awaitJobResult(jobId: String): JobStatusResponse {
        // System.nanoTime is monotonic, so wall-clock changes do not stretch or shrink the
        // 120-second JOB_TIMEOUT_SECONDS budget.
        val pollStart = System.nanoTime()
        return try {
            OpenAIJobPolling.pollUntilDone(
                timeoutSeconds = JOB_TIMEOUT_SECONDS,
                elapsedSeconds = { (System.nanoTime() - pollStart) / NANOS_PER_SECOND },
                pause = { seconds -> kotlinx.coroutines.delay((seconds * 1000).toLong()) },
            ) {
                val job = pollJob(jobId)
                // The block yields null while the job is queued or running and the job itself once
                // it has succeeded; failed and canceled jobs throw.
                when (job.status) {
                    JobStatus.queued, JobStatus.running -> null
                    JobStatus.succeeded -> job
                    // Both available messages are joined, so "timeout" and "rate limited" give
                    // "timeout: rate limited"; with neither, a fixed text is used.
                    JobStatus.failed, JobStatus.canceled -> throw OpenAIError.JobFailed(
                        listOfNotNull(job.errorMessage, job.responseJson?.error?.error?.message)
                            .joinToString(": ")
                            .ifEmpty { "Job failed with no error message." },
                    )
                }
            }
        } catch (error: Throwable) {
            // A cancel, the overall timeout or a transient poll failure can leave the job
            // running server-side. Cancel it best-effort, then re-throw the original error
            // so callers still see the real cause.
            if (error is CancellationException || error is OpenAIError.JobTimedOut ||
                OpenAIJobPolling.isTransientPollFailure(error)
            ) {
                cancelJobBestEffort(jobId)
            }
            throw error
        }
    }

    private suspend fun cancelJobBestEffort(jobId: String) {
        // The caller may already be cancelled, so switch to NonCancellable to let the cancel
        // request go out; the 5-second cap keeps it bounded, and failures are swallowed so
        // they never change which error the caller sees.
        withContext(NonCancellable) {
            // millis(5.0) is 5000 ms; a cancel that runs longer yields null and is dropped.
            withTimeoutOrNull(millis(CANCEL_JOB_TIMEOUT_SECONDS)) {
                runCatching {
                    // The cancel POST carries only a User-Agent header and no body, and its
                    // response is not inspected.
                    transport.authorized(
                        method = "POST",
                        path = serverPath("v1/renamer/jobs", jobId, "cancel"),
                        label = LABEL,
                        headers = mapOf(
                            "User-Agent" to "OrgoAI/$appVersion",
                        ),
                    )
                }
            }
        }
    }

    // Headers for requests that carry no JSON body.
    internal fun headerOnlyRequestHeaders(): Map<String, String> = mapOf(
        "Accept" to "application/json",
        "User-Agent" to "OrgoAI/$appVersion",
    )

    // The analytics flag is read on every submission, so a change takes effect with the next job.
    // The use case's raw value goes out as a header on each request.
    private fun jsonRequestHeaders(useCase: UseCase): Map<String, String> = mapOf(
        "X-Orgo-Client-Id" to clientID,
        "X-Orgo-Use-Case" to useCase.rawValue,
        "X-Orgo-Analytics" to if (isAnalyticsEnabled()) "on" else "off",
        "Accept" to "application/json",
        "User-Agent" to "OrgoAI/$appVersion",
    )

    // Logs only the last 200 characters of the raw content, which bounds log size for long
    // replies.
    private fun logDecodingFailure(error: Exception, data: String, modelName: String) {
        AppLogger.error(
            "Failed to decode $modelName. Raw JSON (last 200 chars): ...${data.takeLast(DECODE_TAIL_CHARS)}. Error: ${error.message}",
        )
    }

    // normalize serves batch classification and highlight serves daily summaries; every other
    // single-item request uses edge.
    private enum class UseCase(val rawValue: String) {
        normalize("normalize"),
        edge("edge"),
        highlight("highlight"),
    }

    // Each error's message is its user-facing text, and isServiceUnavailable decides whether it
    // counts toward the circuit breaker.
    sealed class OpenAIError : Exception() {
        class RequestFailed(val messageText: String, val status: Int? = null) : OpenAIError()
        class AuthRejected : OpenAIError()
        class DecodingFailed(val messageText: String) : OpenAIError()
        class ProxyBusy : OpenAIError()
        class RateLimitExceeded : OpenAIError()
        class TooManyActiveJobs : OpenAIError()
        // HTTP 429 with "Daily job limit reached"; `messageText` carries the response body.
        class DailyLimitReached(val messageText: String) : OpenAIError()
        class JobNotFound : OpenAIError()
        class JobFailed(val reason: String) : OpenAIError()
        class JobTimedOut : OpenAIError()

        val isServiceUnavailable: Boolean
            get() = when (this) {
                is RequestFailed -> OpenAIJobPolling.isTransientStatus(status)
                is ProxyBusy -> true
                is JobTimedOut -> true
                is JobFailed -> {
                    // Matched by substring on the lowered reason: "Upstream error: 503 Service
                    // Unavailable" counts, while "Model output truncated" does not.
                    val lower = reason.lowercase()
                    "502" in lower || "503" in lower || "504" in lower ||
                        "bad gateway" in lower ||
                        "service unavailable" in lower ||
                        "gateway timeout" in lower
                }
                else -> false
            }

        val userFacingMessage: String
            get() = when (this) {
                is RequestFailed -> "Renaming service temporarily unavailable — will retry every 60 seconds"
                is AuthRejected -> "Renaming service is refusing requests for now — it will recover by itself"
                is DecodingFailed -> if ("Re-Match" in messageText || "Manual Match" in messageText) {
                    // DecodingFailed text is shown as is only when it already points the user to
                    // Re-Match or Manual Match; otherwise a generic hint replaces it.
                    messageText
                } else {
                    "Unexpected response from renaming service — try Re-Match or Manual Match"
                }
                is ProxyBusy -> "Renaming service is busy — will retry every 60 seconds"
                is RateLimitExceeded -> "Too many requests — please wait a moment"
                is TooManyActiveJobs -> "Processing queue is full — waiting for space"
                is DailyLimitReached -> "You've hit the daily processing limit — it resets at midnight UTC. Queued files will process automatically."
                is JobNotFound -> "Processing request expired — please try again"
                is JobFailed -> {
                    val lower = reason.lowercase()
                    // Branch order decides overlaps: "Upstream error: bad gateway" hits the
                    // gateway branch first and reads as temporarily unavailable. The truncation
                    // JobFailed from attemptClassifyAndNormalize reaches the "length" branch.
                    when {
                        "502" in lower || "bad gateway" in lower ||
                            "503" in lower || "service unavailable" in lower ||
                            "504" in lower || "gateway timeout" in lower ->
                            "Renaming service temporarily unavailable"
                        "upstream error" in lower -> "AI processing error — please retry"
                        "length" in lower || "truncated" in lower -> "Response was too large — try fewer files at once"
                        else -> "Processing failed — please retry"
                    }
                }
                is JobTimedOut -> "Request timed out — the service may be under heavy load"
            }

        val errorDescription: String
            get() = userFacingMessage

        // The message always surfaces the user-facing text; the technical reason stays on the typed property.
        override val message: String get() = userFacingMessage
    }

    // finishReason is null when the choice carried none; only the batch path checks it.
    private class JobContent(val content: String, val finishReason: String?)

    private class JobSubmitResponse(val jobId: String, val status: String)

    private class JobStatusResponse(
        val jobId: String,
        val status: JobStatus,
        val errorMessage: String?,
        val responseJson: ResponseJsonUnion?,
    ) {
        companion object {
            /**
             * The status must equal an enum name exactly, so "Queued" or "done" fails the whole
             * parse with DecodingError. An absent or JSON-null responseJson both become null.
             */
            fun parse(json: JSONObject): JobStatusResponse {
                val rawStatus = requireString(json, "status")
                return JobStatusResponse(
                    jobId = requireString(json, "jobId"),
                    status = JobStatus.entries.firstOrNull { it.name == rawStatus }
                        ?: throw DecodingError("Cannot initialize JobStatus from invalid String value $rawStatus"),
                    errorMessage = optionalString(json, "errorMessage"),
                    responseJson = if (json.has("responseJson") && !json.isNull("responseJson")) {
                        ResponseJsonUnion.parse(json.get("responseJson"))
                    } else {
                        null
                    },
                )
            }
        }
    }

    private enum class JobStatus { queued, running, succeeded, failed, canceled }

    private class ResponseJsonUnion(val chat: ChatResponse?, val error: OpenAIErrorPayload?) {
        companion object {
            /**
             * Both shapes are tried on the same value, and each failure becomes null. A value that
             * is not a JSON object yields two nulls, and one object can fill both fields.
             */
            fun parse(value: Any): ResponseJsonUnion {
                val json = value as? JSONObject
                val chat = json?.let { runCatching { ChatResponse.parse(it) }.getOrNull() }
                val error = json?.let { runCatching { OpenAIErrorPayload.parse(it) }.getOrNull() }
                return ResponseJsonUnion(chat, error)
            }
        }
    }

    private class ChatResponse(val choices: List<Choice>?) {
        companion object {
            /**
             * One malformed choice makes the whole parse throw, which ResponseJsonUnion turns into
             * a null chat.
             */
            fun parse(json: JSONObject): ChatResponse {
                val array = optionalArray(json, "choices")
                val choices = array?.let { arr ->
                    (0 until arr.length()).map { Choice.parse(objectAt(arr, it)) }
                }
                return ChatResponse(choices)
            }
        }
    }

    private class Choice(val message: Message?, val finishReason: String?) {
        companion object {
            /**
             * A choice without a message object gets a null message, which performJob reports as
             * missing content.
             */
            fun parse(json: JSONObject): Choice {
                val messageJson = optionalObject(json, "message")
                return Choice(
                    message = messageJson?.let { Message.parse(it) },
                    finishReason = optionalString(json, "finishReason"),
                )
            }
        }
    }

    private class Message(val role: String, val content: String?) {
        companion object {
            /**
             * role is required, so a message object without it fails the parse, and with it the
             * whole choices list.
             */
            fun parse(json: JSONObject): Message = Message(
                role = requireString(json, "role"),
                content = optionalString(json, "content"),
            )
        }

        /**
         * Leaves out content when it is null rather than writing a JSON null.
         */
        fun toJSON(): JSONObject = JSONObject().apply {
            put("role", role)
            content?.let { put("content", it) }
        }
    }

    private class OpenAIErrorPayload(val error: OpenAIErrorDetail?) {
        companion object {
            fun parse(json: JSONObject): OpenAIErrorPayload = OpenAIErrorPayload(
                optionalObject(json, "error")?.let { OpenAIErrorDetail.parse(it) },
            )
        }
    }

    private class OpenAIErrorDetail(val message: String?) {
        companion object {
            fun parse(json: JSONObject): OpenAIErrorDetail = OpenAIErrorDetail(
                optionalString(json, "message"),
            )
        }
    }

    // selectedIndex is the model's 1-based pick, checked against the candidate count in
    // selectBestMatch.
    private class TieBreakerResponse(val selectedIndex: Int, val confidence: String)

    internal companion object {
        const val LABEL = "renamer-openai"
        const val CANCEL_JOB_TIMEOUT_SECONDS = 5.0
        const val SUBMIT_PATH = "v1/renamer/openai/chat_async"
        const val JOBS_PATH = "v1/renamer/jobs"

        const val SEMAPHORE_LIMIT = 8
        /**
         * Five consecutive service-unavailable failures open the breaker. Cooldowns start at 30
         * seconds and never exceed 300.
         */
        const val CIRCUIT_BREAKER_THRESHOLD = 5
        const val CIRCUIT_BREAKER_BASE_SECONDS = 30.0
        const val MAX_CIRCUIT_BREAKER_COOLDOWN = 300.0
        const val AUTH_REJECTED_COOLDOWN = 300.0

        const val HTTP_FORBIDDEN = 403
        const val HTTP_NOT_FOUND = 404
        const val HTTP_TOO_MANY_REQUESTS = 429
        const val HTTP_BAD_GATEWAY = 502
        const val HTTP_SERVICE_UNAVAILABLE = 503
        /**
         * Any 2xx status counts as success for submission and polling.
         */
        val HTTP_SUCCESS = 200..299

        /**
         * Backoff inputs in seconds: a 0.5 s base doubled per attempt, capped at 5 s, then
         * stretched by jitter under 20 %.
         */
        const val BACKOFF_BASE_DELAY = 0.5
        const val BACKOFF_MAX_DELAY = 5.0
        const val BACKOFF_MAX_JITTER = 0.2
        const val JOB_TIMEOUT_SECONDS = 120.0
        const val POLL_JITTER_MIN = 0.8
        const val POLL_JITTER_MAX = 1.2
        const val NANOS_PER_SECOND = 1_000_000_000.0
        const val BODY_PREVIEW_CHARS = 300
        const val RAW_POLL_TAIL_CHARS = 500
        const val DECODE_TAIL_CHARS = 200
        const val SUMMARY_PREVIEW_CHARS = 200
        const val ENRICH_MAX_CHARACTERS = 150
        const val CORRECTION_MAX_CHARACTERS = 200

        /**
         * Attempt 1 gives 0.5 up to just under 0.6 s, and attempt 2 gives 1.0 up to just under 1.2
         * s. The cap only applies from attempt 5 (0.5 × 16 = 8, capped to 5), which submitJob's
         * three attempts never reach.
         */
        fun backoffDelay(attempt: Int): Double {
            val jitter = Random.nextDouble(0.0, BACKOFF_MAX_JITTER)
            val base = BACKOFF_BASE_DELAY * 2.0.pow((attempt - 1).toDouble())
            return min(base, BACKOFF_MAX_DELAY) * (1 + jitter)
        }

        /**
         * Truncates toward zero, so 0.55 s becomes 550 ms.
         */
        fun millis(value: Double): Long = (value * 1000).toLong()
        fun seconds(value: Double): Duration = Duration.ofMillis(millis(value))

        /**
         * Parses text as a JSON object and passes it through SnakeCase.convertKeys to build.
         * Invalid JSON and unexpected builder exceptions become DecodingError. DecodingError and
         * OpenAIError raised by the builder pass through unchanged, so callers keep their type.
         */
        fun <T> decode(content: String, build: (JSONObject) -> T): T {
            val json = try {
                JSONObject(content)
            } catch (error: Exception) {
                throw DecodingError("The given data was not valid JSON. ${error.message}")
            }
            return try {
                build(SnakeCase.convertKeys(json))
            } catch (error: DecodingError) {
                throw error
            } catch (error: OpenAIError) {
                throw error
            } catch (error: Exception) {
                throw DecodingError(error.message ?: "The data couldn't be read because it isn't in the correct format.")
            }
        }

        /**
         * Returns null for non-JSON text, a missing "title" key or a non-string value, so callers
         * fall back to the raw text.
         */
        fun jsonTitle(content: String): String? = runCatching { JSONObject(content) }
            .getOrNull()
            ?.opt("title") as? String

        /**
         * Strips only whitespace and double quotes, and only at the ends; single quotes and inner
         * quotes stay.
         */
        fun trimWhitespaceAndQuotes(value: String): String = value.trim { character ->
            character.isWhitespace() || character == '"'
        }

        /**
         * Counts user-perceived characters with a root-locale character BreakIterator. An "e"
         * followed by a combining accent counts 1 though its length is 2, and an empty string
         * counts 0.
         */
        fun graphemeCount(value: String): Int {
            val iterator = BreakIterator.getCharacterInstance(Locale.ROOT)
            iterator.setText(value)
            var count = 0
            while (iterator.next() != BreakIterator.DONE) {
                count++
            }
            return count
        }
    }
}

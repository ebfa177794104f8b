package ai.zallavel.core.rename

import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.net.OrgoNetworkException
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlin.math.min

/**
 * Shared job-poll bookkeeping for [OpenAIClient]: the poll loop with its backoff,
 * elapsed-time guard and transient-failure rules, testable with injected
 * [pollUntilDone] elapsed-time and poll functions.
 */
object OpenAIJobPolling {
    /**
     * Delays are in seconds; with factor 1.5 and cap 3.0 the waits run 0.6, 0.9, 1.35, 2.025, 3.0,
     * then stay at 3.0.
     */
    const val INITIAL_POLL_DELAY = 0.6
    const val POLL_BACKOFF_FACTOR = 1.5
    const val MAX_POLL_DELAY = 3.0
    /**
     * Only consecutive failures count; any successful poll, even one returning null, resets the
     * count.
     */
    const val MAX_CONSECUTIVE_POLL_FAILURES = 5

    /** HTTP statuses treated as a transient relay/network blip (retry) rather
     * than a real terminal error. A missing status also counts as transient. */
    private const val HTTP_REQUEST_TIMEOUT = 408
    private const val HTTP_TOO_MANY_REQUESTS_STATUS = 429
    /**
     * A null status means no HTTP response was received, so it is treated as a network blip and
     * retried.
     */
    internal fun isTransientStatus(status: Int?): Boolean {
        if (status == null) return true
        return status == HTTP_REQUEST_TIMEOUT || status == HTTP_TOO_MANY_REQUESTS_STATUS ||
            status in 500..599
    }

    /**
     * Converts a terminal per-file second-pass failure into the standard
     * "use Re-Match" typed error while preserving any other failure.
     */
    internal fun afterSingleFileRetry(error: Exception, filename: String?): Exception {
        // A job failure counts as terminal only when its reason mentions "length"; other job
        // failures are returned unchanged.
        val isTerminal = error is DecodingError ||
            error is OpenAIClient.OpenAIError.DecodingFailed ||
            (error is OpenAIClient.OpenAIError.JobFailed && error.reason.contains("length"))
        if (!isTerminal) return error
        val name = filename ?: "this file"
        return OpenAIClient.OpenAIError.DecodingFailed(
            "AI could not process '$name' after retry. Use 'Re-Match' or 'Manual Match' to rename it."
        )
    }

    /**
     * Classifies a job-status poll failure as transient (absorb + backoff) vs
     * fatal (propagate). Cancellation always propagates.
     */
    internal fun isTransientPollFailure(e: Throwable): Boolean {
        // Cancellation is checked first so it is never absorbed as a transient failure and always
        // stops the loop.
        when (e) {
            is CancellationException -> return false
            is OpenAIClient.OpenAIError.RequestFailed -> return isTransientStatus(e.status)
            is DecodingError -> return true // truncated/garbled response body
            is OrgoNetworkException -> return true
            is IOException -> return true
            else -> return false
        }
    }

    /**
     * Drives the shared poll loop. Returns the first non-null poll result; throws
     * [OpenAIClient.OpenAIError.JobTimedOut] once [elapsedSeconds] reaches [timeoutSeconds]
     * (checked at the top, before each sleep). First poll sleeps [INITIAL_POLL_DELAY].
     */
    internal suspend fun <T : Any> pollUntilDone(
        timeoutSeconds: Double,
        elapsedSeconds: () -> Double,
        pause: suspend (Double) -> Unit,
        poll: suspend () -> T?
    ): T {
        var delay = INITIAL_POLL_DELAY
        var consecutiveFailures = 0
        while (true) {
            // The timeout is checked before sleeping, so a loop that starts already past the
            // timeout throws without polling once.
            if (elapsedSeconds() >= timeoutSeconds) throw OpenAIClient.OpenAIError.JobTimedOut()
            pause(delay)
            val result: T? = try {
                poll().also { consecutiveFailures = 0 }
            } catch (e: Throwable) {
                // A transient failure does not mean the job is gone: absorb a
                // bounded number of consecutive transient failures with the
                // standard backoff, then propagate. Cancellation and every
                // other error propagate immediately.
                if (!isTransientPollFailure(e)) throw e
                // The fifth consecutive transient failure is rethrown as is, so the caller sees
                // the real cause rather than a timeout.
                consecutiveFailures++
                if (consecutiveFailures >= MAX_CONSECUTIVE_POLL_FAILURES) throw e
                AppLogger.warning(
                    "Job poll failed " +
                        "($consecutiveFailures/$MAX_CONSECUTIVE_POLL_FAILURES), " +
                        "the job may still be running, polling again"
                )
                null
            }
            // A null result means the job is still running; only a non-null value ends the loop.
            if (result != null) return result
            delay = min(delay * POLL_BACKOFF_FACTOR, MAX_POLL_DELAY)
        }
    }
}

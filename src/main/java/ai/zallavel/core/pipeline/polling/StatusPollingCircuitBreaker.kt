/*
 * Runs a per-service circuit breaker over state the caller passes in as property references. A
 * failure raises the count and, from the third one on, sets an open-until instant; a success
 * clears both; isCircuitOpen compares that instant with now().
 */
package ai.zallavel.core.pipeline.polling

import ai.zallavel.core.arr.ArrTimestamp
import ai.zallavel.core.logging.AppLogger
import java.time.Instant
import kotlin.math.pow
import kotlin.random.Random
import kotlin.reflect.KMutableProperty0

// Shared helpers: per-service circuit breaker and arr-history date parsing.

fun StatusPollingService.isCircuitOpen(openUntil: Instant?): Boolean {
    val until = openUntil ?: return false
    // The circuit closes by itself once now() reaches the stored instant, with no reset call
    // needed.
    return now() < until
}

fun StatusPollingService.recordServiceFailure(
    failures: KMutableProperty0<Int>,
    circuitOpen: KMutableProperty0<Instant?>,
    service: String
) {
    failures.set(failures.get() + 1)

    // After three consecutive failures, back off exponentially (30s base, capped at 300s) with jitter.
    if (failures.get() >= 3) {
        // Failures 3, 4, 5, 6 give 30, 60, 120, 240 seconds; seven or more give the 300-second
        // cap.
        val backoff = minOf(30.0 * 2.0.pow(failures.get() - 3), 300.0)
        // Jitter adds up to 30% more, so the longest cooldown is just under 390 seconds.
        val jitter = backoff * Random.nextDouble(0.0, 0.3)
        circuitOpen.set(
            now().plusMillis(((backoff + jitter) * 1000).toLong())
        )
        AppLogger.warning("⚡ Circuit breaker open for $service — cooling down for ${(backoff + jitter).toInt()}s (failures: ${failures.get()})")
    }
}

fun StatusPollingService.recordServiceSuccess(
    failures: KMutableProperty0<Int>,
    circuitOpen: KMutableProperty0<Instant?>
) {
    // Resetting to zero means the next failure starts below the threshold again.
    failures.set(0)
    circuitOpen.set(null)
}

// ── Date Parsing ──────────────────────────────────────────────────────

// Delegates to ArrTimestamp.
fun StatusPollingService.parseHistoryDate(dateString: String): Instant? {
    return ArrTimestamp.date(dateString)
}

package ai.zallavel.core.arr

import java.time.Duration
import java.time.Instant

/**
 * Pure decisions about whether a download client's reports, and a download's
 * absence from the queue, can be believed.
 *
 * Everything here is a function of values gathered elsewhere.
 */
object DownloadClientProbe {
    /**
     * True when any invalid configuration test carries a failure of severity
     * "error". Warnings are not counted.
     */
    fun saysClientIsUnusable(results: List<Result>): Boolean =
        results.any { !it.isValid && it.failures.any { f -> f.severity.lowercase() == "error" } }

    data class Failure(val severity: String, val message: String)

    data class Result(val isValid: Boolean, val failures: List<Failure>)

    /**
     * Whether a download's absence from the queue can be believed.
     *
     * The client must not be known to be unusable, and [queueSettlingWindow]
     * must have passed since any verification outage ended.
     *
     * @param clientUnusable from [saysClientIsUnusable]; null when unknown
     * @param outageEndedAt  when the last verification outage ended; null when there was none
     */
    fun absenceCanBeTrusted(
        clientUnusable: Boolean?,
        outageEndedAt: Instant?,
        now: Instant,
    ): Boolean {
        /**
         * A known-unusable client vetoes trust even with no outage on record; null (unknown) does
         * not block.
         */
        if (clientUnusable == true) return false
        if (outageEndedAt == null) return true
        /**
         * The window is inclusive: an outage that ended exactly two minutes ago is already
         * trusted.
         */
        return Duration.between(outageEndedAt, now) >= queueSettlingWindow
    }

    /** Settling time after an outage before queue absence is trusted. */
    val queueSettlingWindow: Duration = Duration.ofMinutes(2)

    /**
     * Resolves one sweep's reading against the one before it.
     *
     * A present reading wins. Without one, a client last found unreachable
     * within [carryForwardWindow] is still treated as unusable; otherwise the
     * answer is unknown.
     */
    fun resolved(probe: Boolean?, lastUnreachableAt: Instant?, now: Instant): Boolean? =
        when {
            // A fresh false overrides any recent unreachability, so recovery is seen at once.
            probe != null -> probe
            lastUnreachableAt == null -> null
            // Strictly under five minutes: a client unreachable 4m59s ago is still unusable, at
            // 5m00s the answer falls back to unknown.
            Duration.between(lastUnreachableAt, now) < carryForwardWindow -> true
            else -> null
        }

    val carryForwardWindow: Duration = Duration.ofMinutes(5)
}

package ai.zallavel.core.pipeline

import ai.zallavel.core.server.EpisodeSearchRequestRecord
import java.time.Instant

/**
 * Pure eligibility rules for the missing-file check on completed episode requests.
 */
object CompletedRequestCheck {
    /** Grace period after a request completes before it is checked, in seconds. */
    const val settleTime: Double = 45.0 * 60.0
    /**
     * Requests older than seven days (604800 s) are no longer candidates, even if still unchecked.
     */
    const val lookback: Double = 7.0 * 24.0 * 3600.0
    /** Longer grace for season requests (episode 0). */
    const val seasonSettleTime: Double = 90.0 * 60.0
    /**
     * Caps reports per pass to 3; callers apply the cap, as isCandidate does not count.
     */
    const val maxReportsPerPass: Int = 3

    fun isCandidate(
        request: EpisodeSearchRequestRecord,
        now: Instant,
        delivered: Set<String>,
        inFlight: Set<String>,
    ): Boolean {
        // Age in seconds; a requestedAt in the future gives a negative age, which fails both
        // settle checks.
        val age = now.epochSeconds - request.requestedAt.toDouble()
        // Episode 0 means a whole season and waits 90 minutes; e.g. age 3000 s passes for an
        // episode (>= 2700) but not for a season (< 5400).
        return request.status == "completed"
            && !request.isReGrab
            && request.episode >= 0
            && (if (request.episode == 0) age >= seasonSettleTime else age >= settleTime)
            && age <= lookback
            && request.recordName !in delivered
            && request.recordName !in inFlight
    }
}

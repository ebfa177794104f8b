package ai.zallavel.core.notifications

/**
 * Bounded per-day backoff for retrying the Daily Highlight after a failure.
 * Failure state resets when the day changes.
 */
class HighlightRetry {
    var failures: Int = 0
        private set
    private var failureDay: String? = null
    private var nextAttemptAtMillis: Long = 0L

    /** True while attempts are exhausted or still in the backoff window. Day-scoped: a new day resets. */
    fun isBlocked(today: String, nowMillis: Long): Boolean {
        if (failureDay != today) reset() // new day → clean slate
        // With three delays, the fourth failure makes failures exceed the list size and blocks for
        // the rest of the day.
        return failures > RETRY_DELAYS_MILLIS.size || nowMillis < nextAttemptAtMillis
    }

    /** Records a failure for [today] and sets the next-attempt time per the cadence. */
    fun recordFailure(today: String, nowMillis: Long) {
        // A failure on a new day discards the previous day's count before incrementing.
        if (failureDay != today) reset()
        failureDay = today
        failures++
        nextAttemptAtMillis = nowMillis + (RETRY_DELAYS_MILLIS.getOrNull(failures - 1) ?: 0L)
    }

    fun reset() {
        failures = 0
        failureDay = null
        nextAttemptAtMillis = 0L
    }

    companion object {
        /** Backoff after each failure: 5, 15, then 45 min. */
        val RETRY_DELAYS_MILLIS = listOf(5L, 15L, 45L).map { it * 60_000L }
    }
}

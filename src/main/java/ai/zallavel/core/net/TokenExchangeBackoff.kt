package ai.zallavel.core.net

/**
 * Spacing for token-exchange retries: a fixed schedule by consecutive failure count,
 * raised to a server Retry-After value when given, capped at [MAXIMUM_RETRY_AFTER_SECONDS].
 */
object TokenExchangeBackoff {
    val scheduleSeconds = listOf(2L, 5L, 15L, 30L, 60L)
    const val MAXIMUM_RETRY_AFTER_SECONDS = 5L * 60L

    fun delaySeconds(consecutiveFailures: Int, retryAfterSeconds: Long?): Long {
        // Counts below 1 use the first step, and counts past five stay at 60s. For example, 7
        // failures gives index 4, which is 60s.
        val index = consecutiveFailures.coerceIn(1, scheduleSeconds.size) - 1
        val scheduled = scheduleSeconds[index]
        if (retryAfterSeconds == null || retryAfterSeconds <= 0L) return scheduled
        // With 7 failures, Retry-After 120 gives 120 and Retry-After 900 is capped to 300.
        return maxOf(scheduled, retryAfterSeconds).coerceAtMost(MAXIMUM_RETRY_AFTER_SECONDS)
    }

    /**
     * A non-numeric value, such as the date form, gives null.
     */
    fun retryAfterSeconds(header: String?): Long? =
        header?.trim()?.toLongOrNull()?.takeIf { it > 0 }
}

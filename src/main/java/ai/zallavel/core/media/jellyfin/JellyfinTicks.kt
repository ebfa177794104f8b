package ai.zallavel.core.media.jellyfin

/**
 * Jellyfin's clock. It counts in "ticks" — 100-nanosecond units — because
 * .NET's TimeSpan does, and every position it hands around is in them.
 */
object JellyfinTicks {

    const val PER_MILLISECOND = 10_000L

    /**
     * Multiplying by a Long widens before the product is formed, so a large Int of milliseconds
     * cannot overflow; 1,500 ms gives 15,000,000 ticks.
     */
    fun ticks(ms: Int): Long = ms * PER_MILLISECOND
}

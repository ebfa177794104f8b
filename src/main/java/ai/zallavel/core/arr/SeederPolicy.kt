package ai.zallavel.core.arr

object SeederPolicy {
    // Used when no minimum is stored
    const val DEFAULT_MINIMUM = 2

    val allowedRange = 0..50

    /**
     * A stored 80 becomes 50; null gives 2.
     */
    fun minimum(stored: Int?): Int = stored?.coerceIn(allowedRange) ?: DEFAULT_MINIMUM

    /**
     * An unknown seeder count is accepted.
     */
    fun accepts(seeders: Int?, minimum: Int): Boolean = seeders == null || seeders >= minimum

    // Stored tiers (or the defaults) at or above the minimum; the minimum alone if none remain
    fun tiers(stored: List<Int>?, minimum: Int): List<Int> {
        // Stored [20, 3] with minimum 5 keeps [20]; with minimum 30 the result is [30].
        val kept = (stored ?: listOf(15, 10, 5, 1)).filter { it >= minimum }
        return if (kept.isEmpty()) listOf(minimum) else kept
    }

    // First release, in tier order, with at least that many seeders
    fun <R> firstByTier(releases: List<R>, tiers: List<Int>, seeders: (R) -> Int?): Pair<R, Int>? {
        for (tier in tiers) {
            // A missing seeder count counts as 0, so it only passes a tier of 0 or less.
            releases.firstOrNull { (seeders(it) ?: 0) >= tier }?.let { return it to tier }
        }
        return null
    }
}

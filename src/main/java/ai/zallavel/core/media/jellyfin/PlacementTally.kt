package ai.zallavel.core.media.jellyfin

/**
 * The four buckets a bulk place operation reports. `total` is the sum
 * of all buckets.
 */
data class PlacementTally(
    var moved: Int = 0,
    var alreadyThere: Int = 0,
    var unmatched: Int = 0,
    var failed: Int = 0,
) {
    /**
     * Computed on each read, so it always matches the buckets after add or direct assignment.
     */
    val total: Int get() = moved + alreadyThere + unmatched + failed

    /**
     * Adds each bucket in place, so totals across batches sum without overflow checks; other is
     * left unchanged.
     */
    fun add(other: PlacementTally) {
        moved += other.moved
        alreadyThere += other.alreadyThere
        unmatched += other.unmatched
        failed += other.failed
    }
}

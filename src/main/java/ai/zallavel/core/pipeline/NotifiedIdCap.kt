package ai.zallavel.core.pipeline

/**
 * The shared ceiling for the notified-ID anti-replay lists: keeps the last
 * `limit` IDs rather than trimming by a watermark, so anything still listed
 * is never trimmed and cannot read as newly arrived.
 */
object NotifiedIdCap {
    /**
     * Appends only IDs not already present (anti-replay dedup), in ascending
     * [sortedBy] order, then trims from the FRONT to the most recent [limit].
     */
    fun <ID> appended(
        existing: List<ID>,
        adding: Set<ID>,
        limit: Int,
        sortedBy: Comparator<in ID>,
    ): List<ID> {
        val seen = existing.toHashSet()
        val out = ArrayList(existing)
        for (id in adding.sortedWith(sortedBy)) {
            // The set blocks duplicates both from existing and within adding. For example,
            // existing [1,2] plus adding {2,3} gives [1,2,3].
            if (seen.add(id)) out.add(id)
        }
        // Drops the oldest from the front. For example, 5 entries with a limit of 3 keep the last
        // 3.
        return if (out.size > limit) out.takeLast(limit) else out
    }

    /** Keeps only IDs still present in [keeping]. */
    fun <ID> retaining(existing: List<ID>, keeping: Set<ID>): List<ID> =
        existing.filter { it in keeping }
}

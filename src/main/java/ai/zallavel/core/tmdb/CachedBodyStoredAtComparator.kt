package ai.zallavel.core.tmdb

import kotlin.comparisons.compareValues

// Orders cache entries by the time their body was stored, oldest first.
private object CachedBodyStoredAtComparator : Comparator<MutableMap.MutableEntry<String, TMDBClient.CachedBody>> {
    /**
     * Entries with equal storedAt compare as zero, so their relative order depends on the sort's
     * stability.
     */
    override fun compare(
        o1: MutableMap.MutableEntry<String, TMDBClient.CachedBody>,
        o2: MutableMap.MutableEntry<String, TMDBClient.CachedBody>
    ): Int =
        compareValues(o1.value.storedAt, o2.value.storedAt)
}

/*
 * Sorts watch providers ascending by priority, preferring the entry for key in displayPriorities,
 * then displayPriority, and putting providers with neither last via Int.MAX_VALUE.
 */
package ai.zallavel.core.tmdb

/** Comparator using TMDB display priority (lower = higher preference). */
internal class TMDBWatchProviderComparator(
    private val key: String,
) : Comparator<TMDBWatchProvider> {
    override fun compare(a: TMDBWatchProvider, b: TMDBWatchProvider): Int {
        val aPriority = a.displayPriorities?.get(key) ?: a.displayPriority ?: Int.MAX_VALUE
        val bPriority = b.displayPriorities?.get(key) ?: b.displayPriority ?: Int.MAX_VALUE
        return compareValues(aPriority, bPriority)
    }
}

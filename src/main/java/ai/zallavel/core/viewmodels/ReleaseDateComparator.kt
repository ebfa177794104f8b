package ai.zallavel.core.viewmodels

import ai.zallavel.core.tmdb.CollectionPart

/** Oldest first; missing dates sort to the front. */
internal class ReleaseDateComparator : Comparator<CollectionPart> {
    override fun compare(a: CollectionPart, b: CollectionPart): Int {
        // An empty string sorts before any date, so parts without a date come first.
        val ad = a.releaseDate ?: ""
        val bd = b.releaseDate ?: ""
        // Plain string order; this matches date order only for fixed-width dates such as
        // yyyy-MM-dd.
        return compareValues(ad, bd)
    }
}

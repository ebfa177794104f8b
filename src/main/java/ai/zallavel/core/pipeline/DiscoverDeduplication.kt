package ai.zallavel.core.pipeline

import ai.zallavel.core.tmdb.TMDBSearchResult

// Shared dedup helper: drops popular items whose id already
// appears in the trending list.
object DiscoverDeduplication {
    fun removeTrendingDuplicates(
        popular: List<TMDBSearchResult>,
        trending: List<TMDBSearchResult>,
    ): List<TMDBSearchResult> {
        // A set makes each lookup constant time; only the id is compared, so items of different
        // media kinds that share an id also count as duplicates.
        val trendingIds = trending.map { it.id }.toSet()
        // Keeps the popular order, and an empty trending list returns every popular item.
        return popular.filter { it.id !in trendingIds }
    }
}

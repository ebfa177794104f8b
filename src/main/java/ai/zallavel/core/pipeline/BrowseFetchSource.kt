package ai.zallavel.core.pipeline

/**
 * Where the next page of a browse (Discover/genre, Recommendations, or a
 * curated list) comes from.
 */
sealed class BrowseFetchSource {
    data class Discover(
        val movieGenres: String?,
        val tvGenres: String?,
        val certificationLte: String?,
        val isAnime: Boolean,
        val originalLanguage: String? = null,
    ) : BrowseFetchSource()

    /**
     * mediaType is passed through unchecked; no set of allowed values is enforced here.
     */
    data class Recommendations(val tmdbId: Int, val mediaType: String) : BrowseFetchSource()

    data class CuratedList(val id: String) : BrowseFetchSource()
}

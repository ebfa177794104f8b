package ai.zallavel.core.tmdb

import org.json.JSONObject

/**
 * Response of a lookup by external id, holding movie and TV matches.
 */
data class FindByExternalIdResponse(
    val movieResults: List<TMDBMovie>?,
    val tvResults: List<TMDBTVSearchResult>?
) {
    /**
     * Get TMDB ID from results (checks both movie and TV).
     */
    fun getFirstTmdbId(): Int? =
        movieResults?.firstOrNull()?.id
            ?: tvResults?.firstOrNull()?.id

    /**
     * Get whether the result is a movie.
     */
    fun isMovie(): Boolean = movieResults?.isNotEmpty() == true

    companion object {
        /**
         * A missing results array leaves that list null rather than empty, so callers must handle
         * both null and empty.
         */
        fun parse(json: JSONObject) = FindByExternalIdResponse(
            movieResults = json.optList("movie_results", TMDBMovie::parse),
            tvResults = json.optList("tv_results", TMDBTVSearchResult::parse),
        )
    }
}

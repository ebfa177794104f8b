/*
 * Holds one page of watchlist results along with the overall page and result counts.
 */
package ai.zallavel.core.arr

data class TMDBWatchlistResponse(
    val page: Int,
    val results: List<TMDBWatchlistResult>,
    val totalPages: Int,
    val totalResults: Int,
)

/*
 * Holds one watchlist entry. Only id and mediaType are always present.
 */
package ai.zallavel.core.arr

data class TMDBWatchlistResult(
    val id: Int,
    val title: String?,
    val name: String?,
    val releaseDate: String?,
    val firstAirDate: String?,
    val posterPath: String?,
    val overview: String?,
    val mediaType: String,
)

package ai.zallavel.core.discover

/**
 * Result for a genre-style search query.
 */
data class GenreSearchMatch(
    val displayName: String,
    val movieGenreId: String,
    val tvGenreId: String?,
    val icon: String,
)

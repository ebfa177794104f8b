package ai.zallavel.core.arr

/**
 * Carries only tmdbId, title and year from a movie; downloadId defaults to null.
 */
data class RadarrHistoryMovieMatch(
    val tmdbId: Int,
    val title: String,
    val year: Int?,
    val downloadId: String? = null,
)

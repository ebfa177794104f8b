package ai.zallavel.core.arr

/**
 * Every field is nullable, so any may be absent from a parse.
 */
data class RadarrParseResult(
    val movieId: Int?,
    val tmdbId: Int?,
    val movieTitle: String?,
    val year: Int?
)

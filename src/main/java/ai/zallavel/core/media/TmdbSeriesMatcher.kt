package ai.zallavel.core.media

/** TMDb series matching by title and optional year. */
interface TmdbSeriesMatcher {
    /**
     * Null when no series matches.
     */
    suspend fun bestSeriesMatchId(title: String, year: Int?): Int?
}

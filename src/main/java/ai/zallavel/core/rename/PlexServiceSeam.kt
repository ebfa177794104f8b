package ai.zallavel.core.rename

/**
 * Rename code reaches Plex only through this interface, so tests can supply their own.
 */
interface PlexServiceSeam {
    fun isConnected(): Boolean

    // Asks Plex to scan the library that holds the given file.
    suspend fun scanLibraryContaining(filePath: String)

    // Looks up a show episode in Plex by title, year, TMDB id, season and episode.
    suspend fun isEpisodeInPlex(
        title: String,
        year: Int?,
        tmdbId: Int,
        season: Int,
        episode: Int
    ): RenamePlexEpisodeLookup

    /**
     * The file name is optional and defaults to null when callers omit it.
     */
    suspend fun isMovieInPlex(title: String, year: Int?, tmdbId: Int, fileName: String? = null): RenamePlexMovieLookup

    // Checks the Plex item's match against the expected TMDB id and corrects it when needed.
    suspend fun correctMatch(ratingKey: String, tmdbId: Int, year: Int?): RenamePlexMatchOutcome
}

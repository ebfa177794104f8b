package ai.zallavel.core.media

/**
 * Unmonitors a title's episodes that are already in the home library.
 */
interface EpisodeUnmonitor {
    /**
     * Both tmdbId and sonarrId are required; year may be null.
     */
    suspend fun unmonitorEpisodesAlreadyInLibrary(title: String, year: Int?, tmdbId: Int, sonarrId: Int)
}

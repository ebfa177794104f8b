package ai.zallavel.core.rename

/**
 * The Radarr operations the rename coordinator needs, behind an interface so
 * they can be replaced in tests.
 */
interface CoordinatorRadarrServiceSeam {
    /**
     * The lookup goes by TMDB id, while unmonitoring goes by the Radarr id.
     */
    suspend fun holdsMovie(tmdbId: Int, connection: CoordinatorRadarrConnection): Boolean
    suspend fun unmonitorMovie(radarrId: Int, connection: CoordinatorRadarrConnection)
    /**
     * Returns whether the blocklist and new search went through.
     */
    suspend fun blocklistAndSearch(tmdbId: Int, connection: CoordinatorRadarrConnection): Boolean
}

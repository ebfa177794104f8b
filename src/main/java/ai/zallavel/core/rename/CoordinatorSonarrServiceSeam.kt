package ai.zallavel.core.rename

/**
 * The Sonarr operations the rename coordinator needs, behind an interface so
 * they can be replaced in tests. [findSeriesId] returns null when no series
 * matches.
 */
interface CoordinatorSonarrServiceSeam {
    /**
     * Null means Sonarr holds no series for this TMDB id, so episode calls must be skipped.
     */
    suspend fun findSeriesId(tmdbId: Int, connection: CoordinatorSonarrConnection): Int?
    suspend fun unmonitorEpisode(
        sonarrId: Int,
        season: Int,
        episode: Int,
        connection: CoordinatorSonarrConnection,
    )

    /**
     * Season and episode numbers are passed through unchanged to Sonarr.
     */
    suspend fun blocklistAndSearchEpisode(
        sonarrId: Int,
        season: Int,
        episode: Int,
        connection: CoordinatorSonarrConnection,
    ): Boolean
}

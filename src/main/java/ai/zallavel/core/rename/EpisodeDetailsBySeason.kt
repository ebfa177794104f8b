/*
 * Retrieves one episode's details by series, season and episode-within-season number.
 */
package ai.zallavel.core.rename

import ai.zallavel.core.tmdb.TMDBClientProtocol
import ai.zallavel.core.tmdb.TMDBEpisode

internal class EpisodeDetailsBySeason(private val tmdb: TMDBClientProtocol, private val seriesId: Int, private val seasonNumber: Int, private val episodeInSeason: Int) {
    /**
     * Uses en-US; nothing is caught, so failures propagate.
     */
    suspend fun fetch(): TMDBEpisode = tmdb.episodeDetails(seriesId, seasonNumber, episodeInSeason, "en-US")
}

/*
 * Fetches one episode's details, passing the season and episode numbers through unchanged.
 */
package ai.zallavel.core.rename

import ai.zallavel.core.tmdb.TMDBClientProtocol
import ai.zallavel.core.tmdb.TMDBEpisode

internal class EpisodeDetailsByMaxSeason(private val tmdb: TMDBClientProtocol, private val seriesId: Int, private val maxSeason: Int, private val parsedEpisode: Int) {
    /**
     * Always requests en-US; client exceptions reach the caller.
     */
    suspend fun fetch(): TMDBEpisode = tmdb.episodeDetails(seriesId, maxSeason, parsedEpisode, "en-US")
}

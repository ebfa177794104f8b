/*
 * Looks up one episode's details by series, season and episode number.
 */
package ai.zallavel.core.rename

import ai.zallavel.core.tmdb.TMDBClientProtocol
import ai.zallavel.core.tmdb.TMDBEpisode

internal class EpisodeDetailsByLastSeason(private val tmdb: TMDBClientProtocol, private val seriesId: Int, private val lastSeasonNumber: Int, private val extrapolatedEpisode: Int) {
    /**
     * The locale is fixed to en-US, and client errors propagate uncaught.
     */
    suspend fun fetch(): TMDBEpisode = tmdb.episodeDetails(seriesId, lastSeasonNumber, extrapolatedEpisode, "en-US")
}

package ai.zallavel.core.rename

import ai.zallavel.core.tmdb.TMDBClientProtocol
import ai.zallavel.core.tmdb.TMDBEpisode

/** Episode details fetch.
 *  Wraps `TMDBClientProtocol.episodeDetails(seriesId, season, episode, "en-US")`. */
suspend fun fetchEpisodeDetails(
    tmdb: TMDBClientProtocol,
    seriesId: Int,
    tmdbSeason: Int,
    tmdbEpisode: Int,
): TMDBEpisode = tmdb.episodeDetails(seriesId, tmdbSeason, tmdbEpisode, "en-US")

package ai.zallavel.core.rename

import ai.zallavel.core.tmdb.TMDBClientProtocol
import ai.zallavel.core.tmdb.TMDBEpisodeGroupList

/** Episode-group list fetch.
 *  Wraps `TMDBClientProtocol.episodeGroups(seriesId, "en-US")`. */
suspend fun fetchEpisodeGroups(
    tmdb: TMDBClientProtocol,
    seriesId: Int,
): TMDBEpisodeGroupList = tmdb.episodeGroups(seriesId, "en-US")

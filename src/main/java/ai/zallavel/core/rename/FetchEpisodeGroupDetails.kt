package ai.zallavel.core.rename

import ai.zallavel.core.tmdb.TMDBClientProtocol
import ai.zallavel.core.tmdb.TMDBEpisodeGroupDetails

/** Episode-group details fetch. */
suspend fun fetchEpisodeGroupDetails(
    tmdb: TMDBClientProtocol,
    groupId: String,
): TMDBEpisodeGroupDetails = tmdb.episodeGroupDetails(groupId, "en-US")

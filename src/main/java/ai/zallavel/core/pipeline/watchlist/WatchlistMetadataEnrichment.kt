/*
 * Runs watchlist metadata enrichment by passing the given TMDB client to
 * WatchlistService.enrichMissingMetadata and suspending until it returns.
 */
package ai.zallavel.core.pipeline.watchlist

import ai.zallavel.core.tmdb.TMDBClientProtocol

import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.runEnrichMissingMetadata(
    service: WatchlistService,
    tmdbClient: TMDBClientProtocol
) {
    service.enrichMissingMetadata(tmdbClient)
}

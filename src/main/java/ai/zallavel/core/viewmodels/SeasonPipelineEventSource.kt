/*
 * Suspending lookups of a season's pipeline events by watchlist item id or TMDB id.
 */
package ai.zallavel.core.viewmodels

/** See [SeasonPipelineEvent]. */
interface SeasonPipelineEventSource {
    suspend fun fetchForWatchlistItem(itemId: String): List<SeasonPipelineEvent>?
    suspend fun fetchByTmdbId(tmdbId: Int): List<SeasonPipelineEvent>?
}

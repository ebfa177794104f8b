/*
 * Calls loadItems directly, so the caller stays suspended until loading finishes.
 */
package ai.zallavel.core.pipeline.watchlist

internal suspend fun WatchlistService.loadItemsOnStart() {
    loadItems()
}

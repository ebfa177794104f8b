package ai.zallavel.core.pipeline.watchlist

import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.pipeline.WatchlistItem
import ai.zallavel.core.pipeline.WatchlistStatus
import ai.zallavel.core.rename.MediaType
import kotlin.random.Random
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

suspend fun WatchlistService.checkForWatchlistUpdates(): List<WatchlistItem> {
    val addedItems = loadItemsIncremental()
    if (addedItems.isNotEmpty()) {
        watchlistNotifications?.sendIfNeeded(addedItems, "WATCHLIST_UPDATE")
        processNewItems(addedItems)
    }
    return addedItems
}

// ── Timers ────────────────────────────────────────────────────────────────────

private suspend fun sleepJittered(from: Double, until: Double) {
    // Converts seconds to milliseconds, so (50.0, 70.0) waits between 50000 and 70000 ms, with the
    // upper bound excluded.
    delay((Random.nextDouble(from, until) * 1000).toLong())
}

/**
 * Starts a loop that wakes about once a minute to retry failed or still-pending watchlist items,
 * one at a time.
 */
fun WatchlistService.startRetryTimer() {
    retryTask = scope.launch {
        while (isActive) {
            sleepJittered(50.0, 70.0)
            if (!isActive) break
            if (watchlistSettings.isHubWorkPausedForDemo()) continue

            // Clear dismissal keys for items the user re-added to the watchlist.
            items
                .filter { it.status == WatchlistStatus.watchlist && isItemDismissed(it) }
                .forEach { item ->
                    val mts = if (item.mediaType == MediaType.movie) "movie" else "show"
                    watchlistSettings.undismissSyncItem(item.tmdbId, mts, item.tvdbId)
                    AppLogger.info("🔓 Retry: cleared dismissed key for '${item.title}' — re-added by user")
                }

            val now = now()
            // Purge exhausted entries older than 30 minutes so items can be re-tried
            recentlyExhaustedItemIds = recentlyExhaustedItemIds.filter { (_, addedAt) ->
                secondsBetween(addedAt, now) < 30 * 60
            }
            val retryItems = items.filter { item ->
                (item.status == WatchlistStatus.failed || item.status == WatchlistStatus.watchlist) &&
                    item.status != WatchlistStatus.unmatchable &&
                    item.id !in retryInProgressIds &&
                    !isItemDismissed(item) &&
                    item.id !in recentlyExhaustedItemIds.keys
            }
            // A cycle is skipped while another processing run is active or no server is enabled.
            if (retryItems.isEmpty() || !hasAnyServerEnabled || isProcessing) continue
            AppLogger.info("Retrying pending items", "WL.1")
            for (item in retryItems) {
                if (!isActive) break
                retryInProgressIds = retryInProgressIds + item.id
                processWatchlistItem(item)
                retryInProgressIds = retryInProgressIds - item.id
                delay(500) // pause between items
            }
        }
    }
}

package ai.zallavel.core.pipeline.watchlist

import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.pipeline.WatchlistItem
import ai.zallavel.core.pipeline.WatchlistStatus
import ai.zallavel.core.server.WatchedKey
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

// Marks a watchlist item as unavailable from Plex: it clears the item's Plex-related state,
// persists the change, and then launches the background cleanup of the item's watched status.
fun WatchlistService.markAsUnavailableFromPlex(item: WatchlistItem) {
    // Immutable mutation helpers — code uses `_items.update {}` + copy-then-set instead
    // of in-place mutation of the captured list reference.
    var changed = false
    // The lambda may be retried if the state changes concurrently, so it sets changed on every
    // path; a stale true from a discarded attempt can't survive.
    _items.update { current ->
        val idx = current.indexOfFirst { it.id == item.id }
        if (idx < 0) {
            changed = false
            current
        } else {
            // Copy before setting the flag so the item held by the old list, and by any reader of
            // it, is never mutated.
            val updated = current[idx].copy().apply { downloadedInPlex = false }
            changed = true
            current.toMutableList().also { it[idx] = updated }
        }
    }
    // Settings are written only when the item was actually in the list; a missing id skips
    // persistence but still clears the counters below.
    if (changed) syncItemsToSettings()
    deviceStateCloudKitManager.downloadFailedRetryCount =
        deviceStateCloudKitManager.downloadFailedRetryCount - WatchlistServiceSliceW2.uuidString(item.id)
    plexRemovalTracker.clearMisses(item.id)
    // Also clear any per-episode miss counters for this item.
    plexRemovalTracker.clearAllEpisodeMisses(item.id)
    // Reset the revert-cycle counter.
    revertCycleCount = revertCycleCount - WatchlistServiceSliceW2.uuidString(item.id)
    persistRevertCycleCount()
    cloudKitManager.invalidatePlexLibraryCache()
    refreshPlexLibraryIndex()

    val unavailableItem = item.copy().apply { downloadedInPlex = false }
    // The item was copied above so the coroutine never sees the caller's instance change after
    // launch.
    scope.launch {
        // Update the UI status first, then run the cleanup.
        updateItemStatus(unavailableItem, WatchlistStatus.unavailable)

        // Cleanup of Plex watched-history records for this item.
        performPlexRemovalCleanup(item)

        val userId = household.userId
        if (item.tmdbId > 0) {
            // Delete the watched status on the server; failures are only logged.
            try {
                watchedStatusServerClient.delete(
                    key = WatchedKey(
                        tmdbId = item.tmdbId,
                        mediaType = item.mediaType.rawValue,
                    ),
                    profileId = userId,
                )
            } catch (c: CancellationException) {
                // Rethrow cancellation so scope cancellation isn't swallowed by the generic
                // handler below.
                throw c
            } catch (e: Exception) {
                AppLogger.warning(
                    "Plex removal: failed to delete watched status for '${item.title}' " +
                        "(tmdb:${item.tmdbId}): ${WatchlistServiceSliceW2.describe(e)}",
                )
            }
            // The local cache is cleared even when the server delete failed.
            plexWatchHistoryService.removeFromLocalCache(item.tmdbId)
        }
    }
}

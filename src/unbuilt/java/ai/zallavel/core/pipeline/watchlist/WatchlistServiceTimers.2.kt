package ai.zallavel.core.pipeline.watchlist

import ai.zallavel.core.pipeline.WatchlistStatus
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

fun WatchlistService.startPeriodicSync() {
    syncTask = scope.launch {
        // Short jittered delay before the first cycle.
        sleepJittered(5.0, 8.0)
        while (isActive) {
            // While offline this rechecks every 30 seconds and skips the jittered wait, and the
            // cycle counter does not advance, so offline time never counts toward the sixth-cycle
            // work.
            if (!networkMonitor.isConnected().value) {
                delay(30_000)
                continue
            }
            // A cycle is skipped, uncounted, while a sync is already running or hub work is
            // paused, but the long wait below still applies.
            if (!isSyncing && !watchlistSettings.isHubWorkPausedForDemo) {
                // At 270–330 seconds per counted cycle, the sixth-cycle work runs roughly every
                // 27–33 minutes.
                periodicSyncCycleCount += 1

                // Every sixth cycle reloads all items and processes the unprocessed ones;
                // the other cycles only check for watchlist updates.
                if (periodicSyncCycleCount % 6 == 0) {
                    loadItems()
                    val unprocessed = items.filter { it.status == WatchlistStatus.watchlist }
                    if (unprocessed.isNotEmpty()) processNewItems(unprocessed)
                } else {
                    checkForWatchlistUpdates()
                }

                // Every sixth cycle refreshes the Plex library index.
                if (periodicSyncCycleCount % 6 == 0) updatePlexLibraryIndex()

                // An item is stuck when it has been downloaded or processing for at least
                // five minutes without showing up in Plex.
                val anyStuck = items.any { item ->
                    (item.status == WatchlistStatus.downloaded || item.status == WatchlistStatus.processing) &&
                        !item.isDownloadedInPlex &&
                        item.dateStatusChanged.secondsBetween(now()) >= 300.0
                }
                val shouldReconcile = periodicSyncCycleCount % 1 == 0 || anyStuck
                if (shouldReconcile) reconcileStuckItems()

                // Every sixth cycle purges stale unavailable items.
                if (periodicSyncCycleCount % 6 == 0) {
                    purgeStaleUnavailableItems()
                }
            }
            // Waits 270 to 330 seconds between cycles.
            sleepJittered(270.0, 330.0)
        }
    }
}

/**
 * Fingerprint of the most recently synced Plex library index, read from and
 * written to [WatchlistService.plexIndexFingerprint].
 */
var WatchlistService.lastSyncedPlexIndexFingerprint: String
    get() = plexIndexFingerprint.loadStored()
    set(value) {
        plexIndexFingerprint.store(value)
    }

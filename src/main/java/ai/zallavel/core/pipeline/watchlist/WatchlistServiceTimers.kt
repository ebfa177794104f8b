/*
 * Runs the watchlist service's background loops and the recovery and indexing passes they drive.
 * Three coroutines start on the service scope: a retry loop, a periodic sync loop and a Plex check
 * loop. Each sleeps a jittered interval and then works on the shared items list and on counters
 * and id sets kept on WatchlistService. The periodic sync calls checkForWatchlistUpdates and
 * reconcileStuckItems, and every sixth cycle it also calls updatePlexLibraryIndex.
 * reconcileStuckItems moves items stuck in processing or downloaded either forward to organized or
 * back to requested, using Plex ids and Radarr/Sonarr status. The Plex loop and
 * updatePlexLibraryIndex upload per-library indexes only when an index fingerprint differs from
 * lastSyncedPlexIndexFingerprint.
 */
package ai.zallavel.core.pipeline.watchlist

import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.media.localizedDescriptionText
import ai.zallavel.core.media.plex.PlexIndexFingerprint
import ai.zallavel.core.media.plex.PlexIndexOutcome
import ai.zallavel.core.media.plex.PlexLaunchRestore
import ai.zallavel.core.media.plex.PlexLibrary
import ai.zallavel.core.media.plex.PlexLibraryItem
import ai.zallavel.core.pipeline.EventSource
import ai.zallavel.core.pipeline.EventType
import ai.zallavel.core.pipeline.PipelineEvent
import ai.zallavel.core.pipeline.Severity
import ai.zallavel.core.pipeline.WatchlistItem
import ai.zallavel.core.pipeline.WatchlistStatus
import ai.zallavel.core.pipeline.polling.markLastGrabAsFailed
import ai.zallavel.core.rename.MediaType
import ai.zallavel.core.rename.RenameSome
import java.time.Instant
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlin.random.Random
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Returns only the items that loadItemsIncremental reports as newly added. When that list is
 * empty, nothing is sent or processed and the empty list is returned. The periodic sync calls this
 * on five of every six cycles.
 */
suspend fun WatchlistService.checkForWatchlistUpdates(): List<WatchlistItem> {
    val addedItems = loadItemsIncremental()
    if (addedItems.isNotEmpty()) {
        // Notification is skipped when watchlistNotifications is null. When it is set, the
        // notification goes out before processing starts, so it reflects the items as they were
        // loaded rather than any status change made by processNewItems.
        watchlistNotifications?.sendIfNeeded(addedItems, "WATCHLIST_UPDATE")
        processNewItems(addedItems)
    }
    return addedItems
}

// ── Timers ────────────────────────────────────────────────────────────────────

private suspend fun sleepJittered(from: Double, until: Double) {
    // The bounds are in seconds and the result is truncated to whole milliseconds. For example, a
    // draw of 61.2345 gives delay(61234). The upper bound is exclusive.
    delay((Random.nextDouble(from, until) * 1000).toLong())
}

fun WatchlistService.startRetryTimer() {
    // Stores the job in retryTask. This function does not check whether a retry loop is already
    // running, so calling it twice starts two loops.
    retryTask = scope.launch {
        while (isActive) {
            // Each pass waits 50 to 70 seconds. The wait comes before any work, so the first retry
            // happens about a minute after start.
            sleepJittered(50.0, 70.0)
            // Cancellation can arrive during the sleep, so it is checked again before any items
            // are touched.
            if (!isActive) break
            // While the demo pause is on, the loop keeps sleeping and skips everything below,
            // including clearing dismissals and purging exhausted entries.
            if (watchlistSettings.isHubWorkPausedForDemo) continue

            // Clear dismissal keys for items the user re-added to the watchlist.
            items
                .filter { it.status == WatchlistStatus.watchlist && isItemDismissed(it) }
                .forEach { item ->
                    val mts = if (item.mediaType == MediaType.movie) "movie" else "show"
                    watchlistSettings.undismissSyncItem(item.tmdbId, mts, item.tvdbId)
                    AppLogger.info("🔓 Retry: cleared dismissed key for '${item.title}' — re-added by user")
                }

            // One timestamp is used for the whole purge, so every entry is aged against the same
            // instant.
            val now = now()
            // Purge exhausted entries older than 30 minutes so items can be re-tried
            recentlyExhaustedItemIds = recentlyExhaustedItemIds.filter { (_, addedAt) ->
                secondsBetween(addedAt, now) < 30 * 60
            }
            // Candidates are failed or watchlist items that are not already being retried, not
            // dismissed and not recently exhausted.
            val retryItems = items.filter { item ->
                (item.status == WatchlistStatus.failed || item.status == WatchlistStatus.watchlist) &&
                    item.status != WatchlistStatus.unmatchable &&
                    item.id !in retryInProgressIds &&
                    !isItemDismissed(item) &&
                    item.id !in recentlyExhaustedItemIds.keys
            }
            // The whole batch is skipped while another processing run is active or no media server
            // is enabled. The loop then waits for the next jittered pass.
            if (retryItems.isEmpty() || !hasAnyServerEnabled || isProcessing) continue
            AppLogger.info("Retrying pending items", "WL.1")
            // Items are processed one at a time, with a half-second gap between them, and the loop
            // stops early on cancellation.
            for (item in retryItems) {
                if (!isActive) break
                // The id is held in retryInProgressIds while processWatchlistItem runs. This keeps
                // the same item out of the retry filter while it is still in flight.
                retryInProgressIds = retryInProgressIds + item.id
                processWatchlistItem(item)
                retryInProgressIds = retryInProgressIds - item.id
                delay(500) // pause between items
            }
        }
    }
}

fun WatchlistService.startPeriodicSync() {
    // Stores the job in syncTask. Each cycle runs at most one reconcile pass.
    syncTask = scope.launch {
        // Short jittered delay before the first cycle.
        sleepJittered(5.0, 8.0)
        while (isActive) {
            // While offline, the loop polls every 30 seconds. Offline iterations do not increase
            // periodicSyncCycleCount, so the every-sixth-cycle schedule counts only cycles that
            // actually ran.
            if (!networkMonitor.isConnected.value) {
                delay(30_000)
                continue
            }
            // A cycle is skipped without counting when a sync is already running or demo mode
            // pauses hub work. The jittered wait below still applies.
            if (!isSyncing && !watchlistSettings.isHubWorkPausedForDemo) {
                // Cycles 6, 12, 18 and so on reach the full-reload, Plex index and purge branches.
                // With waits of 270 to 330 seconds, that is roughly every 27 to 33 minutes.
                periodicSyncCycleCount += 1

                // Every sixth cycle reloads all items and processes the unprocessed ones;
                // the other cycles only check for watchlist updates.
                if (periodicSyncCycleCount % 6 == 0) {
                    // The full reload reprocesses every item still in watchlist status, not only
                    // newly added ones. This catches items that the incremental check missed.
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
                        secondsBetween(item.dateStatusChanged, now()) >= 300.0
                }
                val shouldReconcile = periodicSyncCycleCount % 1 == 0 || anyStuck
                // reconcileStuckItems returns early when no item passes its own stuck test, so
                // calling it on a quiet cycle costs one filter over items.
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
        // The getter reads plexIndexFingerprint on every access. Both the Plex check loop and
        // updatePlexLibraryIndex therefore compare against whichever fingerprint was stored last,
        // by either path.
        plexIndexFingerprint.store(value)
    }

/**
 * An item counts as stuck only in downloaded or processing status, while not yet marked as in
 * Plex, and once its last status change is at least threshold seconds old. For example, with a
 * threshold of 120, an item that changed 90 seconds ago is not stuck.
 */
private fun WatchlistService.isStuck(item: WatchlistItem, now: Instant, threshold: Double): Boolean {
    if (item.status != WatchlistStatus.downloaded && item.status != WatchlistStatus.processing) return false
    if (item.isDownloadedInPlex) return false
    return secondsBetween(item.dateStatusChanged, now) >= threshold
}

/**
 * Reconcile-stuck pass: recovers items left in processing or downloaded without reaching Plex,
 * checking Plex and Radarr/Sonarr and reverting or advancing their status.
 */
internal suspend fun WatchlistService.reconcileStuckItems() {
    // Items younger than 120 seconds are left alone. The later steps add longer thresholds of 900
    // and 1800 seconds on top of this one.
    val stuckThreshold = 120.0
    val now = this.now()
    val stuck = items.filter { isStuck(it, now, stuckThreshold) }
    if (stuck.isEmpty()) return

    // Timestamp refresh
    val staleThreshold = 86400.0
    // An item whose status changed more than a day ago gets its timestamp moved back to exactly
    // 120 seconds before now. For example, an item last changed two days ago becomes 120 seconds
    // old. It is still stuck, but it falls short of the 900-second and 1800-second thresholds
    // below, so this pass does not revert it.
    for (item in stuck) {
        val age = secondsBetween(item.dateStatusChanged, now)
        if (age > staleThreshold) {
            val idx = items.indexOfFirst { it.id == item.id }
            if (idx >= 0) {
                // The changed entry goes into a new list that is assigned back to items. This
                // leaves any earlier list reference unchanged. The stuck list itself still holds
                // the old entries.
                val updated = items[idx].copy()
                updated.dateStatusChanged = now.minusMillis((stuckThreshold * 1000).toLong())
                val newArr = items.toMutableList()
                newArr[idx] = updated
                items = newArr
                AppLogger.info("Stuck item timestamp refreshed", "WL.4")
            }
        }
    }

    // Recomputed from the updated items so that the refreshed timestamps are used. Every later
    // step works from stuckAfter or from items, not from stuck.
    val stuckAfter = items.filter { isStuck(it, now, stuckThreshold) }
    if (stuckAfter.isEmpty()) return

    // Titles are sorted so the summary does not depend on list order. The info line is written
    // only when the set of stuck titles changes, which keeps it from repeating on every cycle.
    val summary = stuckAfter.map { it.title }.sorted().joinToString(",")
    if (summary != lastLoggedStuckSummary) {
        lastLoggedStuckSummary = summary
        AppLogger.info("Checking stuck items", "WL.5")
    }

    // Processing timeout recovery (30 min)
    val processingTimeout = 1800.0
    // Also re-reads the live entry in items. An item that was marked as in Plex after the stuck
    // list was built is therefore skipped.
    val processingItems = stuckAfter.filter { item ->
        item.status == WatchlistStatus.processing &&
            !item.isDownloadedInPlex &&
            !(items.firstOrNull { it.id == item.id }?.isDownloadedInPlex == true) &&
            secondsBetween(item.dateStatusChanged, now) >= processingTimeout
    }

    // One multi-library Plex fetch serves both processing timeout recovery and hard fallback.
    val plexIdsForRecovery = cloudKitManager.fetchPlexLibraryTmdbIds()

    // For each timed-out processing item, the order of checks is: presence in Plex advances it to
    // organized; Radarr or Sonarr status reverts it to downloaded or requested; otherwise it falls
    // through to a plain revert to requested.
    for (item in processingItems) {
        val isMovie = item.mediaType == MediaType.movie
        val tmdbId = item.tmdbId
        val ids = if (isMovie) plexIdsForRecovery.movieIds else plexIdsForRecovery.tvIds
        // A tmdbId of zero or below never matches. Such items go straight to the Radarr/Sonarr
        // checks.
        if (tmdbId > 0 && ids.contains(tmdbId)) {
            markAsAvailableInPlex(item)
            updateItemStatus(
                item,
                WatchlistStatus.organized,
                errorMessage = null,
            )
            AppLogger.info("✅ Processing timeout recovery: '${item.title}' found in Plex — advanced to organized")
            continue
        }

        if (isMovie) {
            val radarrConnection = watchlistSettings.realRadarrConnection
            if (radarrConnection != null && radarrConnection.isConnected) {
                // A null status covers both a failed call and a call that found no movie. In
                // either case the item skips this branch and reaches the generic revert below.
                val status = runCatchingNonCancel { radarrService.fetchMovieStatus(tmdbId, radarrConnection) }
                if (status != null) {
                    if (status.isDownloaded) {
                        // A file exists in Radarr, so the item goes back to downloaded and
                        // renaming can be tried again.
                        updateItemStatus(item, WatchlistStatus.downloaded)
                        AppLogger.warning("🔄 Processing timeout: '${item.title}' has file in Radarr — reverted to downloaded for rename retry")
                    } else {
                        updateItemStatus(item, WatchlistStatus.requested)
                        var searched = true
                        // A failed search is recorded only in the log text. The item stays in
                        // requested either way.
                        try { radarrService.triggerMovieSearch(status.radarrId, radarrConnection) } catch (e: CancellationException) {
                            throw e
                        } catch (_: Exception) {
                            searched = false
                        }
                        AppLogger.warning("🔄 Processing timeout: '${item.title}' has no file in Radarr — reverted to requested, ${if (searched) "triggered search" else "search could not be triggered; the smart grab will retry"}")
                    }
                    continue
                }
            }
        } else {
            val sonarrConnection = watchlistSettings.realSonarrConnection
            val tvdbId = item.tvdbId
            // A show without a tvdbId cannot be looked up in Sonarr, so it falls through to the
            // generic revert.
            if (sonarrConnection != null && sonarrConnection.isConnected && tvdbId != null) {
                val status = runCatchingNonCancel { sonarrService.fetchSeriesStatus(tvdbId, sonarrConnection) }
                if (status != null) {
                    if (status.hasDownloadedEpisodes) {
                        updateItemStatus(item, WatchlistStatus.downloaded)
                        AppLogger.warning("🔄 Processing timeout: '${item.title}' has episodes in Sonarr — reverted to downloaded for rename retry")
                    } else {
                        updateItemStatus(item, WatchlistStatus.requested)
                        // The series id stored on the item takes precedence over the one Sonarr
                        // returns.
                        val seriesId = item.sonarrId ?: status.sonarrId
                        var searched = true
                        try { sonarrService.triggerSeriesSearch(seriesId, sonarrConnection) } catch (e: CancellationException) {
                            throw e
                        } catch (_: Exception) {
                            searched = false
                        }
                        AppLogger.warning("🔄 Processing timeout: '${item.title}' has no episodes in Sonarr — reverted to requested, ${if (searched) "triggered search" else "search could not be triggered; the smart grab will retry"}")
                    }
                    continue
                }
            }
        }

        // Reached when Plex does not have the item and the Radarr/Sonarr step was skipped or
        // returned no status. The item goes back to requested with no search triggered.
        updateItemStatus(item, WatchlistStatus.requested)
        AppLogger.warning("Item stuck in processing, restarted", "WL.6")
    }

    if (processingItems.isNotEmpty()) {
        val n = processingItems.size
        AppLogger.info("🔄 Processing timeout recovery: $n item(s) processed")
    }

    // Reconcile downloaded items against Radarr/Sonarr
    val downloadedAfter = stuckAfter.filter { item ->
        item.status == WatchlistStatus.downloaded &&
            !(items.firstOrNull { it.id == item.id }?.isDownloadedInPlex == true)
    }
    if (downloadedAfter.isNotEmpty()) {
        val rs = radarrService
        val ss = sonarrService

        // A downloaded item is treated as a false download only after 900 seconds (15 minutes) in
        // that status. This is longer than the 120-second stuck threshold.
        val falseDownloadedThreshold = 15 * 60.0  // 15 minutes

        var advancedCount = 0
        var revertedCount = 0
        for (item in downloadedAfter) {
            // Each item's Radarr/Sonarr work is wrapped on its own. A failure is logged at debug
            // level and the loop moves on to the next item.
            try {
                if (item.mediaType == MediaType.movie) {
                    val radarrConnection = watchlistSettings.realRadarrConnection ?: continue
                    if (!radarrConnection.isConnected) continue
                    val status = rs.fetchMovieStatus(item.tmdbId, radarrConnection)
                    // If Radarr reports the file, the item is left in downloaded and waits for
                    // Plex to pick it up.
                    if (status?.isDownloaded == true) continue
                    val radarrId = item.radarrId ?: status?.radarrId

                    val notDownloading = item.status == WatchlistStatus.downloaded &&
                        secondsBetween(item.dateStatusChanged, now) >= falseDownloadedThreshold
                    if (!notDownloading) continue

                    // The revert counter and the failed-grab mark are both keyed by the item id in
                    // uppercase, using Locale.ROOT.
                    val key = item.id.toString().uppercase(Locale.ROOT)
                    statusPollingService.markLastGrabAsFailed(key)
                    // Example: a key at 4 becomes 5. The item is reverted, the count is reset to 0
                    // and a diagnostic is recorded instead of a search. The next revert of that
                    // item starts again at 1.
                    val count = (revertCycleCount[key] ?: 0) + 1
                    revertCycleCount = revertCycleCount + (key to count)

                    updateItemStatus(item, WatchlistStatus.requested)
                    if (count >= 5) {
                        // Hard limit reached, stay at requested
                        revertCycleCount = revertCycleCount + (key to 0)
                        AppLogger.warning("Download recovery cycle limit reached", "WL.7")
                        // Judging by its name, recordSearchDiagnosticIfNone writes the diagnostic
                        // only when the item has none yet.
                        recordSearchDiagnosticIfNone(item, "The last releases left no file")
                    } else {
                        // A search runs only when a Radarr id is known, taken first from the item
                        // and then from the fetched status. The revert to requested happens even
                        // without one.
                        if (radarrId != null) {
                            runCatchingNonCancel { rs.triggerMovieSearch(radarrId, radarrConnection) }
                        }
                        AppLogger.info("Download recovery: no file found, restarting", "WL.7")
                    }
                    revertedCount++
                } else {
                    val sonarrConnection = watchlistSettings.realSonarrConnection ?: continue
                    if (!sonarrConnection.isConnected) continue
                    val tvdbId = item.tvdbId
                    // Without a tvdbId, the only check left is Plex presence. A show found there
                    // advances to organized. Otherwise the item is left as it is.
                    if (tvdbId == null) {
                        val plexId = cloudKitManager.fetchPlexLibraryTmdbIds()
                        if (item.tmdbId > 0 && plexId.tvIds.contains(item.tmdbId)) {
                            markAsAvailableInPlex(item)
                            updateItemStatus(item, WatchlistStatus.organized)
                            advancedCount++
                            AppLogger.info("✅ Arr reconciliation: ${item.title} (tmdb:${item.tmdbId}) has no tvdbId but found in Plex — advancing to organized")
                        }
                        continue
                    }
                    // An exception here is caught by the surrounding per-item handler, unlike the
                    // runCatchingNonCancel calls in the processing recovery.
                    val status = ss.fetchSeriesStatus(tvdbId, sonarrConnection)
                    if (status?.hasDownloadedEpisodes == true) continue
                    val seriesId = item.sonarrId ?: status?.sonarrId

                    val notDownloading = item.status == WatchlistStatus.downloaded &&
                        secondsBetween(item.dateStatusChanged, now) >= falseDownloadedThreshold
                    if (!notDownloading) continue

                    val key = item.id.toString().uppercase(Locale.ROOT)
                    statusPollingService.markLastGrabAsFailed(key)
                    val count = (revertCycleCount[key] ?: 0) + 1
                    revertCycleCount = revertCycleCount + (key to count)

                    updateItemStatus(item, WatchlistStatus.requested)
                    // Same five-revert limit as the movie branch. The count is shared per item key
                    // across passes and saved by persistRevertCycleCount at the end.
                    if (count >= 5) {
                        // Hard limit reached, stay at requested
                        revertCycleCount = revertCycleCount + (key to 0)
                        AppLogger.warning("Download recovery cycle limit reached", "WL.7")
                        recordSearchDiagnosticIfNone(item, "The last releases left no file")
                    } else {
                        if (seriesId != null) {
                            runCatchingNonCancel { ss.triggerSeriesSearch(seriesId, sonarrConnection) }
                        }
                        AppLogger.info("Download recovery: no episodes found, restarting", "WL.7")
                    }
                    revertedCount++
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                AppLogger.debug("Arr reconciliation check failed for '${item.title}': ${e.localizedDescriptionText()}")
            }
        }
        if (advancedCount > 0) {
            // advancedCount is increased only by the no-tvdbId Plex match above, where the item
            // goes to organized.
            AppLogger.info("🔄 Arr reconciliation: $advancedCount item(s) advanced to downloaded via hasFile check")
        }
        if (revertedCount > 0) {
            AppLogger.info("🔄 Arr reconciliation: $revertedCount item(s) reverted to requested (no active download or false download)")
        }
    }

    // Hard stuck-item fallback — 30 minutes for all items
    val hardFallbackTimeout = 1800.0
    // Uses the current items rather than the snapshot, so an item already reverted to requested by
    // an earlier step no longer matches the downloaded status and is skipped.
    val finalStuck = stuckAfter.map { it.id }.toSet()
    val needingHardFallback = items.filter { item ->
        item.id in finalStuck &&
            item.status == WatchlistStatus.downloaded &&
            !item.isDownloadedInPlex &&
            secondsBetween(item.dateStatusChanged, now) >= hardFallbackTimeout
    }
    // After 1800 seconds in downloaded, the item goes to organized if Plex has its tmdbId.
    // Otherwise it is reset to requested, and a search is attempted when Radarr/Sonarr can be
    // reached.
    for (item in needingHardFallback) {
        val isMovie = item.mediaType == MediaType.movie
        val tmdbId = item.tmdbId
        // Reuses the Plex ids fetched once before processing recovery. Anything added to Plex
        // during this pass is not seen until the next reconcile.
        val ids = if (isMovie) plexIdsForRecovery.movieIds else plexIdsForRecovery.tvIds
        if (tmdbId > 0 && ids.contains(tmdbId)) {
            markAsAvailableInPlex(item)
            updateItemStatus(item, WatchlistStatus.organized)
            AppLogger.info("Item found in library after extended wait", "WL.8")
            continue
        }
        // The revert to requested happens before the Radarr/Sonarr calls, so it stands even if
        // both lookup and search fail.
        updateItemStatus(item, WatchlistStatus.requested)

        if (isMovie) {
            val radarrConnection = watchlistSettings.realRadarrConnection
            if (radarrConnection != null && radarrConnection.isConnected) {
                val status = runCatchingNonCancel { radarrService.fetchMovieStatus(tmdbId, radarrConnection) }
                if (status != null) {
                    runCatchingNonCancel { radarrService.triggerMovieSearch(status.radarrId, radarrConnection) }
                    AppLogger.info("Item stuck for extended period, restarted with search", "WL.8")
                    continue
                }
            }
        } else {
            val sonarrConnection = watchlistSettings.realSonarrConnection
            val tvdbId = item.tvdbId
            if (sonarrConnection != null && sonarrConnection.isConnected && tvdbId != null) {
                val status = runCatchingNonCancel { sonarrService.fetchSeriesStatus(tvdbId, sonarrConnection) }
                if (status != null) {
                    val seriesId = item.sonarrId ?: status.sonarrId
                    runCatchingNonCancel { sonarrService.triggerSeriesSearch(seriesId, sonarrConnection) }
                    AppLogger.info("Item stuck for extended period, restarted with search", "WL.8")
                    continue
                }
            }
        }

        AppLogger.info("Item stuck for extended period, restarted", "WL.8")
    }

    // Reached only when some item passed the stuck test after the timestamp refresh. The early
    // returns above exit without saving the counters.
    persistRevertCycleCount()
}

/**
 * Rethrows CancellationException so that coroutine cancellation still propagates, and turns any
 * other Exception into null. A null result can also come from a block that itself returns null.
 * Because the function is inline, the block may call suspend functions from the calling coroutine.
 */
internal suspend inline fun <T> runCatchingNonCancel(block: () -> T): T? {
    return try { block() } catch (e: CancellationException) { throw e } catch (_: Exception) { null }
}

internal fun WatchlistService.stopPlexCheckTimer() {
    // Setting the field to null is what allows startPlexCheckTimer to launch a new loop, because
    // that function returns early while the field is set.
    plexCheckTask?.cancel()
    plexCheckTask = null
}

// Poll loop — entry point. Starts the periodic Plex check once, only for Plex households.
fun WatchlistService.startPlexCheckTimer() {
    // Only one Plex check loop can be started through this function at a time.
    if (plexCheckTask != null) return
    // Plex-disconnected households short-circuit here so we never start the periodic check.
    if (!activeMediaServerStore.current.isPlex) return

    // Each tick fetches every library, may sync the index to the server, then reconciles and emits
    // episode events. After that it waits 1500 to 2100 seconds (25 to 35 minutes).
    plexCheckTask = scope.launch {
        // Phase jitter on loop spin-up.
        sleepJittered(100.0, 140.0)
        while (isActive) {
            // While the Plex integration is disconnected, the tick does nothing but sleep.
            if (plexService.isIntegrationConnected) {
                // Captures the service property once so that the whole tick uses the same
                // instance.
                val plexService = this@startPlexCheckTimer.plexService
                // Pull library list from the service.
                val libs = plexService.libraries.value
                // Fetch every library's items once per tick and partition by library type.
                val itemsByType = mutableMapOf<String, MutableList<PlexLibraryItem>>()
                // Keep each library's original items for the per-library index sync below.
                val libraryItemsForIndex = ArrayList<Pair<PlexLibrary, List<PlexLibraryItem>>>()
                var totalIndexed = 0
                for (lib in libs) {
                    // Cancellation between library fetches ends the launched coroutine at once
                    // instead of finishing the tick.
                    if (!isActive) return@launch
                    try {
                        val libItems = plexService.fetchAllLibraryItems(lib)
                        // Libraries of the same type are merged, so itemsByType["show"] holds the
                        // items from every show library.
                        itemsByType.getOrPut(lib.type) { mutableListOf() }.addAll(libItems)
                        libraryItemsForIndex.add(lib to libItems)
                        totalIndexed += libItems.size
                    } catch (e: Exception) {
                        if (e is CancellationException) throw e
                        AppLogger.debug(
                            "Plex index refresh: failed to index '${lib.title}': " +
                                "${e.localizedDescriptionText()}"
                        )
                    }
                }
                AppLogger.debugOnce(
                    "plex-index-refresh",
                    "Plex index refresh: indexed $totalIndexed item(s) across " +
                        "${libs.size} libraries",
                )

                // If we previously had items but this refresh returned 0, treat it as a
                // transient failure and skip the server sync entirely.
                val totalIndexedLocal = totalIndexed
                // Example: the last good refresh indexed 400 items and this one returns 0, so the
                // server is left untouched. If no good count was ever recorded, an empty refresh
                // still goes through the fingerprint check.
                val skipServerSync = totalIndexedLocal == 0 && lastValidPlexIndexCount > 0
                if (totalIndexedLocal > 0) {
                    lastValidPlexIndexCount = totalIndexedLocal
                } else if (skipServerSync) {
                    AppLogger.debug(
                        "Plex index refresh: 0 items from Plex (previously " +
                            "$lastValidPlexIndexCount) — skipping server sync " +
                            "(transient failure)"
                    )
                }

                // Fingerprint over the entire Plex index. If it matches the most recent
                // successful sync, the per-library sync below is skipped.
                val entries = libraryItemsForIndex.map { (lib, items) ->
                    val tmdbIds = items.mapNotNull { it.tmdbId }
                    PlexIndexFingerprint.Entry(
                        lib.key,
                        lib.type,
                        tmdbIds.size,
                        items.size,
                    )
                }
                // PlexIndexFingerprint.of is given one Entry per library: its key, its type, how
                // many items have a tmdbId, and how many items it has in total. The result is
                // compared with the stored fingerprint as a string.
                val refreshFingerprint = PlexIndexFingerprint.of(entries)

                // Even in this case the episode steps below still run, using the libraries fetched
                // in this tick.
                if (skipServerSync) {
                    // Step 1B skipped: empty fetch — don't overwrite server data.

                    // Episode reconciler still runs below, using the libraries
                    // fetched above.
                } else if (refreshFingerprint != lastSyncedPlexIndexFingerprint) {
                    // Step 1B — sync per-library tmdbIds + titles to the server.
                    val userId = household.userId
                    var libsSynced = 0
                    for ((lib, items) in libraryItemsForIndex) {
                        // Only movie and show libraries are indexed.
                        if (lib.type != "movie" && lib.type != "show") continue
                        val tmdbIds = items.mapNotNull { it.tmdbId }
                        // Titles are lowercased and get "|year" appended when a year is known. For
                        // example, "Heat" from 1995 becomes "heat|1995".
                        val titles = items.map { item ->
                            if (item.year != null) {
                                "${item.title.lowercase()}|${item.year}"
                            } else {
                                item.title.lowercase()
                            }
                        }
                        // A library with no items produces no upload, but it still counts toward
                        // the fingerprint stored below.
                        if (tmdbIds.isEmpty() && titles.isEmpty()) continue
                        cloudKitManager.savePlexLibraryIndex(
                            userId,
                            lib.key,
                            lib.type,
                            tmdbIds,
                            titles,
                            items.size,
                        )
                        libsSynced++
                    }
                    // The fingerprint is stored after the uploads. A save that throws leaves the
                    // old fingerprint in place, so the sync is tried again on the next tick.
                    lastSyncedPlexIndexFingerprint = refreshFingerprint
                    // Clearing the cached library data means the next read fetches the freshly
                    // uploaded index.
                    cloudKitManager.invalidatePlexLibraryCache()
                    // Emit diagnostic only when the count changes, not on every tick.
                    if (libsSynced != lastLoggedPlexRefreshCount) {
                        lastLoggedPlexRefreshCount = libsSynced
                        AppLogger.debug(
                            "Plex index refresh: synced $libsSynced library indexes to server"
                        )
                    }
                }

                // Build tmdbId → PlexLibraryItem map for the show library so episode
                // iteration below can fetch seasons per matching series.
                val showByTmdbId = mutableMapOf<Int, PlexLibraryItem>()
                // Show items without a tmdbId are skipped. If two show items share a tmdbId, the
                // one seen last is kept.
                for (item in itemsByType["show"].orEmpty()) {
                    val tmdb = item.tmdbId ?: continue
                    showByTmdbId[tmdb] = item
                }

                // Step 1.5 — reconcile episode events with the server. Returns the set of
                // series tmdbIds reconciled this tick, so the loops below can skip them.
                val plexEpisodesReconciledTmdbIds = reconcileEpisodeEventsWithServer(
                    showByTmdbId,
                    plexService,
                )

                // Step 2 — first-time episode scan for organized series NOT yet in
                // plexEpisodesSyncedIds and not reconciled this tick.
                val organizedSeries = items.filter {
                    // Limited to organized series and anime that are in Plex and were neither
                    // reconciled this tick nor already present in plexEpisodesSyncedIds. Ids are
                    // compared in uppercase.
                    it.isDownloadedInPlex &&
                        it.status == WatchlistStatus.organized &&
                        (it.mediaType == MediaType.series || it.mediaType == MediaType.anime) &&
                        it.tmdbId !in plexEpisodesReconciledTmdbIds &&
                        it.id.toString().uppercase() !in plexEpisodesSyncedIds
                }
                for (item in organizedSeries) {
                    if (!isActive) return@launch
                    // A series with no matching show item or no ratingKey in this tick's fetch is
                    // skipped until a later tick.
                    val ratingKey = showByTmdbId[item.tmdbId]?.ratingKey ?: continue
                    emitPlexEpisodeEvents(
                        item,
                        ratingKey,
                        plexService,
                        true,
                    )
                }

                // V5 migration: emit movie statusChanged events for existing organized movies.
                // Runs once, then the flag is cleared.
                if (didRunEpisodeEventMigration) {
                    val movies = items.filter {
                        it.isDownloadedInPlex &&
                            it.status == WatchlistStatus.organized &&
                            it.mediaType == MediaType.movie
                    }
                    if (movies.isNotEmpty()) {
                        // Each event takes the item's last status-change time as its timestamp, so
                        // the backfilled history keeps the original times.
                        val events = movies.map { item ->
                            PipelineEvent(
                                watchlistItemId = item.id,
                                tmdbId = item.tmdbId,
                                type = EventType.statusChanged,
                                newStatus = WatchlistStatus.organized,
                                message = "${item.title} — available ${activeMediaServerStore.current.inLibraryPhrase}",
                                timestamp = item.dateStatusChanged,
                                source = EventSource.macos,
                                severity = Severity.info,
                                addedByUserId = item.addedByUserId,
                            )
                        }
                        try {
                            val saved = pipelineEventServerClient.saveBatch(
                                events.map { it.toRecord(household.clientId) },
                            )
                            if (saved) {
                                AppLogger.info(
                                    "V5 migration: backfilled ${events.size} movie " +
                                        "pipeline event(s) to server",
                                )
                            }
                        } catch (e: Exception) {
                            if (e is CancellationException) throw e
                            AppLogger.error(
                                "V5 migration: movie backfill failed: ${e.localizedDescriptionText()}",
                            )
                        }
                    }
                    didRunEpisodeEventMigration = false
                }

                // Step 3 — re-hydrate the episode events index for series already in
                // plexEpisodesSyncedIds, once per tmdbId, without first-sync emission.
                val rehydrateProcessed = mutableSetOf<Int>()
                // The set filter keeps only the first item for each tmdbId. If two watchlist items
                // share a tmdbId, the second one is dropped.
                val syncedSeries = items.filter {
                    it.isDownloadedInPlex &&
                        it.status == WatchlistStatus.organized &&
                        (it.mediaType == MediaType.series || it.mediaType == MediaType.anime) &&
                        // Already fully processed by Step 1.5 reconciliation.
                        it.tmdbId !in plexEpisodesReconciledTmdbIds &&
                        it.id.toString().uppercase() in plexEpisodesSyncedIds
                }.filter { rehydrateProcessed.add(it.tmdbId) }
                for (item in syncedSeries) {
                    if (!isActive) return@launch
                    val ratingKey = showByTmdbId[item.tmdbId]?.ratingKey ?: continue
                    emitPlexEpisodeEvents(
                        item,
                        ratingKey,
                        plexService,
                        true,
                    )
                }
                // Saved on every connected tick, after both episode passes have run.
                persistPlexEpisodeSyncedIds()
            }
            // Jittered wait between ticks.
            sleepJittered(1500.0, 2100.0)
        }
    }
}

// Updates the Plex library index: reads each movie and show library, saves the index when its
// fingerprint changed, and logs a summary.
public suspend fun WatchlistService.updatePlexLibraryIndex(): PlexIndexOutcome {
    // Every early return happens before anything is uploaded, so the outcome tells the caller why
    // no index was written.
    if (!plexService.canReadLibraries) {
        AppLogger.debug("[PlexIndex] Skipping index — Plex is not ready to be read yet")
        return PlexIndexOutcome.NOT_READY
    }
    
    val userId = household.userId
    
    // Get all libraries (movie + show)
    val allLibraries = plexService.libraries.value.filter { 
        it.type == "movie" || it.type == "show"
    }
    
    if (allLibraries.isEmpty()) {
        AppLogger.debug("Library index skipped — no data returned", opCode = "WL.2")
        return PlexIndexOutcome.NO_LIBRARIES
    }
    
    var totalItems = 0
    var totalWithId = 0
    var totalMissing = 0
    var failedLibraries = 0
    
    // Collect all ratingKeys across all libraries
    val allRatingKeys = mutableMapOf<Int, String>()
    
    // Gather every library's data first; the CloudKit uploads wait until the fingerprint
    // shows that the index changed.
    val pending = mutableListOf<PendingPlexIndex>()
    // Each library is fetched in turn. Results are held in pending and uploaded only after every
    // library has been read.
    for (library in allLibraries) {
        try {
            val items = plexService.fetchAllLibraryItems(library)
            
            // Items without a TMDB id are left out of the id list
            val tmdbIds = items.mapNotNull { it.tmdbId }
            // Derive titles from items
            val titles = items.map { item ->
                if (item.year != null) {
                    "${item.title.lowercase()}|${item.year}"
                } else {
                    item.title.lowercase()
                }
            }
            
            totalItems += items.size
            totalWithId += tmdbIds.size
            // Example: a library with 120 items, 112 of them with a tmdbId, adds 120 to
            // totalItems, 112 to totalWithId and 8 to totalMissing.
            totalMissing += items.size - tmdbIds.size
            
            // Collect ratingKeys for this library
            for (item in items) {
                val ratingKey = item.ratingKey
                if (item.tmdbId != null && ratingKey != null && ratingKey.isNotEmpty()) {
                    // The map is keyed by tmdbId, so if the same id appears in more than one
                    // library, the ratingKey from the library read last wins.
                    allRatingKeys[item.tmdbId] = ratingKey
                }
            }
            
            pending += PendingPlexIndex(library.key, library.type, tmdbIds, titles, items.size)
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            // A network blip abandons the whole index pass instead of counting as a failed library.
            if (PlexLaunchRestore.isNetworkBlip(e)) {
                AppLogger.debug("[PlexIndex] Plex unreachable — index pass abandoned", opCode = "WL.2")
                return PlexIndexOutcome.UNREACHABLE
            }
            failedLibraries++
            AppLogger.error("[PlexIndex] Failed to index library ${library.title}: ${e.localizedDescriptionText()}")
            // Continue with other libraries even if one fails
        }
    }
    
    // Safety: don't overwrite valid CloudKit data with empty results
    if (totalItems == 0 && lastValidPlexIndexCount > 0) {
        AppLogger.debug("Library index skipped — empty result detected", opCode = "WL.2")
        return PlexIndexOutcome.NO_LIBRARIES
    }
    
    if (totalItems > 0) {
        lastValidPlexIndexCount = totalItems
    }
    
    // Push the ratingKey index for deeplinks whenever there is one
    if (allRatingKeys.isNotEmpty()) {
        // Pushed on every pass that has any ratingKeys, even when the fingerprint has not changed.
        plexTokenSync.pushRatingKeyIndex(allRatingKeys.toMap())
    }
    
    // The fingerprint covers each library's key, type, id count and item count.
    val fingerprint = PlexIndexFingerprint.of(pending.map { p ->
        PlexIndexFingerprint.Entry(p.libraryKey, p.libraryType, p.tmdbIds.size, p.itemCount)
    })
    // Library indexes are only rewritten when the fingerprint moved since the last sync.
    val indexChanged = fingerprint != lastSyncedPlexIndexFingerprint
    // Writes are spaced one second apart. For example, three libraries take two one-second pauses.
    // The fingerprint is stored only after every write has finished.
    if (indexChanged) {
        pending.forEachIndexed { index, entry ->
            cloudKitManager.savePlexLibraryIndex(
                userId = userId,
                libraryKey = entry.libraryKey,
                libraryType = entry.libraryType,
                tmdbIds = entry.tmdbIds,
                titles = entry.titles,
                totalItemCount = entry.itemCount
            )
            // Stagger library writes
            if (index < pending.size - 1) {
                delay(1000)
            }
        }
        lastSyncedPlexIndexFingerprint = fingerprint
        // Drop the cached library index so the next read fetches the new one.
        cloudKitManager.invalidatePlexLibraryCache()
    }
    // Persist Plex server config only when the index moved. selectedSections holds the numeric
    // keys of all libraries.
    val currentServer = plexService.selectedServer.value
    // Section ids come from every library in the list, not just movie and show libraries. Keys
    // that are not numeric are dropped.
    if (indexChanged && currentServer != null) {
        val sectionIds = plexService.libraries.value.mapNotNull { it.key.toIntOrNull() }
        cloudKitManager.saveOwnerPlexConfig(
            userId = userId,
            machineId = currentServer.id,
            serverName = currentServer.name,
            serverBaseURL = currentServer.baseUrl,
            serverAccessToken = currentServer.accessToken,
            ratingKeyIndex = allRatingKeys.toMap(),
            librarySectionIds = sectionIds
        )
    }
    
    // Summary — only when numbers change
    val currentSummary = "${allLibraries.size}|${totalItems}|${totalWithId}|${totalMissing}|${allRatingKeys.size}|${failedLibraries}"
    if (currentSummary != lastLoggedPlexIndexSummary) {
        lastLoggedPlexIndexSummary = currentSummary
        AppLogger.debug("Library index complete", opCode = "WL.3")
    }

    // Returned even when some or all libraries failed, as long as the empty-result guard above did
    // not apply.
    return PlexIndexOutcome.INDEXED
}

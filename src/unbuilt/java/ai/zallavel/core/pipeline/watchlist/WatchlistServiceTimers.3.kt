package ai.zallavel.core.pipeline.watchlist

import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.media.localizedDescriptionText
import ai.zallavel.core.pipeline.WatchlistItem
import ai.zallavel.core.pipeline.WatchlistStatus
import ai.zallavel.core.pipeline.polling.markLastGrabAsFailed
import ai.zallavel.core.rename.MediaType
import ai.zallavel.core.rename.RenameSome
import java.time.Instant
import java.util.Locale
import java.util.concurrent.CancellationException

/**
 * Only downloaded or processing items that aren't in Plex count. The age check is inclusive, so
 * exactly the threshold counts as stuck.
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
    val stuckThreshold = 120.0
    val now = this.now()
    val stuck = items.filter { isStuck(it, now, stuckThreshold) }
    if (stuck.isEmpty()) return

    // Timestamp refresh
    val staleThreshold = 86400.0
    for (item in stuck) {
        val age = secondsBetween(item.dateStatusChanged, now)
        if (age > staleThreshold) {
            val idx = items.indexOfFirst { it.id == item.id }
            if (idx >= 0) {
                // The list is replaced rather than changed in place, and the item is copied before
                // its timestamp is set.
                val updated = items[idx].copy()
                // The refreshed timestamp is set to now minus 120 s, so the item still meets the
                // stuck threshold and stays in this pass, but every age-based timeout restarts.
                // For example, an item 2 days old becomes 120 s old, so the 30-minute recovery
                // waits about 28 more minutes.
                updated.dateStatusChanged = now.minusMillis((stuckThreshold * 1000).toLong())
                val newArr = items.toMutableList()
                newArr[idx] = updated
                items = newArr
                AppLogger.info("Stuck item timestamp refreshed", "WL.4")
            }
        }
    }

    // Filter again on the updated list, so the passes below see the refreshed timestamps and not
    // the stale ones.
    val stuckAfter = items.filter { isStuck(it, now, stuckThreshold) }
    if (stuckAfter.isEmpty()) return

    // Titles are sorted, so the log fires only when the set of stuck items changes, not when its
    // order does.
    val summary = stuckAfter.map { it.title }.sorted().joinToString(",")
    if (summary != lastLoggedStuckSummary) {
        lastLoggedStuckSummary = summary
        AppLogger.info("Checking stuck items", "WL.5")
    }

    // Processing timeout recovery (30 min)
    val processingTimeout = 1800.0
    val processingItems = stuckAfter.filter { item ->
        item.status == WatchlistStatus.processing &&
            !item.isDownloadedInPlex &&
            !(items.firstOrNull { it.id == item.id }?.isDownloadedInPlex == true) &&
            secondsBetween(item.dateStatusChanged, now) >= processingTimeout
    }

    // One multi-library Plex fetch serves both processing timeout recovery and hard fallback.
    val plexIdsForRecovery = cloudKitManager.fetchPlexLibraryTmdbIds()

    for (item in processingItems) {
        val isMovie = item.mediaType == MediaType.movie
        val tmdbId = item.tmdbId
        val ids = if (isMovie) plexIdsForRecovery.movieIds else plexIdsForRecovery.tvIds
        // A tmdbId of zero or less counts as unknown and never matches Plex.
        if (tmdbId > 0 && ids.contains(tmdbId)) {
            markAsAvailableInPlex(item)
            updateItemStatus(
                item,
                WatchlistStatus.organized,
                searchDiagnostic = RenameSome(null),
                failureReason = RenameSome(null)
            )
            AppLogger.info("✅ Processing timeout recovery: '${item.title}' found in Plex — advanced to organized")
            continue
        }

        if (isMovie) {
            val radarrConnection = watchlistSettings.realRadarrConnection
            if (radarrConnection != null && radarrConnection.isConnected) {
                val status = runCatchingNonCancel { radarrService.fetchMovieStatus(tmdbId, radarrConnection) }
                if (status != null) {
                    if (status.isDownloaded) {
                        updateItemStatus(item, WatchlistStatus.downloaded)
                        AppLogger.warning("🔄 Processing timeout: '${item.title}' has file in Radarr — reverted to downloaded for rename retry")
                    } else {
                        updateItemStatus(item, WatchlistStatus.requested)
                        var searched = true
                        // A failed search doesn't undo the revert to requested. It only changes
                        // the log text.
                        try { radarrService.triggerMovieSearch(status.radarrId, radarrConnection) } catch (e: CancellationException) {
                            throw e
                        } catch (_: Exception) {
                            searched = false
                        }
                        AppLogger.warning("🔄 Processing timeout: '${item.title}' has no file in Radarr — reverted to requested, ${if (searched) "triggered search" else "search could not be triggered; the smart grab will retry"}")
                    }
                    // Skips the generic restart below once Radarr has answered.
                    continue
                }
            }
        } else {
            val sonarrConnection = watchlistSettings.realSonarrConnection
            val tvdbId = item.tvdbId
            if (sonarrConnection != null && sonarrConnection.isConnected && tvdbId != null) {
                val status = runCatchingNonCancel { sonarrService.fetchSeriesStatus(tvdbId, sonarrConnection) }
                if (status != null) {
                    if (status.hasDownloadedEpisodes) {
                        updateItemStatus(item, WatchlistStatus.downloaded)
                        AppLogger.warning("🔄 Processing timeout: '${item.title}' has episodes in Sonarr — reverted to downloaded for rename retry")
                    } else {
                        updateItemStatus(item, WatchlistStatus.requested)
                        // The stored Sonarr id wins over the one fetched now.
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

        // Reached when the Arr service is disconnected, its status can't be fetched, or a series
        // has no tvdbId. The item is restarted without a search.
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

        // 900 s. A downloaded item younger than this is left alone even when Radarr or Sonarr
        // shows no file.
        val falseDownloadedThreshold = 15 * 60.0  // 15 minutes

        var advancedCount = 0
        var revertedCount = 0
        for (item in downloadedAfter) {
            try {
                if (item.mediaType == MediaType.movie) {
                    val radarrConnection = watchlistSettings.realRadarrConnection ?: continue
                    if (!radarrConnection.isConnected) continue
                    val status = rs.fetchMovieStatus(item.tmdbId, radarrConnection)
                    // A file exists in Radarr, so the item stays downloaded and isn't touched.
                    if (status?.isDownloaded == true) continue
                    val radarrId = item.radarrId ?: status?.radarrId

                    val notDownloading = item.status == WatchlistStatus.downloaded &&
                        secondsBetween(item.dateStatusChanged, now) >= falseDownloadedThreshold
                    if (!notDownloading) continue

                    // The key is uppercased with Locale.ROOT, so the revert count and failed-grab
                    // key match no matter what the device locale is.
                    val key = item.id.toString().uppercase(Locale.ROOT)
                    statusPollingService.markLastGrabAsFailed(key)
                    // The counter goes up by one on every revert. Reverts 1 to 4 trigger a new
                    // search. On the 5th, the counter goes back to 0, no search is triggered, and
                    // the item stays requested with a diagnostic.
                    val count = (revertCycleCount[key] ?: 0) + 1
                    revertCycleCount = revertCycleCount + (key to count)

                    updateItemStatus(item, WatchlistStatus.requested)
                    if (count >= 5) {
                        // Hard limit reached, stay at requested
                        revertCycleCount = revertCycleCount + (key to 0)
                        AppLogger.warning("Download recovery cycle limit reached", "WL.7")
                        recordSearchDiagnosticIfNone(item, "The last releases left no file")
                    } else {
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
                    // Without a tvdbId, Sonarr can't be queried, so only Plex is checked. If the
                    // item isn't found there, it stays downloaded and the hard fallback may still
                    // restart it.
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
            AppLogger.info("🔄 Arr reconciliation: $advancedCount item(s) advanced to downloaded via hasFile check")
        }
        if (revertedCount > 0) {
            AppLogger.info("🔄 Arr reconciliation: $revertedCount item(s) reverted to requested (no active download or false download)")
        }
    }

    // Hard stuck-item fallback — 30 minutes for all items
    val hardFallbackTimeout = 1800.0
    val finalStuck = stuckAfter.map { it.id }.toSet()
    // This reads the current list, not the snapshot, so items that earlier passes moved out of
    // downloaded are skipped. Only items still downloaded after 1800 s qualify.
    val needingHardFallback = items.filter { item ->
        item.id in finalStuck &&
            item.status == WatchlistStatus.downloaded &&
            !item.isDownloadedInPlex &&
            secondsBetween(item.dateStatusChanged, now) >= hardFallbackTimeout
    }
    for (item in needingHardFallback) {
        val isMovie = item.mediaType == MediaType.movie
        val tmdbId = item.tmdbId
        val ids = if (isMovie) plexIdsForRecovery.movieIds else plexIdsForRecovery.tvIds
        if (tmdbId > 0 && ids.contains(tmdbId)) {
            markAsAvailableInPlex(item)
            updateItemStatus(item, WatchlistStatus.organized)
            AppLogger.info("Item found in library after extended wait", "WL.8")
            continue
        }
        // The revert happens before any lookup, so the item ends up requested even when no search
        // can be triggered.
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

    // Runs only when stuck items existed, because the early returns skip it.
    persistRevertCycleCount()
}

/**
 * Rethrows cancellation so coroutine cancellation still spreads, and turns any other Exception
 * into null. A null result can't tell a failure apart from a block that returned null. Being
 * inline lets the block suspend.
 */
internal suspend inline fun <T> runCatchingNonCancel(block: () -> T): T? {
    return try { block() } catch (e: CancellationException) { throw e } catch (_: Exception) { null }
}

/**
 * Clearing the reference after cancelling makes a second stop a no-op.
 */
internal fun WatchlistService.stopPlexCheckTimer() {
    plexCheckTask?.cancel()
    plexCheckTask = null
}

package ai.zallavel.core.pipeline.polling

import ai.zallavel.core.arr.SeederPolicy
import ai.zallavel.core.arr.SonarrConnection
import ai.zallavel.core.arr.SonarrSeries
import ai.zallavel.core.arr.SonarrSeriesStatus
import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.pipeline.WatchlistItem
import ai.zallavel.core.pipeline.WatchlistStatus
import ai.zallavel.core.pipeline.watchlist.syncItemsToSettings
import ai.zallavel.core.pipeline.watchlist.updateItemStatus
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.SocketException
import java.net.UnknownHostException
import java.util.concurrent.CancellationException

/**
 * True if the throwable represents a transient connection failure
 * (server unreachable / connection reset) rather than another error,
 * judged by the exception type or by the "Connection failed" /
 * "connection was reset" text in its message.
 */
private fun isConnectionError(e: Throwable): Boolean {
    if (e is InterruptedIOException ||
        e is ConnectException ||
        e is UnknownHostException ||
        e is SocketException
    ) return true
    // Falls back to toString() when the message is null, so the text checks still have something
    // to search.
    val msg = e.message ?: e.toString()
    return msg.contains("Connection failed") || msg.contains("connection was reset")
}

/**
 * Polling logic for Sonarr / Smart Grab.
 *
 * Fetches the full series library in a single API call and matches by TVDB ID.
 * In-flight items whose series has episodes on disk advance to downloaded;
 * requested series with no downloaded episodes trigger a smart grab.
 *
 * If the library fetch fails, `sonarrReachable` is cleared, the failure is
 * logged and the whole poll is skipped for this tick.
 */
suspend fun StatusPollingService.pollSonarr(connection: SonarrConnection, items: List<WatchlistItem>) {
    val allSeries: List<SonarrSeries> =
        try {
            val fetched = sonarrService.fetchAllSeries(connection)
            sonarrReachable = true
            fetched
        } catch (e: CancellationException) {
            // Cancellation is rethrown before the generic catch, so a cancelled poll stops instead
            // of being logged as a failure and clearing sonarrReachable.
            throw e
        } catch (e: Exception) {
            sonarrReachable = false
            val baseMsg = e.message ?: e.toString()
            if (isConnectionError(e)) {
                AppLogger.warning(
                    "Sonarr unreachable — skipping poll for ${items.size} items: $baseMsg"
                )
            } else {
                AppLogger.error("Failed to fetch Sonarr library: $baseMsg")
            }
            // Returning here leaves every item untouched this tick; nothing is resolved, advanced
            // or grabbed.
            return
        }

    // The first series listed for a TVDB ID wins.
    val seriesByTvdbId = LinkedHashMap<Int, SonarrSeries>()
    for (series in allSeries) {
        // putIfAbsent keeps the first series per TVDB ID; later duplicates in the library are
        // ignored.
        seriesByTvdbId.putIfAbsent(series.tvdbId, series)
    }
    val seenTvdbIds = mutableSetOf<Int>()

    for (item in items) {
        // Sonarr identifies series by TVDB ID. Resolution chain:
        //   1. item.tvdbId (already set)
        //   2. TMDB TV external ids
        //   3. Sonarr's lookup-by-tmdb
        // If all three fail the item is skipped for this tick.
        val tvdbId: Int = item.tvdbId
            ?: run {
                // A tmdbId of zero or below cannot be resolved, so both lookups are skipped and
                // the item falls to the skip branch.
                val resolved: Int? = if (item.tmdbId > 0) {
                    val viaTmdb = tmdbClient?.let {
                        // Null when there is no TMDB client, the call throws, or no TVDB ID is
                        // returned; Sonarr's lookup is then tried.
                        tryOrNull { it.tvExternalIds(item.tmdbId)?.tvdbId }
                    }
                    if (viaTmdb != null) {
                        viaTmdb
                    } else {
                        tryOrNull { sonarrService.lookupTvdbId(item.tmdbId, connection) }
                    }
                } else {
                    null
                }
                if (item.tmdbId > 0 && resolved != null) {
                    val list = watchlistService.items
                    // The resolved ID is written to the entry with the same id in the service's
                    // current list; if no such entry exists, nothing is saved, but the ID is still
                    // used for this tick.
                    val idx = list.indexOfFirst { it.id == item.id }
                    if (idx >= 0) {
                        // The copy takes the new tvdbId, replaces the list entry, is synced to
                        // settings and queued for a cloud save.
                        val updated = list[idx].copy()
                        updated.tvdbId = resolved
                        val newList = list.toMutableList().apply { set(idx, updated) }
                        watchlistService.items = newList
                        watchlistService.syncItemsToSettings()
                        watchlistCloudKitManager.debouncedSave(updated)
                        AppLogger.info("Sonarr poll: resolved tvdbId $resolved for ${item.title} (tmdb:${item.tmdbId})")
                    }
                    // Reset the log-suppression set: if we previously failed and
                    // now succeeded, the next failure should log again.
                    loggedNoTvdbIdItems = loggedNoTvdbIdItems - item.id
                    resolved
                } else {
                    // The skip is logged once per item until a later resolution succeeds and
                    // clears it, so the log is not repeated every tick.
                    if (item.id !in loggedNoTvdbIdItems) {
                        loggedNoTvdbIdItems = loggedNoTvdbIdItems + item.id
                        AppLogger.debug("Sonarr poll: skipping ${item.title} — no tvdbId and resolution failed (Plex reconciliation will handle)")
                    }
                    null
                }
            }
            ?: continue

        // Items that share a TVDB ID are handled once per tick; later ones are skipped, so one
        // series is not advanced or grabbed twice.
        if (!seenTvdbIds.add(tvdbId)) continue
        val series = seriesByTvdbId[tvdbId] ?: continue
        // Missing counts default to 0 and a missing status to "unknown".
        val status = SonarrSeriesStatus(
            sonarrId = series.id,
            tvdbId = series.tvdbId,
            title = series.title,
            episodeFileCount = series.episodeFileCount ?: 0,
            episodeCount = series.episodeCount ?: 0,
            totalEpisodeCount = series.totalEpisodeCount ?: 0,
            monitored = series.monitored,
            status = series.status ?: "unknown",
            sizeOnDisk = series.sizeOnDisk,
        )

        // A series with files on disk never reaches the grab step; items with it that are not in
        // flight are left as they are.
        if (status.hasDownloadedEpisodes) {
            if (item.status in WatchlistStatus.inFlightWithArr) {
                // Episodes are on disk: advance the in-flight item to downloaded.
                watchlistService.updateItemStatus(item, WatchlistStatus.downloaded)
                AppLogger.info("Sonarr reconciliation: ${item.title} has ${status.episodeFileCount}/${status.episodeCount} episodes on disk — advancing to downloaded")
            }
            continue
        }

        // Only requested items are grabbed; other statuses are left alone.
        if (item.status != WatchlistStatus.requested) continue
        if (status.hasDownloadedEpisodes) continue

        // Smart grab when enabled (default on); otherwise fall back to the
        // availability seeder tiers when that is enabled.
        if (connection.smartGrabEnabled ?: true) {
            // A null smartGrabEnabled counts as enabled. The fallback below also treats null as
            // enabled.
            attemptSonarrSmartGrab(item, status.sonarrId, connection)
        } else if (connection.availabilityFallbackEnabled ?: true) {
            attemptSonarrSmartGrab(
                item, status.sonarrId, connection,
                availabilityTiers = SeederPolicy.tiers(
                    connection.availabilityFallbackTiers,
                    connection.effectiveMinimumSeeders
                )
            )
        }
    }
}

/**
 * Runs [block], returning null on any failure except cancellation,
 * which is rethrown.
 */
private inline fun <T> tryOrNull(block: () -> T): T? =
    try {
        block()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        null
    }

package ai.zallavel.core.pipeline.watchlist

import ai.zallavel.core.arr.SyncMode
import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.media.mdblist.MDBListConnection
import ai.zallavel.core.pipeline.WatchlistItem
import ai.zallavel.core.pipeline.WatchlistStatus
import ai.zallavel.core.rename.MediaType
import ai.zallavel.core.server.WatchedKey
import java.util.concurrent.CancellationException

suspend fun WatchlistService.purgeStaleUnavailableItems() {
    val nowInstant = now()
    // Items that have been unavailable for at least seven days
    val staleItems = items.filter { item ->
        item.status == WatchlistStatus.unavailable &&
            ageSeconds(nowInstant, item) >= 604800.0
    }

    val userId = household.userId
    for (item in staleItems) {
        // The item leaves the in-memory list and is marked pending deletion before any remote
        // call, so a failure below must undo both through restoreAfterFailedRemoval.
        items = items.filterNot { it.id == item.id }
        pendingDeletionIds = pendingDeletionIds + item.id

        // Record the item as dismissed so sync does not re-import it
        val mediaTypeString = if (item.mediaType == MediaType.movie) "movie" else "show"
        watchlistSettings.dismissSyncItem(
            tmdbId = item.tmdbId,
            mediaType = mediaTypeString,
            tvdbId = item.tvdbId,
        )
        AppLogger.info("Added '${item.title}' to dismissed items — will not be re-imported by sync")

        try {
            // Delete the CloudKit record, pipeline events and watched status for this item
            cloudKitManager.delete(item.id, item.title)
            try {
                // Event and watched-status deletions swallow their own errors, so only a failed
                // CloudKit delete triggers the restore path.
                pipelineEventServerClient.deleteEvents(WatchlistServiceSliceW2.uuidString(item.id))
            } catch (ce: CancellationException) { throw ce } catch (_: Exception) {
                // best-effort
            }
            // A tmdbId of zero or below means no watched-status key can be built, so that deletion
            // is skipped.
            if (item.tmdbId > 0) {
                try {
                    watchedStatusServerClient.delete(
                        WatchedKey(item.tmdbId, item.mediaType.rawValue),
                        userId
                    )
                } catch (ce: CancellationException) { throw ce } catch (_: Exception) { }
            }
            AppLogger.info(
                "Auto-purged stale unavailable item: '${item.title}' " +
                    "(unavailable for ${(ageSeconds(nowInstant, item) / 86400).toInt()}d)"
            )
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: Exception) {
            // Restore the item and remove the dismissed entry so the next cycle can retry.
            restoreAfterFailedRemoval(item)
            // Undismissing keeps the dismissed list consistent with the restored item; otherwise
            // sync would skip it while it still sits in the list.
            watchlistSettings.undismissSyncItem(
                tmdbId = item.tmdbId,
                mediaType = mediaTypeString,
                tvdbId = item.tvdbId,
            )
            AppLogger.error(
                "Failed to purge unavailable item '${item.title}', " +
                    "kept it for the next cycle: ${WatchlistServiceSliceW2.describe(e)}"
            )
        }
    }

    // Persist once after all purges complete.
    if (staleItems.isNotEmpty()) {
        // Runs even if every purge failed, since each failure still rewrote the list through the
        // restore.
        syncItemsToSettings()
    }
}

/**
 * Perform cleanup actions when an item disappears from Plex.
 */
suspend fun WatchlistService.performPlexRemovalCleanup(item: WatchlistItem) {
    // 1) Radarr deletion (movies, TWO_WAY sync mode only)
    val radarrConn = watchlistSettings.realRadarrConnection
    val radarrId = item.radarrId
    if (radarrConn != null &&
        radarrConn.syncMode == SyncMode.TWO_WAY &&
        radarrConn.isConnected() &&
        radarrId != null &&
        item.mediaType == MediaType.movie
    ) {
        try {
            radarrService.deleteMovie(
                id = radarrId,
                connection = radarrConn,
            )
            AppLogger.info("Plex removal: deleted '${item.title}' from Radarr")
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: Exception) {
            AppLogger.warning(
                "Plex removal: failed to delete '${item.title}' from Radarr: ${WatchlistServiceSliceW2.describe(e)}"
            )
        }
    }

    // 2) *arr unmonitor (item still monitored)
    if (!item.isArrUnmonitored) {
        val arrId = if (item.mediaType == MediaType.movie) item.radarrId else item.sonarrId
        // For shows the Sonarr id is passed; the id may be null when the item was never added to
        // an *arr.
        markAsArrUnmonitored(item, arrId = arrId)
    }

    // 3) MDBList removal (remove item from all lists)
    val mdbConn: MDBListConnection? = watchlistSettings.mdblistConnection
    // The early return only skips the MDBList step; Radarr and unmonitor steps have already run.
    if (mdbConn == null || !mdbConn.isConnected()) return
    val mediaTypeString = if (item.mediaType == MediaType.movie) "movie" else "show"
    val removedCount = mdblistService.removeItemFromAllLists(
        mdbConn = mdbConn,
        tmdbId = item.tmdbId,
        mediaType = mediaTypeString,
    )
    if (removedCount > 0) {
        AppLogger.info("Plex removal: removed '${item.title}' from $removedCount MDBList list(s)")
    }
}

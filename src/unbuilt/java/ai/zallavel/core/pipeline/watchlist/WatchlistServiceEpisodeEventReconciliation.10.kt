package ai.zallavel.core.pipeline.watchlist

import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.pipeline.WatchlistItem
import ai.zallavel.core.pipeline.WatchlistStatus
import ai.zallavel.core.pipeline.polling.pollSoon
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update

fun WatchlistService.markAsArrUnmonitored(item: WatchlistItem, arrId: Int? = null) {
    val itemId = item.id
    var updated: WatchlistItem? = null
    // The copy is built inside the lambda so a retried update works from the current list, not a
    // stale one.
    _items.update { list ->
        val idx = list.indexOfFirst { it.id == itemId }
        if (idx < 0) {
            // Reset on every pass because update may rerun this lambda when another writer changes
            // the list first.
            updated = null
            return@update list
        }
        val copy = list[idx].copy()
        copy.arrUnmonitored = true
        updated = copy
        list.toMutableList().also { it[idx] = copy }
    }
    // Nothing is synced or saved when the item is no longer in the list.
    val saved = updated ?: return
    syncItemsToSettings()
    cloudKitManager.debouncedSave(saved)
}

/**
 * Returns true only when Radarr ends up monitoring the item (or already has it with a file); false
 * when there is no connection, no radarrId, or the calls fail.
 */
suspend fun WatchlistService.remonitorMovieAndSearch(item: WatchlistItem, forceSearch: Boolean = false): Boolean {
    val connection = watchlistSettings.realRadarrConnection
    if (connection == null || !connection.isConnected) return false

    try {
        // Resolve radarrId: use stored value, then fall back to status query.
        val status = radarrService.fetchMovieStatus(item.tmdbId, connection)
        // A stored radarrId wins; the status lookup still runs because its monitored and
        // downloaded flags are needed below.
        val radarrId = item.radarrId ?: status?.radarrId

        if (radarrId == null) {
            AppLogger.warning("⚠️ Re-request: could not resolve radarrId for '${item.title}' — cannot re-monitor")
            return false
        }

        // Skipped when forced so a re-grab still searches for a different release.
        if (!forceSearch && status != null && status.monitored && status.isDownloaded) {
            AppLogger.debug("ℹ️ Re-request: '${item.title}' already monitored with a file in Radarr — no search needed")
            clearArrUnmonitored(item, radarrId)
            return true
        }

        // Re-monitor in Radarr first, then trigger the search.
        radarrService.monitorMovie(radarrId, connection)
        radarrService.triggerMovieSearch(radarrId, connection)

        clearArrUnmonitored(item, radarrId)
        setRadarrOnline(true)
        val kind = if (forceSearch) "Re-grab" else "Re-request"
        AppLogger.info("✅ $kind: re-monitored '${item.title}' in Radarr and triggered a search")
        statusPollingService.pollSoon()
        return true
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        AppLogger.warning("⚠️ Re-request: could not re-monitor '${item.title}' in Radarr: ${WatchlistServiceSliceW2.describe(e)}")
        return false
    }
}

suspend fun WatchlistService.performMovieReGrab(item: WatchlistItem) {
    AppLogger.info("Re-grab: '${item.title}' — bypassing the Plex check and asking Radarr for another release")

    // Force the search: a monitored item that already has a file would otherwise skip it.
    val ok = remonitorMovieAndSearch(item, forceSearch = true)

    if (ok) {
        // Clear the request only once Radarr is actually re-searching.
        clearReGrabIntent(item)
        updateItemStatus(item, WatchlistStatus.requested)
    } else {
        // Radarr unreachable — leave the request pending so it can be retried.
        AppLogger.warning("Re-grab: '${item.title}' could not reach Radarr — leaving the request pending for retry")
    }
}

/**
 * Opens a re-grab intent for the item by stamping `reGrabRequestedAt` with the current time.
 * Nothing else on the item is changed.
 */
fun WatchlistService.openReGrabIntentForRejectedRelease(item: WatchlistItem) {
    val itemId = item.id
    var updated: WatchlistItem? = null
    _items.update { list ->
        val idx = list.indexOfFirst { it.id == itemId }
        if (idx < 0) {
            updated = null
            return@update list
        }
        // Stamping a copy rather than the shared instance keeps the old list element unchanged for
        // other readers.
        val copy = list[idx].copy()
        copy.reGrabRequestedAt = now()
        updated = copy
        list.toMutableList().also { it[idx] = copy }
    }
    val saved = updated ?: return
    syncItemsToSettings()
    cloudKitManager.debouncedSave(saved)
}

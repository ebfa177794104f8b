package ai.zallavel.core.pipeline.watchlist

import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.pipeline.WatchlistItem
import ai.zallavel.core.pipeline.WatchlistStatus
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update

/** Flags [item] ready to watch in Plex and pushes that to CloudKit. */
internal suspend fun WatchlistService.markAsAvailableInPlex(item: WatchlistItem) {
    val id = item.id
    var updated: WatchlistItem? = null
    _items
        .update { current ->
            val idx = current.indexOfFirst { it.id == id }
            if (idx >= 0) {
                // The item is copied before mutation so the list held in _items is never altered
                // in place; update may rerun this lambda, and each run starts from a fresh copy.
                val mutable = current[idx].copy()
                mutable.downloadedInPlex = true
                updated = mutable
                current.toMutableList().also { list -> list[idx] = mutable }
            } else {
                // Reset on the miss branch because update can retry, so a value set by an earlier
                // attempt must not survive.
                updated = null
                current
            }
        }
    // An id no longer in the list ends the call with no settings sync and no server save.
    val u = updated ?: return
    syncItemsToSettings(this)
    try {
        cloudKitManager.saveSync(u)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) { // Best-effort save; a failure is ignored.
    }
}

/** Puts a falsely watchable item back into the downloading state, locally and on the server. */
internal suspend fun WatchlistService.revertFalseWatchable(item: WatchlistItem) {
    val id = item.id
    var updated: WatchlistItem? = null
    _items
        .update { current ->
            val idx = current.indexOfFirst { it.id == id }
            if (idx >= 0) {
                val mutable = current[idx].copy()
                mutable.status = WatchlistStatus.downloading
                mutable.downloadedInPlex = false
                mutable.arrUnmonitored = false
                mutable.errorMessage = null
                // The timestamp is reset so the reverted downloading state counts from now.
                mutable.dateStatusChanged = now()
                updated = mutable
                current.toMutableList().also { list -> list[idx] = mutable }
            } else {
                updated = null
                current
            }
        }
    val u = updated ?: return
    syncItemsToSettings(this)
    try {
        cloudKitManager.saveSync(u)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        AppLogger.warning(
            "Reverted '${item.title}' locally but the server save failed: " + WatchlistServiceSliceW2.describe(e)
        )
    }
}

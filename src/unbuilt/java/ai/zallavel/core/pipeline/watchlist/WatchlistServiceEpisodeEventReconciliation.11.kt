package ai.zallavel.core.pipeline.watchlist

import ai.zallavel.core.pipeline.WatchlistItem
import java.time.Instant
import kotlinx.coroutines.flow.update

/** Clears the re-grab request timestamp on the item, if it is still present in the watchlist. */
fun WatchlistService.clearReGrabIntent(item: WatchlistItem) {
    val target = item.id
    var updated: WatchlistItem? = null
    _items.update { items ->
        val index = items.indexOfFirst { it.id == target }
        if (index < 0) {
            // The update may be retried, so drop any result from an earlier attempt.
            updated = null
            return@update items
        }
        // Replaces the element with a modified copy instead of mutating it in place, so the old
        // list state stays unchanged if the update retries.
        val newItem = items[index].copy()
        newItem.reGrabRequestedAt = null
        updated = newItem
        val result = items.toMutableList()
        result[index] = newItem
        result
    }
    // Persistence and the debounced save run outside the update lambda, so a retried update never
    // triggers them twice; an item removed meanwhile leaves updated null and skips both.
    val saved = updated ?: return
    syncItemsToSettings()
    cloudKitManager.debouncedSave(saved)
}

/** Clears ``arrUnmonitored`` and, when given, stores [radarrId]. Only if the item is still present. */
fun WatchlistService.clearArrUnmonitored(item: WatchlistItem, radarrId: Int? = null) {
    val target = item.id
    var updated: WatchlistItem? = null
    _items.update { items ->
        val index = items.indexOfFirst { it.id == target }
        if (index < 0) {
            // The update may be retried, so drop any result from an earlier attempt.
            updated = null
            return@update items
        }
        val newItem = items[index].copy()
        // A null radarrId keeps the stored value rather than clearing it.
        if (radarrId != null) newItem.radarrId = radarrId
        newItem.arrUnmonitored = false
        updated = newItem
        val result = items.toMutableList()
        result[index] = newItem
        result
    }
    val saved = updated ?: return
    syncItemsToSettings()
    cloudKitManager.debouncedSave(saved)
}

// ── Internal ─────────────────────────────────────────────────────────────────

/** Seconds elapsed between the item's last status change and [nowInstant]. */
private fun ageSeconds(nowInstant: Instant, item: WatchlistItem): Double =
    (nowInstant.toEpochMilli() - item.dateStatusChanged.toEpochMilli()) / 1000.0

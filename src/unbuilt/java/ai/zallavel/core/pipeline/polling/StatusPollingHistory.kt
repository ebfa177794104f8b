package ai.zallavel.core.pipeline.polling

import ai.zallavel.core.pipeline.WatchlistStatus
import java.util.UUID
import java.util.concurrent.CancellationException

// Lets coroutine cancellation propagate instead of being swallowed by catch-all handlers.
private fun Throwable.rethrowIfCancellationHistory() {
    if (this is CancellationException) throw this
}

// Maps a history event type to the watchlist status it implies; "grabbed" and unknown events imply none.
fun StatusPollingService.statusForHistoryEvent(eventType: String): WatchlistStatus? =
    when (eventType.lowercase()) {
        "grabbed" -> null
        "downloadfolderimported" -> WatchlistStatus.downloaded
        "downloadfailed" -> WatchlistStatus.failed
        else -> null
    }

// Stores the Radarr id on the matching watchlist item; returns false if no item has the given id.
private fun StatusPollingService.setItemRadarrId(itemId: UUID, value: Int): Boolean {
    // Only the first item with this id is updated.
    val idx = watchlistService.items.indexOfFirst { it.id == itemId }
    if (idx < 0) return false
    // Replaces the whole list with an updated copy instead of mutating in place, so the setter on
    // watchlistService.items runs and readers holding the old list never see a partial change.
    watchlistService.items = watchlistService.items.toMutableList().also {
        it[idx] = it[idx].copy(radarrId = value)
    }
    return true
}

package ai.zallavel.core.pipeline.polling

import ai.zallavel.core.arr.ArrStatusMessage
import ai.zallavel.core.arr.ArrTimestamp
import ai.zallavel.core.arr.RadarrConnection
import ai.zallavel.core.arr.SonarrConnection
import ai.zallavel.core.arr.StallBudget
import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.pipeline.WatchlistStatus
import ai.zallavel.core.pipeline.watchlist.isItemDismissed
import java.time.Instant
import kotlinx.coroutines.launch

/**
 * Log download client warnings from status messages. All messages of a "warning"
 * tracked download status are logged together as one line.
 */
private fun logDownloadClientWarning(trackedDownloadStatus: String?, statusMessages: List<ArrStatusMessage>?) {
    if (trackedDownloadStatus?.lowercase() != "warning") return
    // A null message list on any status counts as empty; a null outer list skips logging.
    val messages = statusMessages?.flatMap { it.messages ?: emptyList() } ?: return
    if (messages.isEmpty()) return
    AppLogger.debug("  ⚠ Download client warning: ${messages.joinToString("; ")}")
}

// MARK: - Safety Net Helpers

/**
 * Seconds since the item was first seen by the tracker or added in the *arr, whichever
 * is longer. A missing or unparsable added date counts as zero.
 */
private fun StatusPollingService.safetyElapsed(firstSeen: Instant, added: String?): Double {
    val now = now()
    val trackerElapsed = secondsBetween(firstSeen, now)
    val arrElapsed = added?.let { ArrTimestamp.date(it) }?.let { secondsBetween(it, now) } ?: 0.0
    // An item re-added to the tracker still counts its full age in the *arr, so the longer of the
    // two spans is used.
    return maxOf(trackerElapsed, arrElapsed)
}

// MARK: - Auto-Removal Follow-Up Helpers

/**
 * Build the follow-up closure for a Radarr movie that was removed from the queue.
 * Returns null when no matching watchlist item needs one. The closure resets the search
 * caches, marks the last grab as failed and starts a background replacement search.
 */
private fun StatusPollingService.radarrRemovalFollowUp(
    movieId: Int,
    queueTmdbId: Int?,
    radarrConnection: RadarrConnection,
): (() -> Unit)? {
    val item = matchedRadarrQueueItem(watchlistService.items, movieId, queueTmdbId) ?: return null
    // Items already organized, already in Plex, or dismissed need no replacement, so no closure is
    // built for them.
    if (item.status == WatchlistStatus.organized || item.isDownloadedInPlex) return null
    if (watchlistService.isItemDismissed(item)) return null

    val itemKey = item.getUuidKey()
    val smartSearchKey = "radarr-smart-$itemKey"
    val availKey = "radarr-avail-$itemKey"
    // The Radarr id is captured here, and the search step is skipped when it is null.
    val rid = item.radarrId

    return {
        // Reset smart-search backoff, availability cache, and candidate cache
        resetBackoff(smartSearchKey)
        resetBackoff(availKey)
        // Both keys are dropped from the candidate map, so the next smart or availability search
        // rebuilds its candidates instead of reusing the ones from the removed grab.
        knownReleaseCandidates = knownReleaseCandidates - smartSearchKey - availKey
        // Mark the last grab for this item as failed
        markLastGrabAsFailed(itemKey)

        // Search Radarr for a replacement, at most once every 300 seconds per key
        if (rid != null) {
            val now = now()
            val triggerKey = StallBudget.key("radarr", rid, item.title)
            val lastTrigger = lastSearchTriggerDate[triggerKey]
            // With no earlier trigger the elapsed time is infinite, so the first search for a key
            // always runs; e.g. a trigger 120s ago gives 120 < 300 and is skipped.
            val elapsed = if (lastTrigger != null) secondsBetween(lastTrigger, now) else Double.POSITIVE_INFINITY
            if (elapsed >= 300.0) {
                // The trigger time is recorded before the search is launched, so a second removal
                // arriving while the search is still running is throttled too.
                lastSearchTriggerDate = lastSearchTriggerDate + (triggerKey to now)
                scope.launch {
                    radarrRemovalSearch(item, triggerKey, rid, radarrConnection)
                }
            } else {
                AppLogger.debug("Skipped duplicate Radarr search for '${item.title}' (last triggered ${elapsed.toInt()}s ago)")
            }
        }
    }
}

/**
 * Build the follow-up closure for a Sonarr series that was removed from the queue.
 * Returns null when no matching watchlist item needs one.
 */
private fun StatusPollingService.sonarrRemovalFollowUp(
    seriesId: Int,
    sonarrConnection: SonarrConnection,
    episode: Pair<Int, Int>?,
): (() -> Unit)? {
    val item = watchlistService.items.firstOrNull { it.sonarrId == seriesId } ?: return null
    if (item.status == WatchlistStatus.organized || item.isDownloadedInPlex) return null
    if (watchlistService.isItemDismissed(item)) return null

    val itemKey = item.getUuidKey()
    val smartSearchKey = "sonarr-smart-$itemKey"
    val sid = item.sonarrId

    return {
        resetBackoff(smartSearchKey)
        // Clear candidate cache entries for this series
        val prefix = "$itemKey-S"
        // The map is replaced only when some key matches, which leaves it unchanged when there is
        // nothing to clear.
        if (knownReleaseCandidates.keys.any { it.startsWith(prefix) }) {
            knownReleaseCandidates = knownReleaseCandidates.filterKeys { !it.startsWith(prefix) }
        }
        // Mark the last grab for this item as failed
        markLastGrabAsFailed(itemKey)

        // Search Sonarr for a replacement, at most once every 300 seconds per key
        if (sid != null) {
            val now = now()
            val triggerKey = StallBudget.key("sonarr", sid, item.title)
            val lastTrigger = lastSearchTriggerDate[triggerKey]
            val elapsed = if (lastTrigger != null) secondsBetween(lastTrigger, now) else Double.POSITIVE_INFINITY
            if (elapsed >= 300.0) {
                lastSearchTriggerDate = lastSearchTriggerDate + (triggerKey to now)
                scope.launch {
                    sonarrRemovalSearch(item, triggerKey, sid, episode, sonarrConnection)
                }
            } else {
                AppLogger.debug("Skipped duplicate Sonarr search for '${item.title}' (last triggered ${elapsed.toInt()}s ago)")
            }
        }
    }
}

package ai.zallavel.core.pipeline.polling

import ai.zallavel.core.arr.IntegrationError
import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.media.localizedDescriptionText
import ai.zallavel.core.pipeline.WatchlistItem
import ai.zallavel.core.pipeline.watchlist.removeFromWatchlist
import ai.zallavel.core.rename.MediaType
import java.util.concurrent.CancellationException

/** Recomputes the combined Radarr/Sonarr protection state and the list of protected items. */
fun StatusPollingService.updateAggregateProtection() {
    // The previous state is captured before recomputing so the transition logs below fire only on
    // a change.
    val wasActive = librarySyncProtectionActive
    librarySyncProtectionActive = radarrProtectionActive || sonarrProtectionActive

    if (librarySyncProtectionActive) {
        val items = mutableListOf<WatchlistItem>()
        // Only items whose addedByDisplayName is exactly "Server Sync" are protected. Series and
        // anime both count under Sonarr and movies under Radarr, so an item lands in the list once
        // at most.
        if (radarrProtectionActive) items.addAll(watchlistService.items.filter { it.mediaType == MediaType.movie && it.addedByDisplayName == "Server Sync" })
        if (sonarrProtectionActive) items.addAll(watchlistService.items.filter { (it.mediaType == MediaType.series || it.mediaType == MediaType.anime) && it.addedByDisplayName == "Server Sync" })
        protectedItems = items
        protectedItemCount = items.size
    } else {
        protectedItems = emptyList()
        protectedItemCount = 0
        // Reset one-shot notification flag so the notification can fire again on re-activation
        hasNotifiedLibrarySyncProtection = false
        // Clear manual dismiss so banner can reappear if re-activated in the future
        librarySyncProtectionDismissed = false
    }

    // Log only on transition start and end, not on every poll cycle
    if (!wasActive && librarySyncProtectionActive) {
        AppLogger.warning("Library sync protection ACTIVATED — ${protectedItemCount} item(s) protected")
    } else if (wasActive && !librarySyncProtectionActive) {
        AppLogger.info("Library sync protection fully DISARMED — servers have content again")
    }
}

/** Sends library sync protection push notification once per activation, only for the household owner. */
internal suspend fun StatusPollingService.sendLibrarySyncProtectionNotification() {
    if (hasNotifiedLibrarySyncProtection) return
    if (!householdManager.isHouseholdOwner) return
    // The flag is set before sending, so a failing or suspended send doesn't cause a second
    // notification in this activation.
    hasNotifiedLibrarySyncProtection = true
    notificationCenterService.sendLibrarySyncProtection(protectedItemCount)
}

/**
 * Manually dismiss the library sync protection banner without acting on it.
 */
fun StatusPollingService.dismissLibrarySyncProtectionBanner() {
    librarySyncProtectionDismissed = true
}

/**
 * Push all protected items back to their respective servers via Radarr/Sonarr add endpoints.
 * Sets [isRestoringToServers] and per-item error tracking.
 */
suspend fun StatusPollingService.restoreProtectedItemsToServers() {
    // This takes a snapshot of the list, so changes to protectedItems made by
    // updateAggregateProtection during the loop don't affect which items are pushed.
    val items = protectedItems
    if (items.isEmpty()) return

    isRestoringToServers = true
    restoreProgress = 0.0
    restoreErrors = emptyList()

    val total = items.size
    var completed = 0
    val ps = watchlistService.watchlistSettings

    for (item in items) {
        try {
            when (item.mediaType) {
                MediaType.movie -> {
                    val conn = ps.realRadarrConnection
                    if (conn != null && conn.isConnected) {
                        radarrService.addMovie(item.tmdbId, conn, true)
                    } else {
                        throw IntegrationError.MissingConfiguration
                    }
                    AppLogger.info("Restore: pushed '${item.title}' back to Radarr")
                }
                MediaType.series, MediaType.anime -> {
                    val conn = ps.realSonarrConnection
                    val tvdbId = item.tvdbId
                    // A series or anime item without a tvdbId can't be added to Sonarr, so it's
                    // counted as a missing-configuration error, the same as a missing connection.
                    if (conn != null && conn.isConnected && tvdbId != null) {
                        val isAnime = item.mediaType == MediaType.anime
                        // The anime preference is only passed for anime restores
                        val pref = if (isAnime) conn.effectiveAnimePreference else null
                        sonarrService.addSeries(
                            item.tmdbId,
                            tvdbId,
                            conn,
                            isAnime,
                            true,
                            item.title,
                            pref,
                        )
                    } else {
                        throw IntegrationError.MissingConfiguration
                    }
                    AppLogger.info("Restore: pushed '${item.title}' back to Sonarr")
                }
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown before the generic catch so a cancelled coroutine stops the
            // loop instead of being recorded as a per-item restore error.
            throw e
        } catch (e: Throwable) {
            val errorMsg = e.localizedDescriptionText()
            restoreErrors = restoreErrors + StatusPollingService.RestoreError(item, errorMsg)
            AppLogger.warning("Restore: failed to push '${item.title}': $errorMsg")
            // Continue with remaining items
        }

        // Progress advances for failed items too, so it always reaches 1.0 once the loop ends.
        // With 4 items, each step adds 0.25.
        completed++
        restoreProgress = completed.toDouble() / total.toDouble()
    }

    isRestoringToServers = false

    // If at least one item succeeded, disarm protection
    if (restoreErrors.size < total) {
        radarrProtectionActive = false
        sonarrProtectionActive = false
        updateAggregateProtection()
        AppLogger.info("Restore complete: ${total - restoreErrors.size}/$total succeeded")
    }
}

/**
 * Remove all protected items from the watchlist, then disarm protection.
 */
suspend fun StatusPollingService.removeProtectedItems() {
    val items = protectedItems
    for (item in items) {
        watchlistService.removeFromWatchlist(item)
        AppLogger.info("Library sync protection: user chose to remove '${item.title}'")
    }

    // Both flags are cleared regardless of which servers the removed items came from.
    // updateAggregateProtection then empties the list and resets the notification and dismiss
    // flags.
    radarrProtectionActive = false
    sonarrProtectionActive = false
    updateAggregateProtection()
}

/** Keep all items and dismiss the banner. */
fun StatusPollingService.keepAllProtectedItems() {
    dismissLibrarySyncProtectionBanner()
    AppLogger.info("Library sync protection: user chose to keep all items — cleanup paused")
}

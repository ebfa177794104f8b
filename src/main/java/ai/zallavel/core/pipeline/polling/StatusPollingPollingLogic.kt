package ai.zallavel.core.pipeline.polling

import ai.zallavel.core.arr.SmartGrabMemory
import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.pipeline.WatchlistStatus
import ai.zallavel.core.rename.MediaType
import java.time.Instant
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * One status cycle: resets per-cycle dedup state, prunes per-item state to current watchlist
 * items, polls Radarr and Sonarr, then persists changed caches.
 */
internal suspend fun StatusPollingService.pollStatusCycle() {
    // Returns before setting polling or lastPollDate, so a paused cycle leaves both untouched.
    if (watchlistService.watchlistSettings.isHubWorkPausedForDemo) return
    polling = true
    // New cycle: drop the per-cycle dedup fingerprints and counters.
    loggedInvalidTransitions = emptySet()
    downloadFailedRetriedThisCycle = emptySet()
    downloadFailedSkipLoggedThisCycle = emptySet()
    smartGrabsThisCycle = 0
    timeoutProbesThisCycle = 0
    // Surface any recoverable episode titles before polling.
    reportRecoverableEpisodeTitles()
    try {
        val trackableItems = watchlistService.items.filter { it.status in WatchlistStatus.inFlightWithArr }

        // Drop cached releases of items no longer in flight; mark dirty only if anything was removed.
        val requestedIds = trackableItems.uuidKeys()
        val beforePruneCount = knownReleaseCandidates.size
        knownReleaseCandidates = SmartGrabMemory.pruned(knownReleaseCandidates, requestedIds)
        if (knownReleaseCandidates.size != beforePruneCount) releaseCandidatesDirty = true

        // Persist any release-candidate change accumulated since the last save, once per poll cycle.
        if (releaseCandidatesDirty) {
            persistReleaseCandidateCache(); releaseCandidatesDirty = false
        }

        // Drop zero-result backoff for items no longer in flight.
        val backoffBefore = zeroResultBackoff.size
        zeroResultBackoff = SmartGrabMemory.pruned(zeroResultBackoff, requestedIds)
        if (zeroResultBackoff.size != backoffBefore) noteBackoffChanged()

        // Prune per-title grab errors and per-item id sets to items still on the watchlist.
        val activeTitles = watchlistService.items.map { it.title }.toSet()
        lastSonarrGrabErrors = lastSonarrGrabErrors.filterKeys { it in activeTitles }
        lastRadarrSmartGrabErrors = lastRadarrSmartGrabErrors.filterKeys { it in activeTitles }
        val activeItemIds = watchlistService.items.map { it.id }.toSet()
        loggedNoTvdbIdItems = loggedNoTvdbIdItems.filter { it in activeItemIds }.toSet()
        unresolvableArrIdItems = unresolvableArrIdItems.filter { it in activeItemIds }.toSet()
        // Per-item retry state keyed by item.id — prune so removed items can't leak.
        unmonitorFailureCounts = unmonitorFailureCounts.filterKeys { it in activeItemIds }
        plexSweepFailureCount = plexSweepFailureCount.filterKeys { it in activeItemIds }

        // Per-item tried-release state keyed by watchlist item UUID — prune stale ids too.
        val activeItemUUIDs = watchlistService.items.uuidKeys()
        // Keyed by UUID while the sets above use item.id, so each prune must use the matching key
        // set.
        failedReleaseTitles = failedReleaseTitles.filterKeys { it in activeItemUUIDs }
        failedReleaseGUIDs = failedReleaseGUIDs.filterKeys { it in activeItemUUIDs }
        lastGrabbedReleaseTitle = lastGrabbedReleaseTitle.filterKeys { it in activeItemUUIDs }
        lastGrabbedReleaseGUID = lastGrabbedReleaseGUID.filterKeys { it in activeItemUUIDs }
        // Dead-grab counters prune with the same rule.
        consecutiveDeadGrabs = consecutiveDeadGrabs.filterKeys { it in activeItemUUIDs }

        if (trackableItems.isNotEmpty()) {
            AppLogger.debugOnce("poll-watchlist-count", "Polling status for ${trackableItems.size} watchlist item(s)")
            val radarrConn = watchlistService.watchlistSettings.realRadarrConnection
            val sonarrConn = watchlistService.watchlistSettings.realSonarrConnection

            // History polls for both services run concurrently; this scope waits for both before
            // the stuck-item pass, so that pass sees any status changes history applied.
            coroutineScope {
                launch { radarrConn?.takeIf { it.isConnected }?.let { pollRadarrHistory(it) } }
                launch { sonarrConn?.takeIf { it.isConnected }?.let { pollSonarrHistory(it) } }
            }

            // Requested items; each parallel branch filters them by its own media types.
            val stuckCandidates = watchlistService.items.filter { it.status == WatchlistStatus.requested }
            // Radarr gets only movies, Sonarr gets series and anime; candidates of any other media
            // type are polled by neither.
            coroutineScope {
                launch { radarrConn?.takeIf { it.isConnected }?.let { pollRadarr(it, stuckCandidates.filter { it.mediaType == MediaType.movie }) } }
                launch { sonarrConn?.takeIf { it.isConnected }?.let { pollSonarr(it, stuckCandidates.filter { it.mediaType == MediaType.series || it.mediaType == MediaType.anime }) } }
            }
            // Runs only when there were trackable items, after both service passes finish.
            emitSmartGrabSummary()
        }

        // Persist backoff state only when something changed.
        if (backoffDirty) { persistBackoffState(); backoffDirty = false }
    } finally {
        // Runs even when a poll throws, so polling never stays true and lastPollDate still
        // advances after a failed cycle.
        polling = false
        lastPollDate = Instant.now()
    }
}

/*
 * Holds the polling service's persisted bookkeeping: Plex-confirmed episodes, re-grab windows,
 * stall ledger, processed history ids, zero-result search backoff, release candidates and the
 * downloading status moves. Most functions replace an immutable map or set on the service with a
 * new one and save it to its cache straight away. Release candidates and history ids instead raise
 * a dirty flag that a later persist call clears. Several properties only forward to
 * deviceStateCloudKitManager or defaults. Backoff is a per-key counter that the record functions
 * raise, shouldSkipDueToBackoff reads and resetBackoff removes.
 */
package ai.zallavel.core.pipeline.polling

import ai.zallavel.core.arr.MediaServerServiceBase
import ai.zallavel.core.arr.ReGrabWindows
import ai.zallavel.core.arr.SmartGrabMemory
import ai.zallavel.core.arr.StallLedger
import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.logging.LogLevel
import ai.zallavel.core.pipeline.DownloadingStatusPlan
import ai.zallavel.core.pipeline.WatchlistItem
import ai.zallavel.core.pipeline.WatchlistStatus
import ai.zallavel.core.pipeline.watchlist.clearSearchDiagnostic
import ai.zallavel.core.pipeline.watchlist.updateItemStatus

import java.time.Duration
import java.time.Instant
import java.util.concurrent.CancellationException

internal fun StatusPollingService.persistPlexConfirmedEpisodes() {
    // Plex confirmations are kept for 7 days.
    val cutoff = now().minusMillis(604_800_000L)
    // The comparison is strict, so a confirmation stamped exactly at the cutoff is dropped as
    // well.
    plexConfirmedTimestamps = plexConfirmedTimestamps.filterValues { it > cutoff }
    // The key set is rebuilt from the surviving timestamps so the two collections never disagree.
    plexConfirmedEpisodes = plexConfirmedTimestamps.keys.toSet()
    plexConfirmedEpisodesCache.save(StatusPollingService.PlexConfirmedEpisodesCache(plexConfirmedTimestamps))
}

/**
 * Reusing the re-grab window key lets a window key be looked up directly in plexConfirmedEpisodes.
 */
internal fun StatusPollingService.Companion.plexGateKey(sonarrId: Int, season: Int, episode: Int): String = ReGrabWindows.key(sonarrId, season, episode)

/**
 * Opens a window stamped now and saves it, then drops any Plex confirmation for the same episode
 * so an earlier confirmation no longer counts for it.
 */
internal fun StatusPollingService.beginReGrabWindow(sonarrId: Int, season: Int, episode: Int) {
    val key = StatusPollingService.plexGateKey(sonarrId, season, episode)
    reGrabWindows.open(key, now())
    reGrabWindowCache.save(reGrabWindows)
    if (plexConfirmedEpisodes.contains(key)) {
        plexConfirmedTimestamps = plexConfirmedTimestamps - key
        plexConfirmedEpisodes = plexConfirmedEpisodes - key
        // Persisting also reapplies the 7-day prune before saving.
        persistPlexConfirmedEpisodes()
    }
}

internal fun StatusPollingService.hasOpenReGrabWindow(key: String): Boolean {
    // The current time is read separately for the check and for the prune.
    val open = reGrabWindows.isOpen(key, now())
    // Pruning runs only when this key is closed, and the cache is written only when prune returns
    // true.
    if (!open && reGrabWindows.prune(now())) {
        reGrabWindowCache.save(reGrabWindows)
    }
    return open
}

internal fun StatusPollingService.persistMissingSearchedEpisodes() {
    // Each Instant is truncated to ISO8601_UNIT before formatting, so the saved strings carry no
    // finer precision.
    val serialized = missingSearchedEpisodes.mapValues { StatusPollingService.ISO8601.format(it.value.truncatedTo(StatusPollingService.ISO8601_UNIT)) }
    missingSearchedEpisodesCache.save(serialized)
}

/**
 * History dates are not stored here; reads and writes pass straight through to the device state
 * manager.
 */
internal var StatusPollingService.lastRadarrHistoryDate: Instant
    get() = deviceStateCloudKitManager.lastRadarrHistoryDate
    set(value) {
        deviceStateCloudKitManager.lastRadarrHistoryDate = value
    }

internal var StatusPollingService.lastSonarrHistoryDate: Instant
    get() = deviceStateCloudKitManager.lastSonarrHistoryDate
    set(value) {
        deviceStateCloudKitManager.lastSonarrHistoryDate = value
    }

/** Write both processed-id sets, only when they changed since the last write. */
internal fun StatusPollingService.persistProcessedHistoryIds() {
    if (!historyIdsDirty) return
    StatusPollingService.persistSet(processedRadarrHistoryIds, "processedRadarrHistoryIds", defaults)
    StatusPollingService.persistSet(processedSonarrHistoryIds, "processedSonarrHistoryIds", defaults)
    // Clearing the flag means later calls skip both writes until new ids mark the sets dirty
    // again.
    historyIdsDirty = false
}

internal var StatusPollingService.lastEnforcedAnimePreference: String?
    get() {
        // The manager stores an empty string for "none", so an explicitly set empty string also
        // reads back as null.
        val pref = deviceStateCloudKitManager.lastEnforcedAnimePreference
        if (pref.isEmpty()) return null
        return pref
    }
    set(value) {
        deviceStateCloudKitManager.lastEnforcedAnimePreference = value ?: ""
    }

/**
 * These three trackers are pass-through properties; every assignment replaces the whole map in the
 * manager.
 */
internal var StatusPollingService.stalledDownloadTracker: Map<String, Instant>
    get() = deviceStateCloudKitManager.stalledDownloadTracker
    set(value) {
        deviceStateCloudKitManager.stalledDownloadTracker = value
    }

internal var StatusPollingService.downloadStartTracker: Map<String, Instant>
    get() = deviceStateCloudKitManager.downloadStartTracker
    set(value) {
        deviceStateCloudKitManager.downloadStartTracker = value
    }

internal var StatusPollingService.downloadFailedRetryCount: Map<String, Int>
    get() = deviceStateCloudKitManager.downloadFailedRetryCount
    set(value) {
        deviceStateCloudKitManager.downloadFailedRetryCount = value
    }

/**
 * Stored as a Long under a versioned key; any nonzero value reads as true, and commit writes
 * before returning.
 */
internal var StatusPollingService.didRepairFalseUnmonitorFlags: Boolean
    get() = defaults.getLong("didRepairFalseUnmonitorFlags_v1", 0L) != 0L
    set(value) {
        defaults.edit()
            .putLong("didRepairFalseUnmonitorFlags_v1", if (value) 1L else 0L)
            .commit()
    }

/**
 * Move the items this backend owns to downloading, or back to requested, as
 * [DownloadingStatusPlan] decides, and log each move.
 */
internal suspend fun StatusPollingService.applyDownloadingStatus(
    downloadingArrIds: Set<Int>,
    queueIsComplete: Boolean,
    arrId: (WatchlistItem) -> Int?,
    owns: (WatchlistItem) -> Boolean
) {
    // The plan is computed once from a snapshot of only the items this backend owns.
    val items = watchlistService.items.filter(owns)
    val plan = DownloadingStatusPlan.plan(
        items.map { DownloadingStatusPlan.Candidate(it.id, it.status, arrId(it), it.isDownloadedInPlex) },
        downloadingArrIds,
        queueIsComplete
    )
    for (id in plan.start) {
        // Each id is looked up again in the current items, and an id no longer present is skipped.
        val item = watchlistService.items.firstOrNull { it.id == id } ?: continue
        watchlistService.updateItemStatus(item, WatchlistStatus.downloading)
        AppLogger.info("Downloading: '${item.title}' — release is in the queue")
    }
    for (id in plan.revert) {
        val item = watchlistService.items.firstOrNull { it.id == id } ?: continue
        watchlistService.updateItemStatus(item, WatchlistStatus.requested)
        AppLogger.info("Back to queued: '${item.title}' — its download left the queue without importing")
    }
}

/**
 * Log once per backend how many of its queue rows carried the id that drives the
 * Downloading badge. Empty queues log nothing.
 */
internal fun StatusPollingService.Companion.reportQueueIdCoverage(service: String, rows: Int, withId: Int) {
    // A zero or negative row count returns before anything is logged.
    if (rows <= 0) return
    // The once-key includes the service name, so each backend logs separately; with 7 of 10 rows
    // the suffix is appended, with 10 of 10 it is not.
    AppLogger.infoOnce(
        "queue-id-coverage-$service",
        "$service queue: $withId of $rows row(s) carried the id the Downloading badge needs" +
        (if (withId == rows) "" else " — the rest place no badge")
    )
}

/** Smart polling: returns activePollingInterval when there's tracked work, idlePollingInterval when idle. */
internal val StatusPollingService.effectivePollingInterval: Double
    get() {
        // Any status outside this set counts as idle.
        val transitionalStatuses = setOf(
            WatchlistStatus.watchlist,
            WatchlistStatus.requested,
            WatchlistStatus.downloading,
            WatchlistStatus.downloaded,
            WatchlistStatus.processing
        )
        // Active downloads alone are enough to keep the active interval.
        val hasActiveWork = activeDownloads.isNotEmpty() ||
            watchlistService.items.any { it.status in transitionalStatuses }
        return if (hasActiveWork) activePollingInterval else idlePollingInterval
    }

/** Count a smart grab for this cycle and clear the item's search diagnostic. */
internal suspend fun StatusPollingService.recordSmartGrab(item: WatchlistItem) {
    smartGrabsThisCycle++
    watchlistService.clearSearchDiagnostic(item)
}

// MARK: - Persistence

internal fun StatusPollingService.persistStallBudget() {
    // Each entry's count and lastSeen are copied into a StallEntry for saving.
    stalledRemovalBudgetCache.save(
        stalledRemovalCount.mapValues { entry ->
            StatusPollingService.StallEntry(entry.value.count, entry.value.lastSeen)
        }
    )
}

internal fun StatusPollingService.persistUnimportableFirstSeen() {
    unimportableFirstSeenCache.save(unimportableFirstSeen)
}

internal fun StatusPollingService.clearUnimportableFirstSeen(trackerKey: String) {
    // An absent key returns early, so no write happens.
    if (!unimportableFirstSeen.containsKey(trackerKey)) return
    unimportableFirstSeen = unimportableFirstSeen - trackerKey
    persistUnimportableFirstSeen()
}

/** Record the download in the stall ledger; an id that doesn't normalize is ignored. */
internal fun StatusPollingService.recordInStallLedger(downloadId: String?) {
    // Only the normalization check uses the normalized form; the raw id is passed to recording.
    if (StallLedger.normalized(downloadId) == null) return
    stalledDownloadLedger =
        StallLedger.recording(stalledDownloadLedger, downloadId, now())
    stalledDownloadLedgerCache.save(stalledDownloadLedger)
}

internal fun StatusPollingService.clearFromStallLedger(downloadId: String?) {
    val id = StallLedger.normalized(downloadId) ?: return
    // Nothing to remove: skip the write.
    if (!stalledDownloadLedger.containsKey(id)) return
    stalledDownloadLedger = stalledDownloadLedger - id
    stalledDownloadLedgerCache.save(stalledDownloadLedger)
}

/** Whether a search for [cacheKey] should be skipped while its zero-result backoff is active. */
internal fun StatusPollingService.shouldSkipDueToBackoff(cacheKey: String): Boolean {
    // A key with no entry is never skipped.
    val backoff = zeroResultBackoff[cacheKey] ?: return false
    if (backoff.count < 3) return false  // first 3 checks always run with no interval
    // Once capped (count >= 15) the item is retried once a day. The count drops to one
    // below the cap, so the next failure puts it back at the cap.
    if (backoff.count >= 15) {
        val hoursSinceLastCheck = Duration.between(backoff.lastCheck, now()).toMillis() / 1000.0 / 3600
        if (hoursSinceLastCheck >= 24.0) {
            // After this reset, a check with count 14 uses the 8-hour interval from now, so if no
            // new result is recorded the next search waits 8 hours rather than 24.
            zeroResultBackoff = zeroResultBackoff +
                (cacheKey to StatusPollingService.BackoffEntry(14, now()))
            persistBackoffState()
            return false
        }
        return true
    }
    // 5 minutes times 3^n, capped at 8 hours.
    val exponent = minOf(backoff.count - 3, 5)
    val interval = 300.0 * Math.pow(3.0, exponent.toDouble())
    val cappedInterval = minOf(interval, 28800.0)
    // Elapsed time is measured from the last recorded check, not from when the search ran.
    val elapsed = Duration.between(backoff.lastCheck, now()).toMillis() / 1000.0
    return elapsed < cappedInterval
}

internal fun StatusPollingService.persistBackoffState() {
    // Each entry's count and lastCheck are copied into a fresh BackoffEntry for the cache.
    val serializable = zeroResultBackoff.mapValues {
        StatusPollingService.BackoffEntry(it.value.count, it.value.lastCheck)
    }
    zeroResultBackoffCache.save(serializable)
}

internal fun StatusPollingService.persistServerErrors() {
    // Each entry's count and lastError are copied into a ServerErrorEntry for saving.
    val serializable = smartGrabServerErrors.mapValues {
        StatusPollingService.ServerErrorEntry(it.value.count, it.value.lastError)
    }
    serverErrorCache.save(serializable)
}

// Persist the backoff map right away and clear its dirty flag.
internal fun StatusPollingService.noteBackoffChanged() {
    persistBackoffState()
    // Because the map is saved immediately, the dirty flag is cleared even if another path had set
    // it.
    backoffDirty = false
}

/** A search ran and found nothing. */
internal fun StatusPollingService.recordZeroResult(cacheKey: String) {
    val existing = zeroResultBackoff[cacheKey]
    zeroResultBackoff = zeroResultBackoff +
        (cacheKey to StatusPollingService.BackoffEntry((existing?.count ?: 0) + 1, now()))
    noteBackoffChanged()
}

/** A smart grab rejected every candidate. */
internal fun StatusPollingService.recordTotalRejectionResult(cacheKey: String) {
    val existing = zeroResultBackoff[cacheKey]
    // The count is raised to at least 6: with no entry it becomes 6, whose interval is 300 × 27 =
    // 8100 s; from 10 it becomes 11.
    val newCount = maxOf(existing?.count ?: 0, 5) + 1
    zeroResultBackoff = zeroResultBackoff +
        (cacheKey to StatusPollingService.BackoffEntry(newCount, now()))
    noteBackoffChanged()
}

/**
 * The backend stopped answering. The count is raised to at least 4, and a warning is
 * logged once it reaches the cap.
 */
internal fun StatusPollingService.recordTimeoutResult(cacheKey: String) {
    val existing = zeroResultBackoff[cacheKey]
    // With no entry the count becomes 4, so the next search waits 300 × 3 = 900 s.
    val newCount = maxOf(existing?.count ?: 0, 3) + 1
    zeroResultBackoff = zeroResultBackoff +
        (cacheKey to StatusPollingService.BackoffEntry(newCount, now()))
    noteBackoffChanged()
    // Each further timeout at or above 15 logs the warning again, including after the daily reset
    // to 14.
    if (newCount >= 15) {
        AppLogger.warning(
            "Backoff at its cap for '$cacheKey' after $newCount consecutive failures. "
            + "It is now retried once a day until it succeeds or its status changes."
        )
    }
}

/** Clear all backoff state for a key. */
internal fun StatusPollingService.resetBackoff(cacheKey: String) {
    // With the entry gone, shouldSkipDueToBackoff returns false on the next check.
    zeroResultBackoff = zeroResultBackoff - cacheKey
    noteBackoffChanged()
}

/** Record release candidates, marking the cache dirty only when something changed. */
internal fun StatusPollingService.noteReleaseCandidates(candidates: Set<String>, `for`: String) {
    val key = `for`
    // An equal set leaves the map and the dirty flag untouched.
    if (knownReleaseCandidates[key] == candidates) return
    knownReleaseCandidates = knownReleaseCandidates + (key to candidates)
    releaseCandidatesDirty = true
}

/** Forget release candidates for a key, marking the cache dirty only when it was present. */
internal fun StatusPollingService.forgetReleaseCandidates(itemKey: String) {
    val before = knownReleaseCandidates.size
    knownReleaseCandidates = SmartGrabMemory.forgetting(
        knownReleaseCandidates, itemKey)
    // A changed size is the only sign that forgetting removed something; only then is the cache
    // marked dirty.
    if (knownReleaseCandidates.size != before) {
        releaseCandidatesDirty = true
    }
}

internal fun StatusPollingService.persistReleaseCandidateCache() {
    // Stored as lists, not sets.
    val serializable = knownReleaseCandidates.mapValues { it.value.toList() }
    releaseCandidatesCache.save(serializable)
}

internal fun StatusPollingService.emitSmartGrabSummary() {
    // Each summary is logged with the joined titles as its value, then its list is emptied so the
    // next cycle starts fresh.
    if (radarrNoCandidatesTitles.isNotEmpty()) {
        val titles = radarrNoCandidatesTitles.joinToString(", ")
        val message = "Radarr smart grab: no candidates for ${radarrNoCandidatesTitles.size} title(s): $titles"
        AppLogger.logOnceByValue("radarr-no-candidates-summary", titles, LogLevel.DEBUG, message)
        radarrNoCandidatesTitles = emptyList()
    }
    if (sonarrNoViableTitles.isNotEmpty()) {
        val titles = sonarrNoViableTitles.joinToString(", ")
        val message = "Sonarr smart grab: no viable releases for ${sonarrNoViableTitles.size} title(s): $titles"
        AppLogger.logOnceByValue("sonarr-no-viable-summary", titles, LogLevel.DEBUG, message)
        sonarrNoViableTitles = emptyList()
    }
}

internal suspend fun StatusPollingService.serviceRespondsNow(
    service: MediaServerServiceBase,
    serverURL: String,
    connectionId: String
): Boolean =
    try {
        // A failure while fetching the API key also ends in false, the same as a failed connection
        // test.
        val apiKey = service.getAPIKey(connectionId)
        service.testConnection(serverURL, apiKey)
    } catch (e: CancellationException) {
        // Parent scope cancellation must propagate, not silently masquerade as "down".
        throw e
    } catch (e: Throwable) {
        // Every other error, whatever its cause, is reported as the service not responding.
        false
    }

/**
 * Always returns false, so callers never see a cooldown.
 */
internal fun StatusPollingService.isCloudKitCoolingDown(): Boolean = false

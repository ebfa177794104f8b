/*
 * Polls Sonarr and Radarr download history and turns each new event into watchlist changes: status
 * updates to downloaded or failed, automatic re-searches after failed downloads, removal of
 * rejected grabs from the queue, re-unmonitoring, and a file-size check on Radarr imports. Both
 * pollers follow the same path: return while the service's circuit breaker is open, fetch records
 * newer than the stored high-water date, drop already-processed or older records, match each
 * record to a watchlist item, apply one action and mark the record processed. They share state on
 * StatusPollingService: retry counters, per-cycle sets, cooldown timestamps, last grabbed release
 * titles, stall budgets and processed-id sets. The processed ids are persisted at the end of each
 * successful non-empty poll. Any exception other than cancellation marks the service unreachable
 * and counts toward its circuit breaker.
 */
package ai.zallavel.core.pipeline.polling

import ai.zallavel.core.arr.DubReleaseTitle
import ai.zallavel.core.arr.FailedDownloadSearch
import ai.zallavel.core.arr.PostImportSizeCheck
import ai.zallavel.core.arr.RadarrConnection
import ai.zallavel.core.arr.RadarrHistoryRecord
import ai.zallavel.core.arr.SonarrConnection
import ai.zallavel.core.arr.SonarrHistoryRecord
import ai.zallavel.core.arr.StallBudget
import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.media.localizedDescriptionText
import ai.zallavel.core.media.plex.PostImportMonitoring
import ai.zallavel.core.pipeline.DownloadFailure
import ai.zallavel.core.pipeline.WatchlistStatus
import ai.zallavel.core.pipeline.watchlist.markAsArrUnmonitored
import ai.zallavel.core.pipeline.watchlist.markAsRetryExhausted
import ai.zallavel.core.pipeline.watchlist.syncItemsToSettings
import ai.zallavel.core.pipeline.watchlist.updateItemStatus
import ai.zallavel.core.rename.MediaType
import ai.zallavel.core.rename.RenameSome
import java.time.Duration
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref

// Lets coroutine cancellation propagate instead of being swallowed by catch-all handlers.
private fun Throwable.rethrowIfCancellationHistory() {
    // Every catch block in this file calls this first, so a cancelled poll stops right away. It is
    // not logged or counted as a Sonarr or Radarr failure.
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
    // indexOfFirst gives -1 when the item has left the watchlist, for example after being removed
    // while the poll was running.
    val idx = watchlistService.items.indexOfFirst { it.id == itemId }
    if (idx < 0) return false
    // Builds a new list holding a copy of the item with the new id and reassigns items, rather
    // than changing the element in place.
    watchlistService.items = watchlistService.items.toMutableList().also {
        it[idx] = it[idx].copy(radarrId = value)
    }
    return true
}

/** Fetch Sonarr download history and match events to watchlist items by sonarrId or tvdbId. */
suspend fun StatusPollingService.pollSonarrHistory(connection: SonarrConnection) {
    // Skip if circuit breaker is open
    if (isCircuitOpen(sonarrCircuitOpenUntil)) return
    // When several watchlist items share the same series, the matching below prefers the one this
    // household user added.
    val myUserId = householdManager.userId
    // These watchlist settings supply realSonarrConnection for unmonitoring. That connection can
    // differ from the `connection` parameter used for fetching and searching.
    val connections = watchlistService.watchlistSettings
    try {
        // Success is recorded as soon as the fetch returns, before any record is handled. An empty
        // history therefore still resets the failure count and marks Sonarr reachable.
        val records = sonarrService.fetchHistory(connection, lastSonarrHistoryDate)
        sonarrReachable = true
        recordServiceSuccess(this::sonarrConsecutiveFailures, this::sonarrCircuitOpenUntil)

        // An empty batch returns before the high-water mark or the processed ids are touched, so
        // nothing is persisted.
        if (records.isEmpty()) return

        // The mark starts at the stored date and only moves forward inside markProcessed, so
        // records skipped without marking never raise it. Example: stored 10:00, an import at
        // 10:05 and an unmapped event at 10:07 give a new mark of 10:05, and the 10:07 record is
        // fetched and skipped again next poll.
        var newHighWaterMark = lastSonarrHistoryDate

        // A local function, so it can update the enclosing newHighWaterMark var. Each exit path in
        // the loop except the early skips calls it exactly once.
        fun markProcessed(record: SonarrHistoryRecord, recordDate: Instant) {
            processedSonarrHistoryIds += record.id
            if (recordDate.isAfter(newHighWaterMark)) newHighWaterMark = recordDate
        }

        for (record in records) {
            // Records that share the high-water date, or come back from an overlapping fetch, are
            // filtered out here by id.
            if (processedSonarrHistoryIds.contains(record.id)) continue

            // A record whose date cannot be parsed is skipped without being marked, so it is
            // examined again on every poll.
            val recordDate = parseHistoryDate(record.date) ?: continue
            // The comparison is strict, so a record dated exactly at the stored mark is skipped
            // even if its id is not in the processed set.
            if (!recordDate.isAfter(lastSonarrHistoryDate)) continue

            val isGrab = record.eventType.equals("grabbed", ignoreCase = true)

            // Map events to statuses (skip events that don't map, except grabs)
            val mappedStatus = statusForHistoryEvent(record.eventType)
            // Events that map to no status are skipped without being marked. Grabs carry no status
            // but go on, so their release title can be recorded or rejected.
            if (mappedStatus == null && !isGrab) continue

            // Find the matching watchlist item, preferring the requesting user's:
            // first by sonarrId, then by tvdbId for series and anime.
            val matchedItem = run {
                // Example: two items with sonarrId 42, one added by another user and one by this
                // user. The second one wins. With no sonarrId match, series or anime items are
                // matched by the record's tvdbId, again preferring this user's item.
                val sonarrMatches = watchlistService.items.filter {
                    it.sonarrId == record.seriesId
                }
                val ownerMatch = sonarrMatches.firstOrNull { it.addedByUserId == myUserId }
                val series = record.series
                if (ownerMatch != null) {
                    ownerMatch
                } else if (sonarrMatches.isNotEmpty()) {
                    sonarrMatches.first()
                } else if (series != null) {
                    val tvdbMatches = watchlistService.items.filter {
                        (it.mediaType == MediaType.series || it.mediaType == MediaType.anime) &&
                            it.tvdbId == series.tvdbId
                    }
                    tvdbMatches.firstOrNull { it.addedByUserId == myUserId } ?: tvdbMatches.firstOrNull()
                } else {
                    null
                }
            }
            if (matchedItem == null) {
                AppLogger.debug("Sonarr history: no watchlist match for seriesId=${record.seriesId} event=${record.eventType}")
                // Unmatched records are still marked, so they never raise the debug log again and
                // can still advance the high-water mark.
                markProcessed(record, recordDate)
                continue
            }
            val item = matchedItem

            // Handle grab: reject hash-named releases, reject non-dubbed anime downloads
            if (isGrab) {
                // Detect hash-named releases and remove them from the Sonarr queue.
                val garbageSourceTitle = record.sourceTitle
                // This equality is case-sensitive, so the hash-name check only runs when the event
                // type is spelled exactly "grabbed", although isGrab matched any case.
                if (record.eventType == "grabbed" &&
                    garbageSourceTitle != null &&
                    StatusPollingService.isGarbageReleaseName(garbageSourceTitle)
                ) {
                    AppLogger.warning("\u26a0\ufe0f Rejected hash-named grab for '${item.title}': $garbageSourceTitle")
                    try {
                        // The queue is searched first for the exact grabbed title on the same
                        // series and episode. Only if none matches is the first same-episode entry
                        // whose title also looks like a hash name taken.
                        val queueItems = sonarrService.fetchQueue(connection)
                        // Try exact title match first, then episode + garbage pattern match
                        val queueItem = queueItems.firstOrNull {
                            it.seriesId == record.seriesId &&
                                it.episodeId == record.episodeId &&
                                it.title == garbageSourceTitle
                        } ?: queueItems.firstOrNull {
                            it.seriesId == record.seriesId &&
                                it.episodeId == record.episodeId &&
                                StatusPollingService.isGarbageQueueTitle(it)
                        }
                        if (queueItem != null) {
                            // The delete result is only logged. The record below is marked
                            // processed whether the delete succeeded, found nothing or threw.
                            val success = sonarrService.deleteQueueItem(queueItem, connection)
                            if (success) {
                                AppLogger.info("\ud83d\udeab Removed hash-named release from Sonarr queue and skipped: $garbageSourceTitle")
                            }
                        }
                    } catch (error: Exception) {
                        error.rethrowIfCancellationHistory()
                        AppLogger.error("Failed to remove hash-named grab from Sonarr queue: ${error.localizedDescriptionText()}")
                    }
                    markProcessed(record, recordDate)
                    continue
                }

                // Reject non-dubbed anime downloads
                val dubSourceTitle = record.sourceTitle
                // The dub check only applies to anime items whose connection's effective anime
                // preference is "dubbed" and whose grab has a source title.
                if (record.eventType == "grabbed" &&
                    item.mediaType == MediaType.anime &&
                    connection.effectiveAnimePreference == "dubbed" &&
                    dubSourceTitle != null
                ) {
                    // The decision comes from the release title and the preferred audio language
                    // in settings. No audio inspection happens here.
                    val isDubbed = DubReleaseTitle.isDubbed(dubSourceTitle, settings.preferredAudioLanguage)
                    if (!isDubbed) {
                        AppLogger.warning("\u26a0\ufe0f Rejected non-dubbed grab for '${item.title}': $dubSourceTitle")
                        // Delete from Sonarr queue so it doesn't download
                        try {
                            val queueItems = sonarrService.fetchQueue(connection)
                            // Unlike the hash-name case, this matches only on series and episode,
                            // so the first queue entry for that episode is the one deleted.
                            val queueItem = queueItems.firstOrNull {
                                it.seriesId == record.seriesId && it.episodeId == record.episodeId
                            }
                            if (queueItem != null) {
                                val success = sonarrService.deleteQueueItem(queueItem, connection)
                                if (success) {
                                    AppLogger.info("\ud83d\udeab Removed non-dubbed release from queue and skipped: $dubSourceTitle")
                                }
                            }
                        } catch (error: Exception) {
                            error.rethrowIfCancellationHistory()
                            AppLogger.error("Failed to remove non-dubbed grab from queue: ${error.localizedDescriptionText()}")
                        }
                        markProcessed(record, recordDate)
                        continue
                    }
                }

                when (record.eventType.lowercase()) {
                    "grabbed" -> {
                        val sourceTitle = record.sourceTitle
                        if (sourceTitle != null) {
                            // Stores the release title under the item's uuidKey. A later grab for
                            // the same item replaces the earlier title.
                            lastGrabbedReleaseTitle += (item.uuidKey to sourceTitle)
                        }
                    }
                    else -> {}
                }
                // Grabs that pass both checks never change the item's status; they only record the
                // release title.
                markProcessed(record, recordDate)
                continue
            }

            // Past the grab block, mappedStatus is non-null because unmapped non-grabs were
            // skipped earlier. The elvis continue only narrows the type.
            val newStatus = mappedStatus ?: continue

            // Auto-retry failed downloads — but skip if file already organized/in Plex
            if (record.eventType.lowercase() == "downloadfailed") {
                // If the file is already organized or in Plex, the failure is stale
                if (item.status == WatchlistStatus.organized || item.isDownloadedInPlex) {
                    // The set limits this debug message to once per item per cycle, even when the
                    // batch holds several stale failures.
                    if (!downloadFailedSkipLoggedThisCycle.contains(item.uuidKey)) {
                        downloadFailedSkipLoggedThisCycle += item.uuidKey
                        AppLogger.debug("Sonarr reports download failure for '${item.title}' but file is already ${item.status.rawValue} (inPlex=${item.isDownloadedInPlex}) \u2014 ignoring stale event")
                    }
                    // The stale failure resets the item's retry counter, so it cannot push a later
                    // real failure toward exhaustion.
                    downloadFailedRetryCount -= item.uuidKey
                    val sonarrId = item.sonarrId ?: record.seriesId
                    val conn = connections.realSonarrConnection
                    val episode = record.episode
                    // Unmonitoring needs episode numbers from the record and a connected real
                    // Sonarr connection whose settings call for unmonitoring. Items already
                    // flagged as unmonitored are left alone.
                    if (!item.isArrUnmonitored &&
                        conn != null && conn.isConnected &&
                        PostImportMonitoring.shouldUnmonitor(conn.unmonitorAfterPlex, conn.upgradeExistingFiles) &&
                        episode != null
                    ) {
                        try {
                            // Errors here are swallowed without a log; only cancellation escapes.
                            sonarrService.unmonitorEpisode(sonarrId, episode.seasonNumber, episode.episodeNumber, conn)
                        } catch (error: Exception) {
                            error.rethrowIfCancellationHistory()
                        }
                    }
                    markProcessed(record, recordDate)
                    continue
                }

                // Guard: only retry once per item per polling cycle (prevents duplicate searches)
                val retryKey = item.uuidKey
                // A second failure event for the same item in one batch is marked processed
                // without another search or a status change.
                if (downloadFailedRetriedThisCycle.contains(retryKey)) {
                    markProcessed(record, recordDate)
                    continue
                }

                val currentRetries = downloadFailedRetryCount[retryKey] ?: 0
                // Example with a limit of 3: stored counts 0, 1 and 2 each trigger a search logged
                // as 1/3, 2/3 and 3/3. A failure arriving at count 3 takes the exhausted branch.
                if (currentRetries < maxDownloadFailedRetries) {
                    // Trigger a new Sonarr search instead of just flipping status
                    val sonarrId = item.sonarrId ?: record.seriesId
                    val episode = record.episode

                    // Skip the search when the episode gate says it isn't needed
                    if (episode != null) {
                        // When the episode gate says to skip, the record is marked processed and
                        // the retry counter stays where it was.
                        val skip = shouldSkipEpisodeSearch(
                            item.title,
                            item.year,
                            item.tmdbId,
                            sonarrId,
                            episode.seasonNumber,
                            episode.episodeNumber,
                            connection
                        )
                        if (skip) {
                            markProcessed(record, recordDate)
                            continue
                        }
                    }

                    // The counter and the cycle set are updated before the search call, so a
                    // search that throws still uses up one retry.
                    downloadFailedRetryCount += (retryKey to currentRetries + 1)
                    downloadFailedRetriedThisCycle += retryKey
                    try {
                        // Scope the re-search to a single episode only when the failed
                        // release is verified to cover exactly one episode.
                        val searchEpisode = episode?.let {
                            // Every (downloadId, episodeId) pair in the batch is passed, so
                            // FailedDownloadSearch can see whether the failed download id spans
                            // more than one episode. If it does, a null episode pair goes to the
                            // search.
                            if (FailedDownloadSearch.coversOneEpisode(
                                    record.downloadId,
                                    records.map { it.downloadId to it.episodeId }
                                )
                            ) it else null
                        }
                        searchAfterFailedDownload(
                            sonarrId,
                            searchEpisode?.let { it.seasonNumber to it.episodeNumber },
                            connection
                        )
                        AppLogger.info("Download failed for '${item.title}' \u2014 auto-retry ${currentRetries + 1}/$maxDownloadFailedRetries: triggered new Sonarr search")
                    } catch (error: Exception) {
                        error.rethrowIfCancellationHistory()
                        AppLogger.error("Failed to trigger Sonarr re-search for '${item.title}': ${error.localizedDescriptionText()}")
                    }
                    markProcessed(record, recordDate)
                    continue
                } else {
                    // Removing the counter means a later failure starts again from zero. This
                    // branch does not continue, so the record falls through to the failed status
                    // update with diagnostic notes.
                    downloadFailedRetryCount -= retryKey
                    watchlistService.markAsRetryExhausted(item.id)
                    AppLogger.warning("Download failed for '${item.title}' \u2014 exhausted $maxDownloadFailedRetries auto-retries, marking as failed")
                    // Fall through to let the normal status update below set failed
                }
            }

            // Guard: skip if status already matches
            if (item.status == newStatus) {
                // A record whose status the item already has is marked but triggers no update or
                // log.
                markProcessed(record, recordDate)
                continue
            }

            // Validate transition
            if (!pipelineEngine.isValidTransition(item.status, newStatus)) {
                // The key combines title, current and new status, so each distinct invalid
                // transition is logged once for as long as loggedInvalidTransitions keeps it.
                val transitionKey = "${item.title}-${item.status}-$newStatus"
                if (!loggedInvalidTransitions.contains(transitionKey)) {
                    loggedInvalidTransitions += transitionKey
                    AppLogger.debug("Sonarr history: skipping ${record.eventType} for ${item.title} \u2014 invalid transition ${item.status} \u2192 $newStatus")
                }
                // Unmonitor if a new download cycle tried to start but item is already organized or in Plex
                if ((item.status == WatchlistStatus.organized || item.isDownloadedInPlex) &&
                    newStatus == WatchlistStatus.downloading
                ) {
                    // For an item that already has its file, this clears retries and starts the
                    // cooldown checked further down.
                    downloadFailedRetryCount -= item.uuidKey
                    organizedCooldownTimestamps += (item.uuidKey to now())
                    // Re-unmonitor immediately to break the organized → downloading → organized loop.
                    val sonarrId = item.sonarrId ?: record.seriesId
                    val conn = connections.realSonarrConnection
                    val episode = record.episode
                    if (conn != null && conn.isConnected &&
                        PostImportMonitoring.shouldUnmonitor(conn.unmonitorAfterPlex, conn.upgradeExistingFiles) &&
                        episode != null
                    ) {
                        try {
                            sonarrService.unmonitorEpisode(sonarrId, episode.seasonNumber, episode.episodeNumber, conn)
                            AppLogger.info("Re-unmonitored '${item.title}' ${episode.tag} in Sonarr \u2014 stopped invalid organized \u2192 downloading cycle")
                        } catch (error: Exception) {
                            error.rethrowIfCancellationHistory()
                            AppLogger.warning("Failed to re-unmonitor '${item.title}' ${episode.tag} in Sonarr: ${error.localizedDescriptionText()}")
                        }
                    }
                }
                markProcessed(record, recordDate)
                continue
            }

            // Block Sonarr grabs from overriding recently organized items
            val cooldownTime = organizedCooldownTimestamps[item.uuidKey]
            // Example: an item organized 240 seconds ago gives secondsSince 240.0, below the
            // 300-second window, so the record is marked and ignored. At 300 seconds or more it
            // goes through.
            if (newStatus == WatchlistStatus.downloading && cooldownTime != null && secondsSince(cooldownTime) < 300.0) {
                AppLogger.debug("Sonarr history: ignoring grab for '${item.title}' \u2014 within organized cooldown window (${secondsSince(cooldownTime).toInt()}s)")
                markProcessed(record, recordDate)
                continue
            }

            // Backfill sonarrId if missing (using copy-mutate-reassign)
            if (item.sonarrId == null) {
                // The index is searched again because `item` is a snapshot taken before this
                // point. The updated element at idx is then synced to settings and passed to the
                // debounced save.
                val idx = watchlistService.items.indexOfFirst { it.id == item.id }
                if (idx >= 0) {
                    watchlistService.items = watchlistService.items.toMutableList().also {
                        it[idx] = it[idx].copy(sonarrId = record.seriesId)
                    }
                    watchlistService.syncItemsToSettings()
                    watchlistCloudKitManager.debouncedSave(watchlistService.items[idx])
                }
            }

            // The log prefers Sonarr's series title and falls back to the watchlist title when the
            // record has no series.
            val seriesTitle = record.series?.title ?: item.title

            val episodeTag = record.episode?.tag
            val episodeTitle = record.episode?.title

            // Use richer failure diagnostic when Sonarr reports a download failure.
            val notes: String? = if (newStatus == WatchlistStatus.failed)
                // Diagnostic notes are only attached for the failed status; a downloaded update
                // passes null notes.
                DownloadFailure.diagnostic(maxDownloadFailedRetries)
            else null

            // The record's episode tag and title, each possibly null, are passed wrapped in
            // RenameSome along with the new status.
            watchlistService.updateItemStatus(
                item,
                newStatus,
                notes,
                RenameSome(episodeTag),
                RenameSome(episodeTitle)
            )

            AppLogger.info("Sonarr history: $seriesTitle ${episodeTag ?: ""} \u2192 $newStatus (event=${record.eventType})")

            // Clear retry counter on success
            if (newStatus == WatchlistStatus.downloaded || newStatus == WatchlistStatus.organized) {
                // A successful import clears the item's retry counter and its remembered failed
                // releases, so a later failure starts a fresh retry cycle.
                downloadFailedRetryCount -= item.uuidKey
                clearFailedReleases(item.uuidKey)
                // A successful import also clears any stall budget this episode consumed
                // across the grab → remove → re-grab cycle.
                val budgetKey = StallBudget.key("sonarr", record.episodeId, "$seriesTitle ${episodeTag ?: ""}")
                // The stall budget key is built from "sonarr", the episode id and "series title
                // plus episode tag". It is persisted only when an entry was actually removed,
                // which avoids a write on every import.
                if (stalledRemovalCount.containsKey(budgetKey)) {
                    stalledRemovalCount -= budgetKey
                    persistStallBudget()
                }
                // Start the organized cooldown window
                if (newStatus == WatchlistStatus.organized) {
                    // Only organized starts the cooldown window; downloaded does not.
                    organizedCooldownTimestamps += (item.uuidKey to now())
                }
            }

            // Marking is the last step of the normal path, so the high-water mark only covers
            // records that went all the way through.
            markProcessed(record, recordDate)
        }

        // Advance high water mark
        if (newHighWaterMark.isAfter(lastSonarrHistoryDate)) {
            // The mark only ever moves forward. It is what keeps older records out once the
            // processed-id set is pruned just below.
            lastSonarrHistoryDate = newHighWaterMark
        }

        // Prune old IDs
        if (processedSonarrHistoryIds.size > 500) {
            // Keep only IDs from the records of this poll
            processedSonarrHistoryIds = records.map { it.id }.toSet()
        }

        // After the prune, the processed set holds the ids of every record in this batch,
        // including skipped ones. It is flagged dirty and persisted after each successful
        // non-empty poll.
        historyIdsDirty = true
        persistProcessedHistoryIds()
    } catch (error: Exception) {
        error.rethrowIfCancellationHistory()
        // If an exception ends the loop early, the high-water mark and persistence are skipped.
        // Ids already added stay in the in-memory set, and the failure counts toward the Sonarr
        // circuit breaker.
        sonarrReachable = false
        recordServiceFailure(this::sonarrConsecutiveFailures, this::sonarrCircuitOpenUntil, "Sonarr")
        AppLogger.error("Failed to poll Sonarr history: ${error.localizedDescriptionText()}")
    }
}

/**
 * Elapsed whole milliseconds divided by 1000.0. Example: 4,500 ms gives 4.5 seconds.
 */
private fun StatusPollingService.secondsSince(start: Instant): Double =
    Duration.between(start, now()).toMillis() / 1000.0

// Records the id and raises the batch's high-water mark; the Radarr twin of pollSonarrHistory's
// local markProcessed.
private fun StatusPollingService.pollRadarrHistoryMarkProcessed(
    record: RadarrHistoryRecord,
    recordDate: Instant,
    newHighWaterMark: Ref.ObjectRef<Instant>,
) {
    // The high-water mark sits in a shared mutable box, so this top-level helper can raise the
    // value owned by pollRadarrHistory's loop.
    processedRadarrHistoryIds += record.id
    if (recordDate.isAfter(newHighWaterMark.element)) newHighWaterMark.element = recordDate
}

// Fetches the Radarr history, matches each new event to a watchlist item and applies the
// resulting status change, retry, unmonitor or size-check action.
suspend fun StatusPollingService.pollRadarrHistory(connection: RadarrConnection) {
    // While the Radarr breaker is open, no fetch is attempted and no state changes.
    if (isCircuitOpen(radarrCircuitOpenUntil)) return

    try {
        // As with Sonarr, reachability and the breaker reset are recorded right after the fetch,
        // before any record is handled.
        val records = radarrService.fetchHistory(connection, lastRadarrHistoryDate)
        radarrReachable = true
        recordServiceSuccess(::radarrConsecutiveFailures, ::radarrCircuitOpenUntil)

        if (records.isEmpty()) return

        val myUserId = householdManager.userId
        // The box starts at the stored date, and every pollRadarrHistoryMarkProcessed call may
        // raise it.
        val newHighWaterMark = Ref.ObjectRef<Instant>()
        newHighWaterMark.element = lastRadarrHistoryDate
        // realRadarrConnection from these settings, not the `connection` parameter, is used for
        // queue removal, unmonitoring, retries and the size check.
        val settings = watchlistService.watchlistSettings

        for (record in records) {
            if (record.id in processedRadarrHistoryIds) continue

            val recordDate = parseHistoryDate(record.date) ?: continue
            if (!recordDate.isAfter(lastRadarrHistoryDate)) continue

            // Check if this is a grab event
            val isGrabEvent = record.eventType.equals("grabbed", ignoreCase = true)
            val mappedStatus = statusForHistoryEvent(record.eventType)
            if (mappedStatus == null && !isGrabEvent) continue

            // Find matching watchlist item by radarrId, preferring current user's items
            val radarrMatchCandidates = watchlistService.items.filter { it.radarrId == record.movieId }
            // Order of preference: this user's item with a matching radarrId, then any item with
            // that radarrId, then a movie item with the record's tmdbId (this user's first). With
            // no movie tmdbId the result is null.
            val matchingItem = radarrMatchCandidates.firstOrNull { it.addedByUserId == myUserId }
                ?: radarrMatchCandidates.firstOrNull()
                ?: run {
                    // Fallback: match movies by TMDB ID, preferring current user
                    val movieTmdbId = record.movie?.tmdbId
                    if (movieTmdbId != null) {
                        val tmdbCandidates = watchlistService.items.filter {
                            it.tmdbId == movieTmdbId && it.mediaType == MediaType.movie
                        }
                        tmdbCandidates.firstOrNull { it.addedByUserId == myUserId }
                            ?: tmdbCandidates.firstOrNull()
                    } else null
                }
            if (matchingItem == null) {
                AppLogger.debug("Radarr history: no watchlist match for movieId=${record.movieId} event=${record.eventType}")
                // Still mark as processed even though no match — prevents re-scanning
                pollRadarrHistoryMarkProcessed(record, recordDate, newHighWaterMark)
                continue
            }

            // Handle grab events — remember the release title, then skip status change
            if (isGrabEvent) {
                // Reject garbage hash-named releases
                val grabbedTitle = record.sourceTitle?.takeIf { record.eventType == "grabbed" }
                // grabbedTitle is non-null only for an event type spelled exactly "grabbed" that
                // has a source title, so the hash check is case-sensitive here too.
                if (grabbedTitle != null && StatusPollingService.isGarbageReleaseName(grabbedTitle)) {
                    AppLogger.warning("⚠️ Rejected hash-named grab for '${matchingItem.title}': $grabbedTitle")
                    // Without a real Radarr connection, the queue is left untouched, but the grab
                    // is still marked and skipped below.
                    val rc = settings.realRadarrConnection
                    if (rc != null) {
                        try {
                            val queueItems = radarrService.fetchQueue(rc)
                            // Match by sourceTitle + movieId for precision, then by movieId + garbage pattern as fallback.
                            val queueItem = queueItems.find { it.movieId == record.movieId && it.title == grabbedTitle }
                                ?: queueItems.find { it.movieId == record.movieId && StatusPollingService.isGarbageQueueTitle(it) }
                            if (queueItem != null) {
                                val success = radarrService.deleteQueueItem(queueItem, rc)
                                if (success) {
                                    AppLogger.info("🚫 Removed hash-named release from Radarr queue and skipped: $grabbedTitle")
                                }
                            }
                        } catch (e: Exception) {
                            e.rethrowIfCancellationHistory()
                            AppLogger.error("Failed to remove hash-named grab from Radarr queue: ${e.localizedDescriptionText()}")
                        }
                    }
                    // Skip processing this grab — don't download garbage
                    if (record.eventType == "grabbed") {
                        // Reached only for an exact "grabbed" event, the same case that let
                        // grabbedTitle be non-null.
                        pollRadarrHistoryMarkProcessed(record, recordDate, newHighWaterMark)
                        continue
                    }
                }

                when (record.eventType.lowercase()) {
                    "grabbed" -> {
                        // Remembers the grabbed release title under the item's uuidKey, replacing
                        // any earlier one for that item.
                        record.sourceTitle?.let { sourceTitle ->
                            lastGrabbedReleaseTitle = lastGrabbedReleaseTitle + (matchingItem.uuidKey to sourceTitle)
                        }
                    }
                    else -> { /* shouldn't happen since isGrabEvent only matches "grabbed" */ }
                }
                // Mark processed and skip — grabs don't change status
                pollRadarrHistoryMarkProcessed(record, recordDate, newHighWaterMark)
                continue
            }

            // From here on, the status is guaranteed non-null (grab events were handled above)
            val newStatus = mappedStatus ?: continue

            // Download failed handling — but ONLY if the item is still in a downloadable state.
            // If already organized or in Plex, the failure is stale.
            if (record.eventType.lowercase() == "downloadfailed") {
                // Despite its name, this flag is true when the item is already organized or in
                // Plex, which is the stale-failure case.
                val activelyDownloading = matchingItem.status == WatchlistStatus.organized
                    || matchingItem.isDownloadedInPlex
                if (activelyDownloading) {
                    if (matchingItem.uuidKey !in downloadFailedSkipLoggedThisCycle) {
                        downloadFailedSkipLoggedThisCycle = downloadFailedSkipLoggedThisCycle + matchingItem.uuidKey
                        AppLogger.debug("Radarr reports download failure for '${matchingItem.title}' but file is already ${matchingItem.status.rawValue} (inPlex=${matchingItem.isDownloadedInPlex}) — ignoring stale event")
                    }
                    // Re-unmonitor in Radarr if post-import monitoring asks for it
                    val rid = matchingItem.radarrId ?: record.movieId
                    val rc = settings.realRadarrConnection
                    // Unmonitoring is skipped for items already flagged. markAsArrUnmonitored sets
                    // that flag after a successful call, so later stale failures do not call
                    // Radarr again.
                    if (!matchingItem.isArrUnmonitored && rc != null && PostImportMonitoring.shouldUnmonitor(rc.unmonitorAfterPlex, rc.upgradeExistingFiles)) {
                        try {
                            radarrService.unmonitorMovie(rid, rc)
                            watchlistService.markAsArrUnmonitored(matchingItem, rid)
                            AppLogger.info("Re-unmonitored '${matchingItem.title}' in Radarr after stale download failure")
                        } catch (e: Exception) {
                            e.rethrowIfCancellationHistory()
                            AppLogger.error("Failed to re-unmonitor '${matchingItem.title}': ${e.localizedDescriptionText()}")
                        }
                    }
                    // The stale failure also resets the retry counter, as in the Sonarr path.
                    downloadFailedRetryCount = downloadFailedRetryCount - matchingItem.uuidKey
                    pollRadarrHistoryMarkProcessed(record, recordDate, newHighWaterMark)
                    continue
                }

                val retryItemKey = matchingItem.uuidKey
                // Only retry once per item per cycle
                if (retryItemKey in downloadFailedRetriedThisCycle) {
                    // A repeat failure for the same movie in one batch is marked processed without
                    // another search.
                    pollRadarrHistoryMarkProcessed(record, recordDate, newHighWaterMark)
                    continue
                }
                val currentRetries = downloadFailedRetryCount[retryItemKey] ?: 0
                val rc = settings.realRadarrConnection
                // Without a real Radarr connection, the exhausted branch runs even when retries
                // remain. It clears the counter and lets the failed status through.
                if (currentRetries < maxDownloadFailedRetries && rc != null) {
                    // The counter is raised before the search call, so a search that throws still
                    // uses up a retry.
                    downloadFailedRetryCount = downloadFailedRetryCount + (retryItemKey to (currentRetries + 1))
                    downloadFailedRetriedThisCycle = downloadFailedRetriedThisCycle + retryItemKey
                    val radarrId = matchingItem.radarrId ?: record.movieId
                    try {
                        // Radarr re-searches the whole movie; there is no episode scoping here.
                        radarrService.triggerMovieSearch(radarrId, rc)
                        AppLogger.info("Download failed for '${matchingItem.title}' — auto-retry ${currentRetries + 1}/$maxDownloadFailedRetries: triggered new Radarr search")
                    } catch (e: Exception) {
                        e.rethrowIfCancellationHistory()
                        AppLogger.error("Failed to trigger Radarr re-search for '${matchingItem.title}': ${e.localizedDescriptionText()}")
                    }
                    pollRadarrHistoryMarkProcessed(record, recordDate, newHighWaterMark)
                    continue
                } else {
                    // Retries exhausted — mark as failed
                    downloadFailedRetryCount = downloadFailedRetryCount - retryItemKey
                    // With no continue, the record goes on to the failed status update with the
                    // diagnostic notes.
                    watchlistService.markAsRetryExhausted(matchingItem.id)
                    AppLogger.warning("Download failed for '${matchingItem.title}' — exhausted $maxDownloadFailedRetries auto-retries, marking as failed")
                }
                // Still proceed with the status update below to record the failure
            }

            // When the status already matches, the record is marked without an update or log.
            if (matchingItem.status == newStatus) {
                pollRadarrHistoryMarkProcessed(record, recordDate, newHighWaterMark)
                continue
            }

            if (!pipelineEngine.isValidTransition(matchingItem.status, newStatus)) {
                // Each distinct title and transition pair is logged once while
                // loggedInvalidTransitions keeps the key.
                val transitionKey = "${matchingItem.title}-${matchingItem.status}-${newStatus}"
                if (transitionKey !in loggedInvalidTransitions) {
                    loggedInvalidTransitions = loggedInvalidTransitions + transitionKey
                    AppLogger.debug("Radarr history: skipping ${record.eventType} for ${matchingItem.title} — invalid transition ${matchingItem.status} → $newStatus")
                }
                // Item already has its file: start the cooldown and stop Radarr from grabbing it again
                if ((matchingItem.status == WatchlistStatus.organized || matchingItem.isDownloadedInPlex) && newStatus == WatchlistStatus.downloading) {
                    // Clears retries and starts the cooldown for an item that already has its
                    // file, before unmonitoring it.
                    downloadFailedRetryCount = downloadFailedRetryCount - matchingItem.uuidKey
                    organizedCooldownTimestamps = organizedCooldownTimestamps + (matchingItem.uuidKey to now())
                    val rid = matchingItem.radarrId ?: record.movieId
                    val rc = settings.realRadarrConnection
                    if (!matchingItem.isArrUnmonitored && rc != null && PostImportMonitoring.shouldUnmonitor(rc.unmonitorAfterPlex, rc.upgradeExistingFiles)) {
                        try {
                            radarrService.unmonitorMovie(rid, rc)
                            watchlistService.markAsArrUnmonitored(matchingItem, rid)
                            AppLogger.info("Re-unmonitored '${matchingItem.title}' in Radarr — stopped invalid organized → downloading cycle")
                        } catch (e: Exception) {
                            e.rethrowIfCancellationHistory()
                            AppLogger.error("Failed to re-unmonitor '${matchingItem.title}': ${e.localizedDescriptionText()}")
                        }
                    }
                }
                pollRadarrHistoryMarkProcessed(record, recordDate, newHighWaterMark)
                continue
            }

            // Cooldown: ignore grabs shortly after the item was organized
            val cooldownStart = organizedCooldownTimestamps[matchingItem.uuidKey]
            // The same 300-second window as Sonarr, measured from the organized cooldown
            // timestamp.
            if (newStatus == WatchlistStatus.downloading && cooldownStart != null && secondsSince(cooldownStart) < 300.0) {
                AppLogger.debug("Radarr history: ignoring grab for '${matchingItem.title}' — within organized cooldown window (${secondsSince(cooldownStart).toInt()}s)")
                pollRadarrHistoryMarkProcessed(record, recordDate, newHighWaterMark)
                continue
            }

            // Capture the Radarr movie ID
            val needsRadarrIdSave = matchingItem.radarrId == null
            // setItemRadarrId returns false when the item has left the watchlist. Settings are
            // synced only when the id was actually stored.
            if (needsRadarrIdSave && setItemRadarrId(matchingItem.id, record.movieId)) {
                watchlistService.syncItemsToSettings()
            }

            // Prefer the Radarr movie title, falling back to the watchlist item's title
            val title = record.movie?.title ?: matchingItem.title

            // On download import, verify file size — catch trailers/samples/fake releases
            val importRc = settings.realRadarrConnection
            // The size check runs only for folder-import events and only when a real Radarr
            // connection exists. Other events go straight to the status update.
            if (record.eventType.lowercase() == "downloadfolderimported" && importRc != null) {
                var rejectedFile = false
                var markFailed = false
                // This counter lives in downloadFailedRetryCount under its own key, separate from
                // the failed-download retry count of the same item.
                val smallFileRetryKey = PostImportSizeCheck.retryKey(matchingItem.uuidKey)
                try {
                    val movieStatus = radarrService.fetchMovieStatus(matchingItem.tmdbId, importRc)
                    if (movieStatus != null && movieStatus.hasFile) {
                        // A missing size counts as 0 bytes, and that value goes through the same
                        // small-file test as any other size.
                        val fileSize = movieStatus.sizeOnDisk ?: 0L
                        if (PostImportSizeCheck.isSuspiciouslySmall(fileSize, movieStatus.runtime)) {
                            rejectedFile = true
                            // Integer division for the log only. Example: 48,500,000 bytes is
                            // logged as 48 MB.
                            val sizeMB = fileSize / 1_000_000
                            val currentCount = downloadFailedRetryCount[smallFileRetryKey] ?: 0
                            // Once the count of replaced releases reaches maxReplacements, the
                            // file is left in place. markFailed is set so the item is marked
                            // failed below.
                            if (currentCount >= PostImportSizeCheck.maxReplacements) {
                                // 2 fake releases already — require user intervention
                                markFailed = true
                                AppLogger.warning("Suspicious file size for '${matchingItem.title}': $sizeMB MB, after $currentCount replaced releases. Leaving it in place and marking the title failed.")
                            } else {
                                // The count is raised before the blocklist call, so a call that
                                // throws still counts as one replacement, and rejectedFile is
                                // already true.
                                downloadFailedRetryCount = downloadFailedRetryCount + (smallFileRetryKey to currentCount + 1)
                                AppLogger.warning("Suspicious file size for '${matchingItem.title}': $sizeMB MB, likely a trailer or fake release. Blocklisting it and searching again.")
                                // The returned value is only logged as blocklisted; the flow is
                                // the same whatever it returns.
                                val searched = radarrService.blocklistAndSearch(matchingItem.tmdbId, importRc)
                                AppLogger.info("Rejected fake/trailer file for '${matchingItem.title}' ($sizeMB MB), blocklisted=$searched, and triggered new search")
                            }
                        } else if (smallFileRetryKey in downloadFailedRetryCount) {
                            // Good file — clear the retry counter
                            downloadFailedRetryCount = downloadFailedRetryCount - smallFileRetryKey
                        }
                    }
                } catch (e: Exception) {
                    e.rethrowIfCancellationHistory()
                    AppLogger.error("Post-import file size check failed for '${matchingItem.title}': ${e.localizedDescriptionText()}")
                }
                // This direct failed update runs only after the replacement limit. rejectedFile is
                // also true in that case, so the regular update below is skipped.
                if (markFailed) {
                    watchlistService.updateItemStatus(matchingItem, WatchlistStatus.failed, DownloadFailure.diagnostic(2))
                }
                // A rejected file skips the regular status update
                if (rejectedFile) {
                    // A rejected file keeps the item out of the downloaded state. If the fetch
                    // itself threw before rejectedFile was set, the regular update still runs.
                    pollRadarrHistoryMarkProcessed(record, recordDate, newHighWaterMark)
                    continue
                }
            }

            // Notes are attached only for the failed status, using the configured retry limit.
            watchlistService.updateItemStatus(
                matchingItem,
                newStatus,
                if (newStatus == WatchlistStatus.failed) DownloadFailure.diagnostic(maxDownloadFailedRetries) else null,
            )

            AppLogger.info("Radarr history: $title → $newStatus (event=${record.eventType})")

            // On successful import, reset retry and failure tracking
            if (newStatus == WatchlistStatus.downloaded || newStatus == WatchlistStatus.organized) {
                // A successful import clears the retry counter and failed releases, as in the
                // Sonarr path.
                downloadFailedRetryCount = downloadFailedRetryCount - matchingItem.uuidKey
                clearFailedReleases(matchingItem.uuidKey)
                // Clear stall budget for this item
                val key = StallBudget.key("radarr", matchingItem.radarrId, title)
                // The stall budget key is built from "radarr", the item's radarrId as it was at
                // match time, and the title. It is persisted only when an entry is removed.
                if (stalledRemovalCount.containsKey(key)) {
                    stalledRemovalCount = stalledRemovalCount - key
                    persistStallBudget()
                }
                if (newStatus == WatchlistStatus.organized) {
                    organizedCooldownTimestamps = organizedCooldownTimestamps + (matchingItem.uuidKey to now())
                }
            }
            pollRadarrHistoryMarkProcessed(record, recordDate, newHighWaterMark)
        }

        // Update high water mark
        if (newHighWaterMark.element.isAfter(lastRadarrHistoryDate)) {
            // The mark moves only forward, so a batch of only skipped records leaves the stored
            // date unchanged.
            lastRadarrHistoryDate = newHighWaterMark.element
        }

        // Trim processed IDs to the current batch to prevent unbounded growth
        if (processedRadarrHistoryIds.size > 500) {
            // Above 500 entries, the set is replaced by this batch's ids, including skipped ones.
            // The high-water mark keeps older records out.
            processedRadarrHistoryIds = records.map { it.id }.toSet()
        }

        // Persist the processed IDs
        historyIdsDirty = true
        // Persistence runs after every successful non-empty poll, whether or not any record
        // changed.
        persistProcessedHistoryIds()
    } catch (e: Exception) {
        e.rethrowIfCancellationHistory()
        // Like Sonarr, an exception mid-batch skips the high-water update and persistence, and
        // counts toward the Radarr circuit breaker.
        radarrReachable = false
        recordServiceFailure(::radarrConsecutiveFailures, ::radarrCircuitOpenUntil, "Radarr")
        AppLogger.error("Failed to poll Radarr history: ${e.localizedDescriptionText()}")
    }
}

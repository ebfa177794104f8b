package ai.zallavel.core.pipeline.polling

import ai.zallavel.core.arr.PostImportSizeCheck
import ai.zallavel.core.arr.RadarrConnection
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
import java.time.Instant
import kotlin.jvm.internal.Ref

// Fetches the Radarr history, matches each new event to a watchlist item and applies the
// resulting status change, retry, unmonitor or size-check action.
suspend fun StatusPollingService.pollRadarrHistory(connection: RadarrConnection) {
    // While the circuit is open, nothing is fetched and neither the reachability flag nor the
    // failure counters change.
    if (isCircuitOpen(radarrCircuitOpenUntil)) return

    try {
        val records = radarrService.fetchHistory(connection, lastRadarrHistoryDate)
        setRadarrReachable(true)
        recordServiceSuccess(::radarrConsecutiveFailures, ::radarrCircuitOpenUntil)

        // An empty batch returns before the processed IDs are persisted, so nothing is written.
        if (records.isEmpty()) return

        val myUserId = householdManager.userId
        // The running maximum sits in a Ref so pollRadarrHistoryMarkProcessed can advance it per
        // record. lastRadarrHistoryDate itself moves only after the whole loop, so every record in
        // the batch is compared against the same starting date.
        val newHighWaterMark = Ref.ObjectRef<Instant>()
        newHighWaterMark.element = lastRadarrHistoryDate
        val settings = watchlistService.watchlistSettings

        for (record in records) {
            if (record.id in processedRadarrHistoryIds) continue

            val recordDate = parseHistoryDate(record.date) ?: continue
            // Records at or before the stored high-water mark are dropped even when their ID is
            // not in processedRadarrHistoryIds. For example, a record stamped exactly at the mark
            // is skipped.
            if (!recordDate.isAfter(lastRadarrHistoryDate)) continue

            // Check if this is a grab event
            val isGrabEvent = record.eventType.equals("grabbed", ignoreCase = true)
            val mappedStatus = statusForHistoryEvent(record.eventType)
            if (mappedStatus == null && !isGrabEvent) continue

            // Find matching watchlist item by radarrId, preferring current user's items
            val radarrMatchCandidates = watchlistService.items.filter { it.radarrId == record.movieId }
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
                if (grabbedTitle != null && StatusPollingService.isGarbageReleaseName(grabbedTitle)) {
                    AppLogger.warning("⚠️ Rejected hash-named grab for '${matchingItem.title}': $grabbedTitle")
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
                        // The record is marked processed whether or not the queue deletion worked
                        // or a connection existed. The garbage grab is therefore never
                        // reconsidered on a later poll.
                        pollRadarrHistoryMarkProcessed(record, recordDate, newHighWaterMark)
                        continue
                    }
                }

                when (record.eventType.lowercase()) {
                    "grabbed" -> {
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
                // Despite its name, this flag is true when the item already has its file, either
                // organized or in Plex. In that case the failure event is treated as stale rather
                // than retried.
                val activelyDownloading = matchingItem.status == WatchlistStatus.organized
                    || matchingItem.isDownloadedInPlex
                if (activelyDownloading) {
                    if (matchingItem.uuidKey !in downloadFailedSkipLoggedThisCycle) {
                        // This is logged once per item for each set of
                        // downloadFailedSkipLoggedThisCycle, so repeated stale failures don't
                        // flood the debug log.
                        downloadFailedSkipLoggedThisCycle = downloadFailedSkipLoggedThisCycle + matchingItem.uuidKey
                        AppLogger.debug("Radarr reports download failure for '${matchingItem.title}' but file is already ${matchingItem.status.rawValue} (inPlex=${matchingItem.isDownloadedInPlex}) — ignoring stale event")
                    }
                    // Re-unmonitor in Radarr if post-import monitoring asks for it
                    val rid = matchingItem.radarrId ?: record.movieId
                    val rc = settings.realRadarrConnection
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
                    // Clearing the retry count here means a later real failure starts again from
                    // zero retries.
                    downloadFailedRetryCount = downloadFailedRetryCount - matchingItem.uuidKey
                    pollRadarrHistoryMarkProcessed(record, recordDate, newHighWaterMark)
                    continue
                }

                val retryItemKey = matchingItem.uuidKey
                // Only retry once per item per cycle
                if (retryItemKey in downloadFailedRetriedThisCycle) {
                    pollRadarrHistoryMarkProcessed(record, recordDate, newHighWaterMark)
                    continue
                }
                val currentRetries = downloadFailedRetryCount[retryItemKey] ?: 0
                val rc = settings.realRadarrConnection
                // The retry counter is bumped before the search call. A search that throws still
                // uses up one of the maxDownloadFailedRetries attempts. With no Radarr connection,
                // the else branch treats retries as exhausted.
                if (currentRetries < maxDownloadFailedRetries && rc != null) {
                    downloadFailedRetryCount = downloadFailedRetryCount + (retryItemKey to (currentRetries + 1))
                    downloadFailedRetriedThisCycle = downloadFailedRetriedThisCycle + retryItemKey
                    val radarrId = matchingItem.radarrId ?: record.movieId
                    try {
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
                    // There is no continue here, so execution falls through to the normal status
                    // update. That update records newStatus and attaches the failure diagnostic
                    // when newStatus is failed.
                    watchlistService.markAsRetryExhausted(matchingItem.id)
                    AppLogger.warning("Download failed for '${matchingItem.title}' — exhausted $maxDownloadFailedRetries auto-retries, marking as failed")
                }
                // Still proceed with the status update below to record the failure
            }

            if (matchingItem.status == newStatus) {
                pollRadarrHistoryMarkProcessed(record, recordDate, newHighWaterMark)
                continue
            }

            if (!pipelineEngine.isValidTransition(matchingItem.status, newStatus)) {
                // The title is part of the key, so the same invalid transition is logged once per
                // item and per status pair, not once per event.
                val transitionKey = "${matchingItem.title}-${matchingItem.status}-${newStatus}"
                if (transitionKey !in loggedInvalidTransitions) {
                    loggedInvalidTransitions = loggedInvalidTransitions + transitionKey
                    AppLogger.debug("Radarr history: skipping ${record.eventType} for ${matchingItem.title} — invalid transition ${matchingItem.status} → $newStatus")
                }
                // Item already has its file: start the cooldown and stop Radarr from grabbing it again
                if ((matchingItem.status == WatchlistStatus.organized || matchingItem.isDownloadedInPlex) && newStatus == WatchlistStatus.downloading) {
                    downloadFailedRetryCount = downloadFailedRetryCount - matchingItem.uuidKey
                    // Restarting the cooldown here makes the check further down ignore a
                    // downloading event for this item for 300 seconds.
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
            // The window is 300 seconds. For example, a grab seen 120 s after organizing is
            // ignored, while one at 301 s goes through.
            if (newStatus == WatchlistStatus.downloading && cooldownStart != null && secondsSince(cooldownStart) < 300.0) {
                AppLogger.debug("Radarr history: ignoring grab for '${matchingItem.title}' — within organized cooldown window (${secondsSince(cooldownStart).toInt()}s)")
                pollRadarrHistoryMarkProcessed(record, recordDate, newHighWaterMark)
                continue
            }

            // Capture the Radarr movie ID
            val needsRadarrIdSave = matchingItem.radarrId == null
            // Settings are synced only when the ID was actually stored, which requires
            // setItemRadarrId to return true.
            if (needsRadarrIdSave && setItemRadarrId(matchingItem.id, record.movieId)) {
                watchlistService.syncItemsToSettings()
            }

            // Prefer the Radarr movie title, falling back to the watchlist item's title
            val title = record.movie?.title ?: matchingItem.title

            // On download import, verify file size — catch trailers/samples/fake releases
            val importRc = settings.realRadarrConnection
            // If no Radarr connection is configured, imports skip the size check entirely and go
            // straight to the status update.
            if (record.eventType.lowercase() == "downloadfolderimported" && importRc != null) {
                var rejectedFile = false
                var markFailed = false
                // The small-file counter lives in the same map as the download-failed retries but
                // under a separate derived key. Clearing the plain uuidKey entry elsewhere does
                // not reset it.
                val smallFileRetryKey = PostImportSizeCheck.retryKey(matchingItem.uuidKey)
                try {
                    val movieStatus = radarrService.fetchMovieStatus(matchingItem.tmdbId, importRc)
                    if (movieStatus != null && movieStatus.hasFile) {
                        // A missing sizeOnDisk counts as 0 bytes, and isSuspiciouslySmall then
                        // judges that value.
                        val fileSize = movieStatus.sizeOnDisk ?: 0L
                        if (PostImportSizeCheck.isSuspiciouslySmall(fileSize, movieStatus.runtime)) {
                            rejectedFile = true
                            // Integer division in decimal megabytes, so 734,003,200 bytes is
                            // logged as 734 MB.
                            val sizeMB = fileSize / 1_000_000
                            val currentCount = downloadFailedRetryCount[smallFileRetryKey] ?: 0
                            // Two replaced releases are allowed. On the third small import, the
                            // file is kept and the title is marked failed instead of blocklisting
                            // again.
                            if (currentCount >= 2) {
                                // 2 fake releases already — require user intervention
                                markFailed = true
                                AppLogger.warning("Suspicious file size for '${matchingItem.title}': $sizeMB MB, after $currentCount replaced releases. Leaving it in place and marking the title failed.")
                            } else {
                                downloadFailedRetryCount = downloadFailedRetryCount + (smallFileRetryKey to currentCount + 1)
                                AppLogger.warning("Suspicious file size for '${matchingItem.title}': $sizeMB MB, likely a trailer or fake release. Blocklisting it and searching again.")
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
                // This runs after the try block, so a failure inside the check cannot leave the
                // item marked failed. It also falls through to the regular update below because
                // rejectedFile is true as well.
                if (markFailed) {
                    watchlistService.updateItemStatus(matchingItem, WatchlistStatus.failed, DownloadFailure.diagnostic(2))
                }
                // A rejected file skips the regular status update
                if (rejectedFile) {
                    pollRadarrHistoryMarkProcessed(record, recordDate, newHighWaterMark)
                    continue
                }
            }

            watchlistService.updateItemStatus(
                matchingItem,
                newStatus,
                if (newStatus == WatchlistStatus.failed) DownloadFailure.diagnostic(maxDownloadFailedRetries) else null,
            )

            AppLogger.info("Radarr history: $title → $newStatus (event=${record.eventType})")

            // On successful import, reset retry and failure tracking
            if (newStatus == WatchlistStatus.downloaded || newStatus == WatchlistStatus.organized) {
                downloadFailedRetryCount = downloadFailedRetryCount - matchingItem.uuidKey
                clearFailedReleases(matchingItem.uuidKey)
                // Clear stall budget for this item
                val key = StallBudget.key("radarr", matchingItem.radarrId, title)
                // The stall budget is persisted only when an entry was actually removed, which
                // avoids a write on every successful import.
                if (stalledRemovalCount.containsKey(key)) {
                    stalledRemovalCount = stalledRemovalCount - key
                    persistStallBudget()
                }
                if (newStatus == WatchlistStatus.organized) {
                    // Organizing starts the cooldown, so a re-grab that Radarr reports right after
                    // import is ignored instead of moving the item back to downloading.
                    organizedCooldownTimestamps = organizedCooldownTimestamps + (matchingItem.uuidKey to now())
                }
            }
            pollRadarrHistoryMarkProcessed(record, recordDate, newHighWaterMark)
        }

        // Update high water mark
        if (newHighWaterMark.element.isAfter(lastRadarrHistoryDate)) {
            lastRadarrHistoryDate = newHighWaterMark.element
        }

        // Trim processed IDs to the current batch to prevent unbounded growth
        if (processedRadarrHistoryIds.size > 500) {
            // Once more than 500 IDs are held, the set is replaced by just this batch's IDs, not
            // trimmed to its oldest entries. Records from earlier batches stay excluded by the
            // high-water-mark date check instead.
            processedRadarrHistoryIds = records.map { it.id }.toSet()
        }

        // Persist the processed IDs
        historyIdsDirty = true
        persistProcessedHistoryIds()
    } catch (e: Exception) {
        // Cancellation is rethrown before any state changes. Any other error marks Radarr
        // unreachable and counts toward the circuit breaker. State changed for earlier records in
        // the batch stays in place, but the high-water mark and processed IDs from this batch are
        // not saved.
        e.rethrowIfCancellationHistory()
        setRadarrReachable(false)
        recordServiceFailure(::radarrConsecutiveFailures, ::radarrCircuitOpenUntil, "Radarr")
        AppLogger.error("Failed to poll Radarr history: ${e.localizedDescriptionText()}")
    }
}

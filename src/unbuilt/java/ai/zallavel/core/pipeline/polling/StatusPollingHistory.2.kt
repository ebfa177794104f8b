package ai.zallavel.core.pipeline.polling

import ai.zallavel.core.arr.DubReleaseTitle
import ai.zallavel.core.arr.FailedDownloadSearch
import ai.zallavel.core.arr.SonarrConnection
import ai.zallavel.core.arr.SonarrHistoryRecord
import ai.zallavel.core.arr.StallBudget
import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.media.localizedDescriptionText
import ai.zallavel.core.media.plex.PostImportMonitoring
import ai.zallavel.core.pipeline.DownloadFailure
import ai.zallavel.core.pipeline.WatchlistStatus
import ai.zallavel.core.pipeline.watchlist.markAsRetryExhausted
import ai.zallavel.core.pipeline.watchlist.syncItemsToSettings
import ai.zallavel.core.pipeline.watchlist.updateItemStatus
import ai.zallavel.core.rename.MediaType
import ai.zallavel.core.rename.RenameSome
import java.time.Duration
import java.time.Instant

/** Fetch Sonarr download history and match events to watchlist items by sonarrId or tvdbId. */
suspend fun StatusPollingService.pollSonarrHistory(connection: SonarrConnection) {
    // Skip if circuit breaker is open
    if (isCircuitOpen(sonarrCircuitOpenUntil)) return
    val myUserId = householdManager.userId
    val connections = watchlistService.watchlistSettings
    try {
        val records = sonarrService.fetchHistory(connection, lastSonarrHistoryDate)
        sonarrReachable = true
        recordServiceSuccess(this::sonarrConsecutiveFailures, this::sonarrCircuitOpenUntil)

        if (records.isEmpty()) return

        // The mark only moves forward, and only by records this loop marks processed, so a record
        // skipped before markProcessed stays eligible on the next poll.
        var newHighWaterMark = lastSonarrHistoryDate

        // Records the id and raises the local high-water mark; every handled path ends here so the
        // same event is not acted on twice.
        fun markProcessed(record: SonarrHistoryRecord, recordDate: Instant) {
            processedSonarrHistoryIds += record.id
            if (recordDate.isAfter(newHighWaterMark)) newHighWaterMark = recordDate
        }

        for (record in records) {
            if (processedSonarrHistoryIds.contains(record.id)) continue

            // An unparseable date skips the record without marking it, so it never advances the
            // high-water mark and is looked at again next poll.
            val recordDate = parseHistoryDate(record.date) ?: continue
            // The date gate and the id set work together: the date drops anything at or before the
            // high-water mark, and the ids drop records already handled within this window.
            if (!recordDate.isAfter(lastSonarrHistoryDate)) continue

            val isGrab = record.eventType.equals("grabbed", ignoreCase = true)

            // Map events to statuses (skip events that don't map, except grabs)
            val mappedStatus = statusForHistoryEvent(record.eventType)
            // Grabs are kept even without a mapped status because the grab branch records the
            // release title and can reject garbage or non-dubbed releases.
            if (mappedStatus == null && !isGrab) continue

            // Find the matching watchlist item, preferring the requesting user's:
            // first by sonarrId, then by tvdbId for series and anime.
            val matchedItem = run {
                val sonarrMatches = watchlistService.items.filter {
                    it.sonarrId == record.seriesId
                }
                // With several items on the same series, the one added by this household user
                // wins; otherwise the first match is used.
                val ownerMatch = sonarrMatches.firstOrNull { it.addedByUserId == myUserId }
                val series = record.series
                if (ownerMatch != null) {
                    ownerMatch
                } else if (sonarrMatches.isNotEmpty()) {
                    sonarrMatches.first()
                } else if (series != null) {
                    // The tvdbId fallback runs only when no item carries this sonarrId, and it
                    // only considers series and anime items.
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
                // Unmatched records are still marked so they are not looked up again on every
                // poll.
                markProcessed(record, recordDate)
                continue
            }
            val item = matchedItem

            // Handle grab: reject hash-named releases, reject non-dubbed anime downloads
            if (isGrab) {
                // Detect hash-named releases and remove them from the Sonarr queue.
                val garbageSourceTitle = record.sourceTitle
                // The case-sensitive check narrows the case-insensitive isGrab test: only the
                // exact lowercase event takes the rejection paths.
                if (record.eventType == "grabbed" &&
                    garbageSourceTitle != null &&
                    StatusPollingService.isGarbageReleaseName(garbageSourceTitle)
                ) {
                    AppLogger.warning("\u26a0\ufe0f Rejected hash-named grab for '${item.title}': $garbageSourceTitle")
                    try {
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
                            val success = sonarrService.deleteQueueItem(queueItem, connection)
                            if (success) {
                                AppLogger.info("\ud83d\udeab Removed hash-named release from Sonarr queue and skipped: $garbageSourceTitle")
                            }
                        }
                    } catch (error: Exception) {
                        error.rethrowIfCancellationHistory()
                        AppLogger.error("Failed to remove hash-named grab from Sonarr queue: ${error.localizedDescriptionText()}")
                    }
                    // The record is marked even when the queue delete fails or finds nothing, so
                    // the rejection is not retried on later polls.
                    markProcessed(record, recordDate)
                    continue
                }

                // Reject non-dubbed anime downloads
                val dubSourceTitle = record.sourceTitle
                if (record.eventType == "grabbed" &&
                    item.mediaType == MediaType.anime &&
                    connection.effectiveAnimePreference == "dubbed" &&
                    dubSourceTitle != null
                ) {
                    val isDubbed = DubReleaseTitle.isDubbed(dubSourceTitle, settings.preferredAudioLanguage)
                    if (!isDubbed) {
                        AppLogger.warning("\u26a0\ufe0f Rejected non-dubbed grab for '${item.title}': $dubSourceTitle")
                        // Delete from Sonarr queue so it doesn't download
                        try {
                            val queueItems = sonarrService.fetchQueue(connection)
                            // Matches by series and episode only, so the first queue item for that
                            // episode is removed whatever its title.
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
                            lastGrabbedReleaseTitle += (item.uuidKey to sourceTitle)
                        }
                    }
                    else -> {}
                }
                markProcessed(record, recordDate)
                continue
            }

            // Grabs already ended with continue above, so a null status here can only come from an
            // unmapped event, which was filtered earlier; this is a non-null unwrap.
            val newStatus = mappedStatus ?: continue

            // Auto-retry failed downloads — but skip if file already organized/in Plex
            if (record.eventType.lowercase() == "downloadfailed") {
                // If the file is already organized or in Plex, the failure is stale
                if (item.status == WatchlistStatus.organized || item.isDownloadedInPlex) {
                    // Logged once per item per cycle; the stale event itself is still marked
                    // processed below.
                    if (!downloadFailedSkipLoggedThisCycle.contains(item.uuidKey)) {
                        downloadFailedSkipLoggedThisCycle += item.uuidKey
                        AppLogger.debug("Sonarr reports download failure for '${item.title}' but file is already ${item.status.rawValue} (inPlex=${item.isDownloadedInPlex}) \u2014 ignoring stale event")
                    }
                    // A stale failure on an already imported item resets its retry count so later
                    // genuine failures start from zero.
                    downloadFailedRetryCount -= item.uuidKey
                    val sonarrId = item.sonarrId ?: record.seriesId
                    val conn = connections.realSonarrConnection
                    val episode = record.episode
                    // Unmonitor failures are swallowed here on purpose: the event is stale and
                    // there is nothing to retry.
                    if (!item.isArrUnmonitored &&
                        conn != null && conn.isConnected &&
                        PostImportMonitoring.shouldUnmonitor(conn.unmonitorAfterPlex, conn.upgradeExistingFiles) &&
                        episode != null
                    ) {
                        try {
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
                // A later failure event for the same item in this cycle is marked processed
                // without another search or counter bump.
                if (downloadFailedRetriedThisCycle.contains(retryKey)) {
                    markProcessed(record, recordDate)
                    continue
                }

                val currentRetries = downloadFailedRetryCount[retryKey] ?: 0
                // With maxDownloadFailedRetries of 3, counts 0, 1 and 2 trigger searches; the
                // fourth failure falls through to mark the item failed.
                if (currentRetries < maxDownloadFailedRetries) {
                    // Trigger a new Sonarr search instead of just flipping status
                    val sonarrId = item.sonarrId ?: record.seriesId
                    val episode = record.episode

                    // Skip the search when the episode gate says it isn't needed
                    if (episode != null) {
                        val skip = shouldSkipEpisodeSearch(
                            item.title,
                            item.year,
                            item.tmdbId,
                            sonarrId,
                            episode.seasonNumber,
                            episode.episodeNumber,
                            connection
                        )
                        // The skip path does not increment the retry count, so a skipped failure
                        // does not use up a retry.
                        if (skip) {
                            markProcessed(record, recordDate)
                            continue
                        }
                    }

                    // The count and cycle guard are recorded before the search call, so a search
                    // that throws still uses one retry.
                    downloadFailedRetryCount += (retryKey to currentRetries + 1)
                    downloadFailedRetriedThisCycle += retryKey
                    try {
                        // Scope the re-search to a single episode only when the failed
                        // release is verified to cover exactly one episode.
                        val searchEpisode = episode?.let {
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
                    // After exhaustion the counter is cleared and execution continues so the
                    // normal update sets the failed status and diagnostic note.
                    downloadFailedRetryCount -= retryKey
                    watchlistService.markAsRetryExhausted(item.id)
                    AppLogger.warning("Download failed for '${item.title}' \u2014 exhausted $maxDownloadFailedRetries auto-retries, marking as failed")
                    // Fall through to let the normal status update below set failed
                }
            }

            // Guard: skip if status already matches
            if (item.status == newStatus) {
                markProcessed(record, recordDate)
                continue
            }

            // Validate transition
            if (!pipelineEngine.isValidTransition(item.status, newStatus)) {
                // Keyed by title and both statuses so each distinct rejected transition is logged
                // only once.
                val transitionKey = "${item.title}-${item.status}-$newStatus"
                if (!loggedInvalidTransitions.contains(transitionKey)) {
                    loggedInvalidTransitions += transitionKey
                    AppLogger.debug("Sonarr history: skipping ${record.eventType} for ${item.title} \u2014 invalid transition ${item.status} \u2192 $newStatus")
                }
                // Unmonitor if a new download cycle tried to start but item is already organized or in Plex
                if ((item.status == WatchlistStatus.organized || item.isDownloadedInPlex) &&
                    newStatus == WatchlistStatus.downloading
                ) {
                    downloadFailedRetryCount -= item.uuidKey
                    // Starting the cooldown here also blocks the next downloading events for 300
                    // seconds via the check below.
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
            // 300 seconds is the cooldown window; only transitions to downloading are blocked,
            // other statuses still apply.
            if (newStatus == WatchlistStatus.downloading && cooldownTime != null && secondsSince(cooldownTime) < 300.0) {
                AppLogger.debug("Sonarr history: ignoring grab for '${item.title}' \u2014 within organized cooldown window (${secondsSince(cooldownTime).toInt()}s)")
                markProcessed(record, recordDate)
                continue
            }

            // Backfill sonarrId if missing (using copy-mutate-reassign)
            if (item.sonarrId == null) {
                // Items are replaced by copy and reassignment rather than mutated in place, then
                // synced and saved for the changed item only.
                val idx = watchlistService.items.indexOfFirst { it.id == item.id }
                if (idx >= 0) {
                    watchlistService.items = watchlistService.items.toMutableList().also {
                        it[idx] = it[idx].copy(sonarrId = record.seriesId)
                    }
                    watchlistService.syncItemsToSettings()
                    watchlistCloudKitManager.debouncedSave(watchlistService.items[idx])
                }
            }

            val seriesTitle = record.series?.title ?: item.title

            val episodeTag = record.episode?.tag
            val episodeTitle = record.episode?.title

            // Use richer failure diagnostic when Sonarr reports a download failure.
            val notes: String? = if (newStatus == WatchlistStatus.failed)
                DownloadFailure.diagnostic(maxDownloadFailedRetries)
            else null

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
                downloadFailedRetryCount -= item.uuidKey
                clearFailedReleases(item.uuidKey)
                // A successful import also clears any stall budget this episode consumed
                // across the grab → remove → re-grab cycle.
                val budgetKey = StallBudget.key("sonarr", record.episodeId, "$seriesTitle ${episodeTag ?: ""}")
                if (stalledRemovalCount.containsKey(budgetKey)) {
                    stalledRemovalCount -= budgetKey
                    persistStallBudget()
                }
                // Start the organized cooldown window
                if (newStatus == WatchlistStatus.organized) {
                    organizedCooldownTimestamps += (item.uuidKey to now())
                }
            }

            markProcessed(record, recordDate)
        }

        // Advance high water mark
        if (newHighWaterMark.isAfter(lastSonarrHistoryDate)) {
            lastSonarrHistoryDate = newHighWaterMark
        }

        // Prune old IDs
        if (processedSonarrHistoryIds.size > 500) {
            // Keep only IDs from the records of this poll
            processedSonarrHistoryIds = records.map { it.id }.toSet()
        }

        // Set even when no record changed state, so the processed ids are always persisted after a
        // successful fetch.
        historyIdsDirty = true
        persistProcessedHistoryIds()
    } catch (error: Exception) {
        // Cancellation is rethrown before any failure bookkeeping so a cancelled poll does not
        // count toward the circuit breaker.
        error.rethrowIfCancellationHistory()
        sonarrReachable = false
        recordServiceFailure(this::sonarrConsecutiveFailures, this::sonarrCircuitOpenUntil, "Sonarr")
        AppLogger.error("Failed to poll Sonarr history: ${error.localizedDescriptionText()}")
    }
}

/**
 * Millisecond precision divided by 1000; for example 1500 ms gives 1.5 seconds.
 */
private fun StatusPollingService.secondsSince(start: Instant): Double =
    Duration.between(start, now()).toMillis() / 1000.0

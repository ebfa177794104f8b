package ai.zallavel.core.pipeline.polling

import ai.zallavel.core.arr.ArrQueueItem
import ai.zallavel.core.pipeline.DownloadProgress
import ai.zallavel.core.arr.ExecutableRelease
import ai.zallavel.core.arr.AudioDescriptionRelease
import ai.zallavel.core.arr.ArrStatusMessage
import ai.zallavel.core.arr.ArrTimestamp
import ai.zallavel.core.arr.FakeRelease
import ai.zallavel.core.arr.MovedDownloadSettlement
import ai.zallavel.core.arr.PlacementWitness
import ai.zallavel.core.arr.RadarrConnection
import ai.zallavel.core.arr.RadarrQueueItem
import ai.zallavel.core.arr.SharedDownloadRemoval
import ai.zallavel.core.arr.SonarrConnection
import ai.zallavel.core.arr.SonarrQueueItem
import ai.zallavel.core.arr.StallBudget
import ai.zallavel.core.arr.StallCount
import ai.zallavel.core.arr.StallFollowUp
import ai.zallavel.core.arr.StallLedger
import ai.zallavel.core.arr.UnimportableDownload
import ai.zallavel.core.arr.reportsMissingFiles
import ai.zallavel.core.arr.reportsUnimportableContent
import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.logging.LogLevel
import ai.zallavel.core.media.localizedDescriptionText
import ai.zallavel.core.pipeline.StallExhaustedWait
import ai.zallavel.core.pipeline.UnimportableExhaustedWait
import ai.zallavel.core.pipeline.WatchlistItem
import ai.zallavel.core.pipeline.WatchlistStatus
import ai.zallavel.core.pipeline.watchlist.isItemDismissed
import ai.zallavel.core.pipeline.watchlist.markAsArrUnmonitored
import ai.zallavel.core.pipeline.watchlist.recordSearchDiagnostic
import ai.zallavel.core.pipeline.watchlist.resolveSonarrId
import ai.zallavel.core.rename.MediaType
import java.time.Instant
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/** Runs [block], returning `null` on a non-cancellation failure. */
private suspend inline fun <T> tryOrNull(block: () -> T): T? = try {
    block()
} catch (e: CancellationException) {
    // Cancellation is rethrown so coroutine cancellation still propagates; only ordinary failures
    // become null.
    throw e
} catch (_: Exception) {
    null
}

/** The Radarr connection read from the watchlist settings. */
private val StatusPollingService.realRadarrConnection: RadarrConnection?
    get() = watchlistService.watchlistSettings.realRadarrConnection

/** The Sonarr connection read from the watchlist settings. */
private val StatusPollingService.realSonarrConnection: SonarrConnection?
    get() = watchlistService.watchlistSettings.realSonarrConnection

/**
 * Blocklists and removes completed queue entries whose download holds a disguised
 * executable, warning once per entry. Shared by the Radarr and Sonarr passes.
 */
suspend fun <Item : ArrQueueItem> StatusPollingService.removeFakeReleases(
    items: List<Item>,
    service: String,
    remove: suspend (Item) -> Boolean
) {
    for (item in items) {
        // Only finished downloads are inspected; a missing status counts as not completed.
        if (item.status?.lowercase() != "completed") continue
        // Entries with no executable found are left alone.
        val executable = FakeRelease.inspect(item.outputPath) ?: continue
        // A missing title falls back to the queue id, e.g. "#42".
        val title = item.title ?: "#${item.id}"
        // The key includes service and id, so repeated polls of the same entry warn once.
        AppLogger.warningOnce(
            "fake-release-$service-${item.id}",
            "$service queue: '$title' is not a video — the download holds '$executable', an " +
                "executable. Blocklisting it, removing it from the download client, and letting $service search " +
                "for a real release."
        )
        // `remove` blocklists the release and drops it from the download client
        // in one step.
        try {
            // A false result means the arr declined the removal, which is reported separately from
            // a thrown failure.
            if (!remove(item)) {
                AppLogger.warningOnce(
                    "fake-release-refused-$service-${item.id}",
                    "$service queue: the fake release '$title' was not removed (its download is shared " +
                        "or protected) — remove it by hand"
                )
            }
        } catch (e: CancellationException) {
            // Rethrown before the generic catch, which would otherwise swallow cancellation and
            // keep the loop running.
            throw e
        } catch (e: Exception) {
            AppLogger.warning("$service queue: could not remove the fake release '$title': ${e.localizedDescriptionText()}")
        }
    }
}

/**
 * Blocklists and removes [item] when its release carries audio description (the
 * narrated-over mix), warning once per entry, so the arr monitor searches for a
 * release without it. [onRemoval], when set, runs after a successful removal.
 */
suspend fun <Item : ArrQueueItem> StatusPollingService.removeAudioDescribedRelease(
    item: Item,
    service: String,
    title: String,
    onRemoval: (() -> Unit)?,
    remove: suspend () -> Boolean
) {
    try {
        if (!remove()) {
            AppLogger.warningOnce(
                "ad-release-refused-${service.lowercase()}-${item.id}",
                "$service queue: '$title' was grabbed with audio description but was not removed " +
                    "(it is importing or its download is shared) — remove it by hand"
            )
            // A refused removal skips both the callback and the success warning.
            return
        }
        // Runs before the success warning, only after remove returned true.
        onRemoval?.invoke()
        AppLogger.warningOnce(
            "ad-release-${service.lowercase()}-${item.id}",
            "$service queue: '$title' was grabbed with audio description — blocklisted and removed " +
                "so $service searches for a release without narration"
        )
    } catch (e: CancellationException) {
        // Rethrown before the generic catch so a cancelled poll stops instead of logging an error.
        throw e
    } catch (e: Exception) {
        AppLogger.error("$service queue: could not remove the audio-described release for '$title': ${e.localizedDescriptionText()}")
    }
}

/**
 * Handles a finished download that [service] will not import. The first sighting only starts a
 * grace period. Once that has passed, the queue row is either untracked (the library already holds
 * the title) or removed and blocklisted so another release is searched for. After three removals
 * the title is unmonitored instead.
 */
internal suspend fun <Item : ArrQueueItem> StatusPollingService.reapUnimportableDownload(
    item: Item,
    service: String,
    retryKey: String,
    title: String,
    inLibrary: Boolean,
    itemId: String?,
    remove: suspend (Boolean, Boolean) -> Boolean,
) {
    val trackerKey = service.lowercase(Locale.ROOT) + ":" + retryKey
    val verdict = UnimportableDownload.verdict(item, inLibrary, FakeRelease.holdsVideo(item.outputPath))
    if (verdict == UnimportableDownload.Verdict.LEAVE) {
        // A download that no longer qualifies resets its timer, so a later bad state starts a
        // fresh grace period.
        clearUnimportableFirstSeen(trackerKey)
        return
    }

    // First sighting: remember when it was seen and judge it again after the grace period.
    val firstSeen = unimportableFirstSeen[trackerKey]
    if (firstSeen == null) {
        unimportableFirstSeen = unimportableFirstSeen + (trackerKey to now())
        persistUnimportableFirstSeen()
        val why = if (verdict == UnimportableDownload.Verdict.UNTRACK_ROW) {
            "the library already holds it"
        } else {
            "what it holds is not something $service will import"
        }
        AppLogger.info(
            "$service queue: '$title' finished but $service will not import it \u2014 $why. " +
                "Judging it again in ${UnimportableDownload.grace.toMinutes()}m"
        )
        return
    }
    // Until the grace period has passed, nothing is removed.
    if (!UnimportableDownload.isDue(firstSeen, now())) return

    if (verdict == UnimportableDownload.Verdict.UNTRACK_ROW) {
        try {
            if (!remove(false, true)) return
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            AppLogger.warning("$service queue: could not untrack '$title': ${e.localizedDescriptionText()}")
            return
        }
        clearUnimportableFirstSeen(trackerKey)
        AppLogger.warning(
            "$service queue: untracked '$title' \u2014 $service will not import the download, " +
                "but the library already holds the title, so there is nothing to replace"
        )
        return
    }

    // The stall budget is keyed by retryKey alone, while the grace timer is keyed per service, so
    // removals of the same title share one count across attempts.
    val count = stalledRemovalCount[retryKey]?.count ?: 0
    val exhausted = StallBudget.isExhausted(count, 3)
    try {
        // Once the budget is exhausted the release is removed without searching for another.
        if (!remove(true, !exhausted)) return
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        AppLogger.warning(
            "$service queue: could not remove the unimportable download '$title': ${e.localizedDescriptionText()}"
        )
        return
    }
    clearUnimportableFirstSeen(trackerKey)
    recordInStallLedger(item.downloadId)

    // With three removals already recorded, this fourth is the last: the count is dropped and the
    // title is unmonitored rather than re-searched.
    if (exhausted) {
        stalledRemovalCount = stalledRemovalCount - retryKey
        persistStallBudget()
        AppLogger.warning(
            "Removed unimportable download '$title' \u2014 max attempts (3) exhausted, no further re-search"
        )
        val matchedItem = itemId?.let { id -> watchlistService.items.firstOrNull { it.uuidKey == id } }
        val target = StallFollowUp.target(retryKey)
        // A matching watchlist item takes precedence; the service-side target is used only when
        // none matches.
        if (matchedItem != null) {
            unmonitorExhaustedItem(
                matchedItem,
                title,
                UnimportableExhaustedWait.diagnostic(3),
                "releases that could not be imported",
            )
            return
        }
        if (target != null) {
            unmonitorExhaustedArrItem(target, title, "releases that could not be imported")
        }
        return
    }

    // The count grows by one per removal, e.g. 0 -> 1 logs "attempt 1/3".
    stalledRemovalCount = stalledRemovalCount + (retryKey to StallCount(count + 1, now()))
    persistStallBudget()
    AppLogger.warning(
        "Removed unimportable download '$title' (attempt ${count + 1}/3) \u2014 $service will not import " +
            "what it holds, so the release is blocklisted and another is searched for"
    )
}

/** A Radarr queue row whose movie is already organized on the watchlist and has a key in
 *  the media library. */
private fun StatusPollingService.radarrRowIsInLibrary(row: RadarrQueueItem): Boolean {
    val radarrId = row.movieId ?: return false
    val item = watchlistService.items.firstOrNull { it.radarrId == radarrId } ?: return false
    // A movie the watchlist knows but has not yet marked organized is not counted as in the
    // library, even if the library already has a key for it.
    if (item.status != WatchlistStatus.organized) return false
    return mediaLibraryKeys.itemKey(item.tmdbId) != null
}

/** A Sonarr queue row is "in the library" when Plex has confirmed that exact episode. A row
 *  without an episode or a series id is never "in the library". */
private fun StatusPollingService.sonarrRowIsInLibrary(row: SonarrQueueItem): Boolean {
    val episode = row.episode ?: return false
    val seriesId = row.seriesId ?: return false
    return plexConfirmedEpisodes.contains(
        StatusPollingService.plexGateKey(seriesId, episode.seasonNumber, episode.episodeNumber)
    )
}

// MARK: - Placement Backfill

/**
 * Reads the placement record for the queue rows that report missing files and are not yet
 * completed in the ledger, at most once per service per hour. Download ids that the grab
 * history ties to a placed file are recorded as placements; rows that cannot be resolved are
 * logged with what the history actually showed.
 */
internal suspend fun <Row : ArrQueueItem> StatusPollingService.backfillPlacements(
    rows: List<Row>,
    service: String,
    grabs: suspend (List<Row>) -> List<PlacementWitness.Grab>,
) {
    val pending = rows.filter {
        it.reportsMissingFiles && !completionLedger.hasCompleted(service, it.downloadId)
    }
    // Download ids are compared upper-cased everywhere here, so a grab and a queue row that differ
    // only in letter case still count as the same download.
    val wanted = pending.mapNotNull { row -> row.downloadId?.uppercase() }.toSet()
    // When no pending row has a download id, nothing is read and the hour is not stamped, so the
    // next tick may read at once.
    if (wanted.isEmpty()) return
    val lastRead = lastPlacementBackfillAt[service]
    if (lastRead != null && secondsBetween(lastRead, now()) < 3600.0) return
    // The hour is stamped before the reads start, so a slow read cannot let the next tick start a
    // second one for the same service.
    lastPlacementBackfillAt = lastPlacementBackfillAt + (service to now())

    try {
        val placed = renameHistoryServerClient.fetchAll(1000)
            .filter { it.success }.map { it.originalFileName }
        val readGrabs = grabs(pending)
        val matched = PlacementWitness.placedDownloadIds(readGrabs, placed, wanted)
        // Every row the read could not resolve names the grab(s) recorded for it, or says
        // that no grab carries its download id. Log-once keyed on what the history held.
        for (row in pending) {
            val downloadId = row.downloadId?.uppercase() ?: continue
            if (matched.contains(downloadId)) continue
            val forThisID = readGrabs.filter { it.downloadId?.uppercase() == downloadId }
            val titles = forThisID.mapNotNull { it.sourceTitle }
            val named = titles.joinToString(" | ")
            val diagnosis = if (titles.isEmpty())
                "no grab in its history carries download id $downloadId " +
                    "(${readGrabs.size} grabs read)"
            else "grab(s): $named"
            // The logged value is the grab titles, so the same row logs again only when its
            // history shows something different, for example a first grab where there was none.
            AppLogger.logOnceByValue(
                "placement-unmatched-$service-${row.id}",
                titles.joinToString("|"),
                LogLevel.INFO,
                "$service queue: no placed file matches '${row.title ?: "#${row.id}"}' — $diagnosis",
            )
        }
        // Only ids that were matched are recorded; rows left unresolved stay pending and are
        // retried after the hour has passed.
        for (downloadId in matched) {
            completionLedger.recordPlacement(service, downloadId, now())
        }
        AppLogger.info(
            "$service queue: ${matched.size} of ${wanted.size} moved download(s) matched the " +
                "watcher's own placement record (${placed.size} placed files read)"
        )
    } catch (e: CancellationException) {
        // Rethrown ahead of the general Exception handler so that cancelling the coroutine is
        // never logged as a failed read and never clears the hour stamp.
        throw e
    } catch (e: Exception) {
        // A failed read is not a cached success: un-stamp the hour so the next tick retries.
        lastPlacementBackfillAt = lastPlacementBackfillAt - service
        AppLogger.warning(
            "$service queue: could not read the placement record: ${e.localizedDescriptionText()}"
        )
    }
}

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

    val itemKey = item.uuidKey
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

    val itemKey = item.uuidKey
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

// Unmonitors the arr item behind a download whose retries are exhausted, so the arr app stops re-grabbing it.
suspend fun StatusPollingService.unmonitorExhaustedArrItem(
    target: StallFollowUp.Target,
    title: String,
    cause: String = "stall retries",
) {
    try {
        when {
            target.service == "sonarr" -> {
                // Returns without logging when there is no connection, it is not connected, or the
                // unmonitor call yields null.
                realSonarrConnection?.takeIf { it.isConnected }
                    ?.let { sonarrService.unmonitorEpisodeById(target.arrItemId, it) }
                    ?: return
            }

            target.service == "radarr" -> {
                realRadarrConnection?.takeIf { it.isConnected }
                    ?.let { radarrService.unmonitorMovie(target.arrItemId, it) }
                    ?: return
            }

            else -> return
        }
        // Reached only for "sonarr" or "radarr", so the two-way service name is exact.
        AppLogger.info("Unmonitored '$title' in ${if (target.service == "sonarr") "Sonarr" else "Radarr"} after exhausting $cause (not on the watchlist)")
    } catch (e: CancellationException) {
        // Rethrown before the general catch so coroutine cancellation keeps propagating instead of
        // being logged as a failure.
        throw e
    } catch (e: Exception) {
        // Failures are only logged and never thrown to the caller.
        AppLogger.warning("Failed to unmonitor '$title' after exhausting $cause: ${e.localizedDescriptionText()}")
    }
}

// Unmonitors an item in Radarr or Sonarr once its retries are exhausted, then logs the outcome.
internal suspend fun StatusPollingService.unmonitorExhaustedItem(
    item: WatchlistItem,
    episodeTitle: String = "",
    reason: String = StallExhaustedWait.diagnostic(3),
    cause: String = "stall retries"
) {
    if (item.mediaType == MediaType.movie) {
        // Each early return skips silently when no usable connection or id exists.
        val connection = realRadarrConnection ?: return
        if (!connection.isConnected) return
        val radarrId = item.radarrId ?: return
        try {
            radarrService.unmonitorMovie(radarrId, connection)
            // Marking and the diagnostic run only after the Radarr call returns, so a failed
            // unmonitor leaves the watchlist item unchanged.
            watchlistService.markAsArrUnmonitored(item, radarrId)
            watchlistService.recordSearchDiagnostic(item, reason)
            AppLogger.info("Unmonitored '${item.title}' in Radarr after exhausting $cause")
        } catch (e: CancellationException) {
            // Rethrown before the generic catch so coroutine cancellation still propagates instead
            // of being logged as an unmonitor failure.
            throw e
        } catch (e: Exception) {
            AppLogger.warning("Failed to unmonitor '${item.title}' in Radarr: ${e.localizedDescriptionText()}")
        }
        return
    }
    // Any media type other than movie, series or anime is left alone without logging.
    if (item.mediaType != MediaType.series && item.mediaType != MediaType.anime) return

    val connection = realSonarrConnection ?: return
    if (!connection.isConnected) return
    // A stored sonarrId is preferred; the lookup only runs when it is missing.
    val sonarrId = item.sonarrId ?: watchlistService.resolveSonarrId(item)
    if (sonarrId == null) {
        AppLogger.warning("Failed to unmonitor stalled episode for '${item.title}': could not resolve sonarrId")
        return
    }
    // Only the specific episode that stalled is unmonitored. Without an episode tag it can't be
    // identified safely, so skip rather than unmonitor the whole series.
    val episode = StatusPollingService.parseEpisodeTag(episodeTitle)
    if (episode == null) {
        AppLogger.warning(
            "Retries exhausted for '${item.title}' ($cause) but no episode tag found — " +
                "skipping unmonitor to preserve future season monitoring"
        )
        return
    }
    // Season and episode numbers come from the tag, so they target one episode rather than the
    // series.
    val (season, episodeNum) = episode
    try {
        sonarrService.unmonitorEpisode(sonarrId, season, episodeNum, connection)
        // Unlike the Radarr path, the item is not marked as unmonitored here, since only one
        // episode changed.
        watchlistService.recordSearchDiagnostic(item, reason)
        AppLogger.info(
            "Unmonitored '${item.title}' S${twoDigits(season)}E${twoDigits(episodeNum)} in Sonarr " +
                "after exhausting $cause"
        )
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        AppLogger.warning(
            "Failed to unmonitor '${item.title}' S${twoDigits(season)}E${twoDigits(episodeNum)} " +
                "in Sonarr: ${e.localizedDescriptionText()}"
        )
    }
}

/**
 * Removes a transfer that has sat in the download client for at least the threshold without
 * completing. The timer starts on the first poll that sees it, so removal takes at least two
 * polls.
 */
suspend fun StatusPollingService.trackIncompleteDownload(key: String, progress: Double, status: String?, trackedDownloadStatus: String? = null, trackedDownloadState: String? = null, statusMessages: List<ArrStatusMessage>? = null, filesMovedAway: Boolean, title: String, deleteAction: suspend () -> Boolean, incompleteThresholdOverride: Double? = null, onRemoval: (() -> Unit)? = null) {
  val effectiveThreshold = incompleteThresholdOverride ?: incompleteThreshold
  val statusLower = status?.lowercase() ?: "unknown"
  // Only these three statuses count as still in the client. Anything else, including a missing
  // status, resets the timer.
  val isInDownloadClient = statusLower == "downloading" || statusLower == "warning" || statusLower == "queued"
  // Moved-away files count as complete even when progress is below 1.0.
  val isComplete = progress >= 1.0 || filesMovedAway

  if (isInDownloadClient && !isComplete) {
    val firstSeen = downloadStartTracker[key]
    if (firstSeen != null) {
      val elapsed = secondsBetween(firstSeen, now())
      if (elapsed >= effectiveThreshold) {
        try {
          val deleted = deleteAction()
          // A false result leaves the trackers untouched, so the next poll that passes the
          // threshold retries the removal.
          if (!deleted) {
            return
          }
          // Only clear trackers after confirmed successful removal.
          // If we cleared before, failed deletions would never be retried.
          downloadStartTracker = downloadStartTracker - key
          stalledDownloadTracker = stalledDownloadTracker - key

          onRemoval?.invoke()

          // Whole hours are truncated for the log, e.g. 7300 seconds logs as 2h and 0.456 progress
          // logs as 45%.
          val hours = (elapsed / 3600).toInt()
          val progressPct = (progress * 100).toInt()
          AppLogger.warning("Removed incomplete transfer '$title' (${progressPct}% after ${hours}h) — skipped, waiting for alternative release")
        } catch (e: CancellationException) {
          throw e
        } catch (e: Exception) {
          // Don't clear trackers — allow retry on next poll cycle
          AppLogger.error("Failed to remove incomplete download '$title': ${e.localizedDescriptionText()}")
        }
      }
    } else {
      downloadStartTracker = downloadStartTracker + (key to now())
    }
  } else {
    // A complete transfer, or one outside the client, clears its start time, so a later stall
    // restarts the count from zero.
    downloadStartTracker = downloadStartTracker - key
  }
}

/**
 * The Radarr id takes precedence. The TMDB id is only a fallback and only matches movie entries,
 * so a series with the same numeric id is never chosen.
 */
fun matchedRadarrQueueItem(items: List<WatchlistItem>, radarrMovieId: Int, queueTmdbId: Int?): WatchlistItem? {
  val idMatch = items.firstOrNull { it.radarrId == radarrMovieId }
  if (idMatch != null) {
    return idMatch
  }
  val tmdbId = queueTmdbId ?: return null
  return items.firstOrNull { it.mediaType == MediaType.movie && it.tmdbId == tmdbId }
}

private fun StatusPollingService.settleMovedDownloadsEvidence(serviceName: String, unusable: Boolean?, stillWanted: (ArrQueueItem) -> Boolean?, inLibrary: (ArrQueueItem) -> Boolean, row: ArrQueueItem): MovedDownloadSettlement.Evidence =
  MovedDownloadSettlement.Evidence(
    completionLedger.hasCompleted(serviceName, row.downloadId),
    // A grab flagged as unusable counts as not usable; unknown stays unknown.
    unusable?.let { !it },
    stillWanted(row),
    inLibrary(row),
  )

private fun StatusPollingService.radarrStillWanted(item: RadarrQueueItem): Boolean? = MovedDownloadSettlement.stillWanted(item.movie?.monitored, item.movie?.hasFile)

private fun StatusPollingService.radarrInLibrary(row: RadarrQueueItem): Boolean = radarrRowIsInLibrary(row)

private fun StatusPollingService.radarrTitle(item: RadarrQueueItem): String = item.movieTitle ?: item.title ?: "#${item.id}"

private fun StatusPollingService.radarrMovieIdOf(item: RadarrQueueItem): Int? = item.movieId

private fun StatusPollingService.watchlistRadarrId(item: WatchlistItem): Int? = item.radarrId

private fun StatusPollingService.isWatchlistMovie(item: WatchlistItem): Boolean = item.mediaType == MediaType.movie

private fun StatusPollingService.sonarrStillWanted(item: SonarrQueueItem): Boolean? = MovedDownloadSettlement.stillWanted(item.episode?.monitored, item.episode?.hasFile)

private fun StatusPollingService.sonarrInLibrary(row: SonarrQueueItem): Boolean = sonarrRowIsInLibrary(row)

private fun StatusPollingService.sonarrTitle(row: SonarrQueueItem): String =
  listOfNotNull(row.seriesTitle ?: row.title, row.episodeTag).joinToString(" ")

private fun StatusPollingService.sonarrSeriesIdOf(row: SonarrQueueItem): Int? = row.seriesId

private fun StatusPollingService.watchlistSonarrId(item: WatchlistItem): Int? = item.sonarrId

private fun StatusPollingService.isWatchlistSeries(item: WatchlistItem): Boolean = item.mediaType == MediaType.series || item.mediaType == MediaType.anime

/**
 * Rows with unusable client state yield no settlements from an incomplete read.
 */
suspend fun <Row : ArrQueueItem> StatusPollingService.settleMovedDownloads(
    rows: List<Row>,
    service: String,
    readIsComplete: Boolean,
    clientUnusable: Boolean?,
    grabs: suspend (List<Row>) -> List<PlacementWitness.Grab>,
    stillWanted: (Row) -> Boolean?,
    inLibrary: (Row) -> Boolean,
    label: (Row) -> String,
    delete: suspend (Row, SharedDownloadRemoval) -> Boolean,
) {
    /// Every sweep observes the ledger, complete or not; the ledger is told whether the
    /// read was complete.
    completionLedger.observe(service, rows, readIsComplete, now())
    /// Backfills placements regardless of whether this sweep has finished downloads to work on.
    backfillPlacements(rows, service, grabs)
    /// Only rows whose client reports missing files are considered here.
    val moved = rows.filter { it.reportsMissingFiles }
    /// Nothing is settled from a partial read.
    if (moved.isEmpty() || !readIsComplete) {
        return
    }
    // The client flag is read once, so every verdict in this sweep sees the same value.
    val unusable = clientUnusable
    val judged =
        MovedDownloadSettlement.verdicts(moved) { row ->
            settleMovedDownloadsEvidence(service, unusable, { stillWanted(row) }, { inLibrary(row) }, row)
        }
    /// A download shared by several rows is untracked once per sweep; the removal mode
    /// tells the client side how to treat its siblings.
    val removedDownloads = HashSet<String>()
    for ((row, verdict, shared) in judged) {
        when (verdict) {
            MovedDownloadSettlement.Verdict.Settle -> {
                // Download ids are compared case-insensitively, so ids that differ only in letter
                // case count as one download for deduplication.
                val downloadId = row.downloadId?.uppercase()
                // A row without a download id is never deduplicated and always reaches the delete
                // call.
                if (downloadId != null && !removedDownloads.add(downloadId)) {
                    continue
                }
                val removal =
                    if (shared) {
                        SharedDownloadRemoval.EVERY_SIBLING_ALREADY_IMPORTED
                    } else {
                        SharedDownloadRemoval.REFUSE
                    }
                /// A failed removal is logged, never thrown; cancellation is passed on.
                try {
                    // A false result means nothing was untracked, so nothing is logged.
                    if (delete(row, removal)) {
                        AppLogger.info(
                            "$service queue: untracked '${label(row)}' — the watcher " +
                                "moved its finished files into the library; nothing was removed from the download client",
                        )
                    }
                } catch (cancellation: CancellationException) {
                    throw cancellation
                } catch (exception: Exception) {
                    AppLogger.warning(
                        "$service queue: could not untrack '${label(row)}': " + exception.localizedDescriptionText(),
                    )
                }
            }
            is MovedDownloadSettlement.Verdict.Leave -> {
                // The key is per service and row and the value is the reason, so the same reason
                // for a row is logged once, and a changed reason is logged again.
                AppLogger.logOnceByValue(
                    "moved-download-$service-${row.id}",
                    verdict.reason,
                    LogLevel.INFO,
                    "$service queue: leaving '${label(row)}' (client reports missing files) — ${verdict.reason}",
                )
            }
        }
    }
}

// Decides what to do with a download that has stalled: tracks how long it has been stuck,
// removes it when the limits are reached, and unmonitors the matching item afterwards.
internal suspend fun StatusPollingService.trackStalledDownload(
    key: String,
    retryKey: String,
    progress: Double,
    status: String?,
    trackedDownloadStatus: String?,
    trackedDownloadState: String?,
    statusMessages: List<ArrStatusMessage>?,
    filesMovedAway: Boolean,
    title: String,
    deleteAction: suspend () -> Boolean,
    stalledThresholdOverride: Double? = null,
    onRemoval: (() -> Unit)? = null,
    itemId: String? = null,
    hasSiblingDownloads: Boolean = false,
    downloadId: String? = null,
    holdsNoDownloadedData: Boolean = false,
) {
    val threshold = stalledThresholdOverride ?: stalledThreshold
    val statusLower = status?.lowercase() ?: "unknown"

    // Files were already moved away: the stall is benign, skip removal
    if (filesMovedAway) {
        stalledDownloadTracker = stalledDownloadTracker - key
        return
    }

    // Only these statuses can count as stalled; any other status, including null ("unknown"),
    // clears the timer in the final branch.
    val isActive = statusLower == "downloading" || statusLower == "warning" || statusLower == "queued"
    val noProgress = progress < 0.01

    // Detect ARR-reported stalls even when progress > 0.
    val arrWarningOrError = trackedDownloadStatus?.lowercase() == "warning" ||
        trackedDownloadStatus?.lowercase() == "error"
    val hasStallMessage = statusMessages?.any { sm ->
        sm.messages?.any { msg ->
            msg.contains("no seeders", ignoreCase = true) ||
            msg.contains("torrent is stalled", ignoreCase = true) ||
            msg.contains("download client reported error", ignoreCase = true)
        } == true
    } == true
    // ARR reports the download failed while the download client may still show progress.
    val arrReportsFailed = trackedDownloadState?.lowercase() == "failedpending"

    val arrReportedStall = isActive && (noProgress || (arrWarningOrError && hasStallMessage) || arrReportsFailed)

    // Stall ledger: was this exact download stalled before? Progress-independent.
    val stallLedgerIdentity = StallLedger.identity(downloadId, retryKey, title)

    if (arrReportedStall) {
        // Already ledgered and still showing no progress.
        if (StallLedger.contains(stalledDownloadLedger, stallLedgerIdentity, now()) && noProgress) {
            // Dropping the tracker entry here means a later fall-through starts a fresh stall
            // timer instead of reusing an old first-seen time.
            stalledDownloadTracker = stalledDownloadTracker - key
            when (StallLedger.rediscovery(holdsNoDownloadedData)) {
                StallLedger.Rediscovery.REDISCOVERED_IN_CLIENT -> {
                    // Do not consume a stall retry here.
                    AppLogger.infoOnce(
                        "stall-ledger-${stallLedgerIdentity ?: ""}",
                        "Ignoring '$title': this torrent was already removed for stalling and has made no progress since, so *arr rediscovering it does not spend another retry",
                    )
                    return
                }
                StallLedger.Rediscovery.REGRABBED -> {
                    // Remove the re-grabbed torrent again, without consuming a stall retry.
                    try {
                        // The ledger entry is refreshed only after a confirmed removal, and no
                        // retry is counted on this path.
                        if (!deleteAction()) return
                        recordInStallLedger(stallLedgerIdentity)
                        onRemoval?.invoke()
                        AppLogger.warning("Removed '$title' again: *arr grabbed the same dead torrent from another indexer, so it is blocklisted there too (no retry spent) — waiting for alternative release")
                    } catch (cancel: CancellationException) {
                        throw cancel
                    } catch (e: Exception) {
                        AppLogger.error("Failed to remove re-grabbed stalled download '$title': ${e.localizedDescriptionText()}")
                    }
                    return
                }
            }
        }
        // The first poll that sees a stall only records the time; removal can happen no earlier
        // than the next poll once the threshold has passed.
        val firstSeen = stalledDownloadTracker[key]
        if (firstSeen != null) {
            // The threshold is in seconds, so an override of 600.0 removes a download stalled for
            // at least ten minutes, logged as "10m".
            val stalledSeconds = secondsBetween(firstSeen, now())
            if (stalledSeconds >= threshold) {
                // Enforce the max-retry cap: once exhausted, remove without re-searching.
                val stallRetries = stalledRemovalCount[retryKey]?.count ?: 0
                // The retry count is read before the cap check, so the value shown in the "n/3"
                // log below is the count after this removal, e.g. 0 stored retries logs "1/3".
                if (StallBudget.isExhausted(stallRetries, 3)) {
                    // The removal itself did not go through (deleteAction failed): do NOT
                    // escalate into unmonitoring this item.
                    try {
                        if (!deleteAction()) return
                        stalledDownloadTracker = stalledDownloadTracker - key
                        // The retry budget for this key is cleared once exhausted, so a later grab
                        // under the same key starts again from zero.
                        stalledRemovalCount = stalledRemovalCount - retryKey
                        persistStallBudget()
                        recordInStallLedger(stallLedgerIdentity)
                        AppLogger.warning("Removed stalled transfer '$title' — max stall retries (3) exhausted, no further re-search")
                    } catch (cancel: CancellationException) {
                        throw cancel
                    } catch (e: Exception) {
                        AppLogger.error("Failed to remove stalled download '$title': ${e.localizedDescriptionText()}")
                        return
                    }
                    // Unmonitoring runs only after the removal succeeded; the catch above returns
                    // on failure, and a false deleteAction returns earlier.
                    val matchedItem = itemId?.let { watchlistService.items.firstOrNull { it.uuidKey == itemId } }
                    val arrTarget = StallFollowUp.target(retryKey)
                    // Sibling downloads take priority over both lookups, so an item with another
                    // active download is never unmonitored from here.
                    if (hasSiblingDownloads) {
                        // Other downloads of the item are still active: removing this
                        // one must not flag the item exhausted.
                        AppLogger.info("Skipped unmonitoring '$title' — other downloads for the same item are still active")
                    } else if (matchedItem != null) {
                        unmonitorExhaustedItem(matchedItem, title)
                    } else if (arrTarget != null) {
                        unmonitorExhaustedArrItem(arrTarget, title)
                    }
                    return
                }

                // Only consume a retry once the removal succeeds.
                try {
                    // A false result returns before the retry count, ledger or tracker change, so
                    // the same stall is retried on the next poll with its first-seen time kept.
                    if (!deleteAction()) return
                    stalledRemovalCount = stalledRemovalCount +
                        (retryKey to StallCount(stallRetries + 1, now()))
                    persistStallBudget()
                    recordInStallLedger(stallLedgerIdentity)
                    stalledDownloadTracker = stalledDownloadTracker - key
                    onRemoval?.invoke()
                    val retryInfo = " (stall removal ${stallRetries + 1}/3)"
                    AppLogger.warning("Removed stalled transfer '$title' (< 1% for ${(stalledSeconds / 60).toInt()}m)$retryInfo — skipped, waiting for alternative release")
                } catch (cancel: CancellationException) {
                    throw cancel
                } catch (e: Exception) {
                    AppLogger.error("Failed to remove stalled download '$title': ${e.localizedDescriptionText()}")
                }
            }
        } else {
            stalledDownloadTracker = stalledDownloadTracker + (key to now())
        }
    } else {
        // Any non-stalled poll resets the timer, so the threshold must be reached by consecutive
        // stalled polls.
        stalledDownloadTracker = stalledDownloadTracker - key
        // A download that made progress is alive: its ledger entry no longer applies.
        if (progress >= 0.01) clearFromStallLedger(stallLedgerIdentity)
    }
}

// MARK: - Queue Poll Drivers

/**
 * The stall and long-incomplete watchdogs for one queue row, then its download-client warning;
 * both remove the row through [delete].
 */
private suspend fun <Row : ArrQueueItem> StatusPollingService.watchQueueRow(
    row: Row,
    key: String,
    retryKey: String,
    title: String,
    progress: Double,
    trackedDownloadStatus: String?,
    itemId: String?,
    hasSiblingDownloads: Boolean,
    holdsNoDownloadedData: Boolean,
    onRemoval: (() -> Unit)?,
    delete: suspend () -> Boolean,
) {
    trackStalledDownload(
        key, retryKey, progress, row.status, trackedDownloadStatus, row.trackedDownloadState, row.statusMessages,
        row.reportsMissingFiles, title, delete, onRemoval = onRemoval, itemId = itemId,
        hasSiblingDownloads = hasSiblingDownloads, downloadId = row.downloadId, holdsNoDownloadedData = holdsNoDownloadedData,
    )
    trackIncompleteDownload(
        key, progress, row.status, trackedDownloadStatus, row.trackedDownloadState, row.statusMessages,
        row.reportsMissingFiles, title, delete, onRemoval = onRemoval,
    )
    logDownloadClientWarning(trackedDownloadStatus, row.statusMessages)
}

/** The client probe runs only when some row reports missing files, the one case that reads it. */
private suspend fun <Row : ArrQueueItem> clientUnusableWhenNeeded(rows: List<Row>, probe: suspend () -> Boolean?): Boolean? =
    if (rows.any { it.reportsMissingFiles }) tryOrNull { probe() } else null

/** The grab records of [rows]' download ids, read from history since the oldest row was added. */
private fun <Row : ArrQueueItem> grabsSince(rows: List<Row>, added: (Row) -> String?): Instant =
    rows.mapNotNull { row -> added(row)?.let { ArrTimestamp.date(it) } }.minOrNull()?.minusSeconds(3600)
        ?: StatusPollingService.DISTANT_PAST

/**
 * One pass of the Radarr queue watchdog: blocklists fake, executable and audio-described
 * releases, reaps finished downloads Radarr will not import, removes stalled and long-incomplete
 * transfers (searching again through the removal follow-up), settles downloads the watcher moved
 * into the library, and moves items to and from Downloading from what the queue holds.
 */
suspend fun StatusPollingService.pollRadarrQueue() {
    val connection = realRadarrConnection?.takeIf { it.isConnected } ?: return
    if (isCircuitOpen(radarrCircuitOpenUntil)) return
    val snapshot = try {
        radarrService.fetchQueueSnapshot(connection)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        AppLogger.debug("Radarr queue: read failed: ${e.localizedDescriptionText()}")
        return
    }
    val rows = snapshot.items
    removeFakeReleases(rows, "Radarr") { row -> radarrService.deleteQueueItem(row, connection, blocklist = true) }

    for (row in rows) {
        val title = radarrTitle(row)
        val movieId = radarrMovieIdOf(row)
        val item = movieId?.let { matchedRadarrQueueItem(watchlistService.items, it, row.movie?.tmdbId) }
        val onRemoval = movieId?.let { radarrRemovalFollowUp(it, row.movie?.tmdbId, connection) }
        if (AudioDescriptionRelease.isIn(row.title) || ExecutableRelease.isIn(row.title)) {
            removeAudioDescribedRelease(row, "Radarr", title, onRemoval) {
                radarrService.deleteQueueItem(row, connection, blocklist = true)
            }
            continue
        }
        val retryKey = StallBudget.key("radarr", movieId, title)
        // Rows that recovered clear their grace timer here too.
        reapUnimportableDownload(row, "Radarr", retryKey, title, radarrInLibrary(row), item?.uuidKey) { blocklist, search ->
            radarrService.deleteQueueItem(row, connection, blocklist = blocklist, skipRedownload = !search)
        }
        if (row.reportsUnimportableContent) continue
        watchQueueRow(
            row, "radarr-${row.downloadId ?: row.id}", retryKey, title, row.progress, row.trackedDownloadStatus, item?.uuidKey,
            hasSiblingDownloads = item != null && rows.any { it !== row && it.movieId == movieId },
            holdsNoDownloadedData = snapshot.downloadHoldsNothing(row), onRemoval = onRemoval,
        ) { radarrService.deleteQueueItem(row, connection, blocklist = true) }
    }

    settleMovedDownloads<RadarrQueueItem>(
        rows = rows,
        service = "Radarr",
        readIsComplete = snapshot.isComplete,
        clientUnusable = clientUnusableWhenNeeded(rows) {
            radarrService.downloadClientIsUnusable(connection.serverURL, radarrService.getAPIKey(connection.id))
        },
        grabs = { pending ->
            radarrService.fetchHistory(connection, grabsSince(pending) { it.added })
                .filter { it.eventType.equals("grabbed", ignoreCase = true) }
                .map { PlacementWitness.Grab(it.sourceTitle, it.downloadId) }
        },
        stillWanted = { radarrStillWanted(it) },
        inLibrary = { radarrInLibrary(it) },
        label = { radarrTitle(it) },
        delete = { row, removal ->
            radarrService.deleteQueueItem(row, connection, blocklist = false, sharedDownload = removal, skipRedownload = true)
        },
    )

    applyDownloadingStatus(
        downloadingArrIds = rows.mapNotNull { radarrMovieIdOf(it) }.toSet(),
        queueIsComplete = snapshot.isComplete,
        arrId = { watchlistRadarrId(it) },
        owns = { isWatchlistMovie(it) },
    )
    StatusPollingService.reportQueueIdCoverage("Radarr", rows.size, rows.count { it.movieId != null })
    activeDownloads = activeDownloads.filter { it.source != DownloadProgress.DownloadSource.radarr } +
        rows.map { DownloadProgress(it.id, radarrTitle(it), it.progress, it.timeleft, DownloadProgress.DownloadSource.radarr, it.status ?: "unknown") }
}

/** The Sonarr twin of [pollRadarrQueue]; stall budgets are kept per episode. */
suspend fun StatusPollingService.pollSonarrQueue() {
    val connection = realSonarrConnection?.takeIf { it.isConnected } ?: return
    if (isCircuitOpen(sonarrCircuitOpenUntil)) return
    val snapshot = try {
        sonarrService.fetchQueueSnapshot(connection)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        AppLogger.debug("Sonarr queue: read failed: ${e.localizedDescriptionText()}")
        return
    }
    val rows = snapshot.items
    removeFakeReleases(rows, "Sonarr") { row -> sonarrService.deleteQueueItem(row, connection, blocklist = true) }

    for (row in rows) {
        val title = sonarrTitle(row)
        val seriesId = sonarrSeriesIdOf(row)
        val item = seriesId?.let { id -> watchlistService.items.firstOrNull { it.sonarrId == id } }
        val episode = row.episode?.let { it.seasonNumber to it.episodeNumber }
        val onRemoval = seriesId?.let { sonarrRemovalFollowUp(it, connection, episode) }
        if (AudioDescriptionRelease.isIn(row.title) || ExecutableRelease.isIn(row.title)) {
            removeAudioDescribedRelease(row, "Sonarr", title, onRemoval) {
                sonarrService.deleteQueueItem(row, connection, blocklist = true)
            }
            continue
        }
        val retryKey = StallBudget.key("sonarr", row.episodeId, "${row.seriesTitle ?: item?.title ?: ""} ${row.episodeTag ?: ""}")
        // Rows that recovered clear their grace timer here too.
        reapUnimportableDownload(row, "Sonarr", retryKey, title, sonarrInLibrary(row), item?.uuidKey) { blocklist, search ->
            sonarrService.deleteQueueItem(row, connection, blocklist = blocklist, skipRedownload = !search)
        }
        if (row.reportsUnimportableContent) continue
        watchQueueRow(
            row, "sonarr-${row.downloadId ?: row.id}-${row.episodeId ?: 0}", retryKey, title, row.progress, row.trackedDownloadStatus, item?.uuidKey,
            hasSiblingDownloads = item != null && rows.any { it !== row && it.seriesId == seriesId && it.downloadId != row.downloadId },
            holdsNoDownloadedData = snapshot.downloadHoldsNothing(row), onRemoval = onRemoval,
        ) { sonarrService.deleteQueueItem(row, connection, blocklist = true) }
    }

    settleMovedDownloads<SonarrQueueItem>(
        rows = rows,
        service = "Sonarr",
        readIsComplete = snapshot.isComplete,
        clientUnusable = clientUnusableWhenNeeded(rows) {
            sonarrService.downloadClientIsUnusable(connection.serverURL, sonarrService.getAPIKey(connection.id))
        },
        grabs = { pending ->
            sonarrService.fetchHistory(connection, grabsSince(pending) { it.added })
                .filter { it.eventType.equals("grabbed", ignoreCase = true) }
                .map { PlacementWitness.Grab(it.sourceTitle, it.downloadId) }
        },
        stillWanted = { sonarrStillWanted(it) },
        inLibrary = { sonarrInLibrary(it) },
        label = { sonarrTitle(it) },
        delete = { row, removal ->
            sonarrService.deleteQueueItem(row, connection, blocklist = false, sharedDownload = removal, skipRedownload = true)
        },
    )

    applyDownloadingStatus(
        downloadingArrIds = rows.mapNotNull { sonarrSeriesIdOf(it) }.toSet(),
        queueIsComplete = snapshot.isComplete,
        arrId = { watchlistSonarrId(it) },
        owns = { isWatchlistSeries(it) },
    )
    StatusPollingService.reportQueueIdCoverage("Sonarr", rows.size, rows.count { it.seriesId != null })
    activeDownloads = activeDownloads.filter { it.source != DownloadProgress.DownloadSource.sonarr } +
        rows.map { DownloadProgress(it.id, sonarrTitle(it), it.progress, it.timeleft, DownloadProgress.DownloadSource.sonarr, it.status ?: "unknown") }
}

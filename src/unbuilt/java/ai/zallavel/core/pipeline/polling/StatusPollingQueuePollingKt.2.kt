package ai.zallavel.core.pipeline.polling

import ai.zallavel.core.arr.ArrStatusMessage
import ai.zallavel.core.arr.StallBudget
import ai.zallavel.core.arr.StallCount
import ai.zallavel.core.arr.StallFollowUp
import ai.zallavel.core.arr.StallLedger
import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.media.localizedDescriptionText
import java.util.concurrent.CancellationException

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

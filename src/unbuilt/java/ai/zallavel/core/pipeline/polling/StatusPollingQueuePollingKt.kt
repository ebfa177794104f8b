package ai.zallavel.core.pipeline.polling

import ai.zallavel.core.arr.ArrQueueItem
import ai.zallavel.core.arr.MovedDownloadSettlement
import ai.zallavel.core.arr.PlacementWitness
import ai.zallavel.core.arr.SharedDownloadRemoval
import ai.zallavel.core.arr.reportsMissingFiles
import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.logging.LogLevel
import ai.zallavel.core.media.localizedDescriptionText
import java.util.concurrent.CancellationException

/**
 * Rows with unusable client state yield no settlements from an incomplete read.
 */
suspend fun <Row : ArrQueueItem> StatusPollingService.settleMovedDownloads(
    rows: List<Row>,
    service: String,
    readIsComplete: Boolean,
    clientUnusable: Boolean?,
    grabs: suspend (List<Row>) -> List<PlacementWitness.Grab>,
    stillWanted: (Row) -> Boolean,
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
            MovedDownloadSettlement.verdict(
                stillWanted = stillWanted(row),
                inLibrary = inLibrary(row),
                clientUnusable = unusable,
                observation = completionLedger.observation(service, row),
            )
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
                        "$service queue: could not untrack '${label(row)}': " + localizedDescriptionText(exception),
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

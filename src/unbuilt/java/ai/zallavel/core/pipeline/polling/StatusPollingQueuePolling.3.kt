package ai.zallavel.core.pipeline.polling

import ai.zallavel.core.arr.ArrQueueItem
import ai.zallavel.core.arr.PlacementWitness
import ai.zallavel.core.arr.RadarrQueueItem
import ai.zallavel.core.arr.SonarrQueueItem
import ai.zallavel.core.arr.reportsMissingFiles
import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.logging.LogLevel
import ai.zallavel.core.media.localizedDescriptionText
import ai.zallavel.core.pipeline.WatchlistStatus
import java.util.concurrent.CancellationException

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
            "$service queue: could not read the placement record: ${localizedDescriptionText(e)}"
        )
    }
}

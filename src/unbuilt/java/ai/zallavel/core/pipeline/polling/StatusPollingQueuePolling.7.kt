package ai.zallavel.core.pipeline.polling

import ai.zallavel.core.arr.ArrQueueItem
import ai.zallavel.core.arr.ArrStatusMessage
import ai.zallavel.core.arr.MovedDownloadSettlement
import ai.zallavel.core.arr.RadarrQueueItem
import ai.zallavel.core.arr.SonarrQueueItem
import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.media.localizedDescriptionText
import ai.zallavel.core.pipeline.WatchlistItem
import ai.zallavel.core.rename.MediaType

import java.util.concurrent.CancellationException

/**
 * Removes a transfer that has sat in the download client for at least the threshold without
 * completing. The timer starts on the first poll that sees it, so removal takes at least two
 * polls.
 */
suspend fun StatusPollingService.trackIncompleteDownload(key: String, progress: Double, status: String?, trackedDownloadStatus: String? = null, trackedDownloadState: String? = null, statusMessages: List<ArrStatusMessage>? = null, filesMovedAway: Boolean, title: String, deleteAction: suspend () -> Boolean, incompleteThresholdOverride: Double? = null, onRemoval: (() -> Unit)? = null) {
  val effectiveThreshold = incompleteThresholdOverride ?: incompleteThreshold
  val statusLower = status?.lowercase() ?: "unknown"
  val ef = progress
  // Only these three statuses count as still in the client. Anything else, including a missing
  // status, resets the timer.
  val isInDownloadClient = statusLower == "downloading" || statusLower == "warning" || statusLower == "queued"
  // Moved-away files count as complete even when progress is below 1.0.
  val isComplete = ef >= 1.0 || filesMovedAway

  if (isInDownloadClient && !isComplete) {
    val firstSeen = downloadStartTracker[key]
    if (firstSeen != null) {
      val elapsed = firstSeen.secondsBetween(now())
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
          val progressPct = (ef * 100).toInt()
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

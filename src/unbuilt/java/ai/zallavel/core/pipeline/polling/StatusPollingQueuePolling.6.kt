package ai.zallavel.core.pipeline.polling

import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.media.localizedDescriptionText
import ai.zallavel.core.pipeline.StallExhaustedWait
import ai.zallavel.core.pipeline.WatchlistItem
import ai.zallavel.core.pipeline.watchlist.markAsArrUnmonitored
import ai.zallavel.core.pipeline.watchlist.recordSearchDiagnostic
import ai.zallavel.core.pipeline.watchlist.resolveSonarrId
import ai.zallavel.core.rename.MediaType
import java.util.concurrent.CancellationException

// Unmonitors an item in Radarr or Sonarr once its retries are exhausted, then logs the outcome.
internal suspend fun StatusPollingService.unmonitorExhaustedItem(
    item: WatchlistItem,
    episodeTitle: String = "",
    reason: String = StallExhaustedWait.diagnostic(3),
    cause: String = "stall retries"
) {
    if (item.mediaType == MediaType.movie) {
        // Each early return skips silently when no usable connection or id exists.
        val connection = getRealRadarrConnection() ?: return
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

    val connection = getRealSonarrConnection() ?: return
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

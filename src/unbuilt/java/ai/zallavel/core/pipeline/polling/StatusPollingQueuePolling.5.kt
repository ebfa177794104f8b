package ai.zallavel.core.pipeline.polling

import ai.zallavel.core.arr.StallFollowUp
import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.media.localizedDescriptionText
import java.util.concurrent.CancellationException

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
                realSonarrConnection?.takeIf { it.isConnected() }
                    ?.let { sonarrService.unmonitorEpisodeById(target.arrItemId, it) }
                    ?: return
            }

            target.service == "radarr" -> {
                realRadarrConnection?.takeIf { it.isConnected() }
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

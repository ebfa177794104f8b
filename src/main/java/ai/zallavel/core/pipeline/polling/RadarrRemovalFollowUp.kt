package ai.zallavel.core.pipeline.polling

import ai.zallavel.core.arr.RadarrConnection
import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.pipeline.WatchlistItem
import java.util.concurrent.CancellationException

/**
 * The follow-up search triggered after a stalled Radarr download is removed.
 *
 * Polling re-triggers a movie search for the removed item so that a replacement
 * download can begin.
 *
 * If the re-trigger fails, the movie's entry is dropped from the service's search
 * trigger map so a later triggering run (the smart grab) can retry, and a warning
 * is logged.
 */
internal class RadarrRemovalFollowUp(
    private val matchedItem: WatchlistItem,
    private val service: StatusPollingService,
    private val triggerKey: String,
    private val radarrId: Int,
    private val radarrConnection: RadarrConnection
) {
    suspend fun run() {
        // The try yields true only when triggerMovieSearch returns without throwing; that flag
        // alone picks the log line and whether the trigger key is released.
        val searched = try {
            service.radarrService.triggerMovieSearch(radarrId, radarrConnection)
            true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            false
        }
        if (searched) {
            AppLogger.info(
                "Triggered Radarr search for '${matchedItem.title}' after stalled download removal"
            )
        } else {
            // The re-trigger didn't go out, so release the recorded trigger date
            // and let a later triggering run retry.
            service.lastSearchTriggerDate -= triggerKey
            AppLogger.warning(
                "Could not trigger a Radarr search for '${matchedItem.title}' after stalled download removal — the smart grab will retry"
            )
        }
    }
}

/** Runs the [RadarrRemovalFollowUp] search for [item] after its stalled download was removed. */
internal suspend fun StatusPollingService.radarrRemovalSearch(
    item: WatchlistItem,
    triggerKey: String,
    radarrId: Int,
    connection: RadarrConnection,
) = RadarrRemovalFollowUp(item, this, triggerKey, radarrId, connection).run()

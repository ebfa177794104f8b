package ai.zallavel.core.pipeline.polling

import ai.zallavel.core.arr.SonarrConnection
import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.pipeline.WatchlistItem
import java.util.concurrent.CancellationException

/**
 * The follow-up search triggered after a stalled Sonarr download is removed.
 * Mirrors [RadarrRemovalFollowUp], including releasing the recorded trigger date
 * on a failed re-trigger.
 */
internal class SonarrRemovalFollowUp(
    private val matchedItem: WatchlistItem,
    private val service: StatusPollingService,
    private val triggerKey: String,
    private val sonarrId: Int,
    private val episode: Pair<Int, Int>?,
    private val sonarrConnection: SonarrConnection
) {
    suspend fun run() {
        // True only when searchAfterFailedDownload returns normally; any other exception becomes
        // false and keeps the failure out of the caller.
        val searched = try {
            service.searchAfterFailedDownload(sonarrId, episode, sonarrConnection)
            true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            false
        }
        if (searched) {
            AppLogger.info(
                "Triggered Sonarr search for '${matchedItem.title}' after stalled download removal"
            )
        } else {
            // Release the recorded trigger date the same way RadarrRemovalFollowUp does,
            // so a later triggering run can retry.
            service.lastSearchTriggerDate -= triggerKey
            AppLogger.warning(
                "Sonarr search for '${matchedItem.title}' could not be triggered after stalled download removal; the smart grab will retry"
            )
        }
    }
}

/**
 * Runs the [SonarrRemovalFollowUp] search for [item] after its stalled download was removed;
 * without a known [episode] it searches the whole series.
 */
internal suspend fun StatusPollingService.sonarrRemovalSearch(
    item: WatchlistItem,
    triggerKey: String,
    sonarrId: Int,
    episode: Pair<Int, Int>?,
    connection: SonarrConnection,
) = SonarrRemovalFollowUp(item, this, triggerKey, sonarrId, episode, connection).run()

package ai.zallavel.core.pipeline.polling

import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.logging.LogLevel
import ai.zallavel.core.pipeline.WatchlistStatus
import java.time.Duration
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Starts the polling loop on the service scope. A second call while it runs does nothing.
 *
 * Each turn runs [runPollingTick], then waits [effectivePollingInterval] seconds, or less when
 * [pollSoon] wakes it.
 */
fun StatusPollingService.start() {
    // A cancelled or finished job reads as not active, so start() after stop() or after the loop
    // ended launches a fresh loop.
    if (loopJob?.isActive == true) return
    AppLogger.info("Status polling: started")
    loopJob = scope.launch {
        while (currentCoroutineContext().isActive) {
            runPollingTick()
            // The interval is in seconds and read again each turn, so a change takes effect on the
            // next wait: 30.0 gives 30000 ms.
            val waitMillis = (effectivePollingInterval * 1000).toLong()
            // The channel is conflated, so several pollSoon calls during a tick end only one wait
            // early. A signal sent mid-tick is kept and ends the next wait at once.
            withTimeoutOrNull(waitMillis) { wakeSignal.receive() }
        }
    }
}

/** Stops the loop; work already launched on the scope (follow-ups, fallbacks) keeps running. */
fun StatusPollingService.stop() {
    // Cancellation is cooperative: the running tick stops at its next suspension point, and
    // pollingStep rethrows it instead of logging it.
    loopJob?.cancel()
    loopJob = null
}

/**
 * One turn of the loop. The config sync and library sync run hourly, the rest every turn; the
 * missing-episode search and the MDBList sync keep their own daily and per-list schedules. One
 * failing step is logged and the others still run.
 */
suspend fun StatusPollingService.runPollingTick() {
    // Never synced, including after a restart, means due now. Otherwise it is due once 3600 s have
    // passed; 3599.9 s is not due.
    val configDue = lastConfigSync?.let {
        Duration.between(it, now()).toMillis() / 1000.0 >= configSyncInterval
    } ?: true
    if (configDue) {
        // Stamped before the sync runs, so a failing sync is retried an hour later, not on every
        // tick.
        lastConfigSync = now()
        pollingStep("config sync") { syncIntegrationConfigs() }
    }
    pollingStep("reachability") { checkIntegrationReachability() }

    // History goes first: an import it finds is Downloaded, so the queue no longer listing that
    // download does not send the item back to Requested. The cycle reads history again after.
    if (!watchlistService.watchlistSettings.isHubWorkPausedForDemo) {
        val connections = watchlistService.watchlistSettings
        pollingStep("Radarr history") { connections.realRadarrConnection?.takeIf { it.isConnected }?.let { pollRadarrHistory(it) } }
        pollingStep("Sonarr history") { connections.realSonarrConnection?.takeIf { it.isConnected }?.let { pollSonarrHistory(it) } }
    }
    // The queue goes before the cycle: what it holds is Downloading, so the cycle does not grab it again.
    pollingStep("Radarr queue") { pollRadarrQueue() }
    pollingStep("Sonarr queue") { pollSonarrQueue() }
    // A first library sync suppresses event saves; they come back once the poll after it has run.
    val liftSuppression = clearCloudKitSuppressionAfterNextPoll
    pollingStep("status cycle") { pollStatusCycle() }
    if (liftSuppression) {
        pipelineEngine.suppressCloudKitEventSaves = false
        clearCloudKitSuppressionAfterNextPoll = false
        AppLogger.info("Status polling: pipeline event saves resumed after the first sync's poll")
    }
    // Runs after the status cycle, which reads history again and can mark more ids.
    persistProcessedHistoryIds()

    pollingStep("episode requests") { processEpisodeSearchRequests() }
    pollingStep("completed episode requests") { recheckCompletedEpisodeRequests() }
    pollingStep("stall follow-up") { followUpStalledRemovals() }
    pollingStep("missing episode search") { searchMissingEpisodes() }

    // configDue is the same value as at the top, so the hourly library work runs in the same tick
    // as the config sync.
    if (configDue && !watchlistService.watchlistSettings.isHubWorkPausedForDemo) {
        pollingStep("library sync") { syncLibraryToWatchlist() }
        pollingStep("anime tagging") { enforceAnimeTagging() }
        pollingStep("language format") { enforceLanguageCustomFormat() }
        pollingStep("anime reclassification") { reclassifyAnimeItems() }
        pollingStep("original languages") { verifyOriginalLanguages() }
    }
    pollingStep("MDBList sync") { performMDBListAutoSync() }
}

/**
 * CancellationException is rethrown so stop() ends the loop. Any other exception only skips this
 * one step.
 */
private suspend fun pollingStep(name: String, block: suspend () -> Unit) {
    try {
        block()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        AppLogger.error("Status polling: $name failed: ${e.message ?: e.toString()}")
    }
}

/**
 * Logs, once per distinct list, the failed episodes that still have their Sonarr series, so a
 * re-grab can bring them back.
 */
internal fun StatusPollingService.reportRecoverableEpisodeTitles() {
    val recoverable = watchlistService.items.filter {
        // Only failed episodes (episodeTag set) that still have a Sonarr id qualify.
        it.status == WatchlistStatus.failed && it.episodeTag != null && it.sonarrId != null
    }
    if (recoverable.isEmpty()) return
    val titles = recoverable.joinToString(", ") { it.displayTitle }
    // Keyed by the joined titles: the same list is logged once, and any change to it logs again.
    AppLogger.logOnceByValue(
        "recoverable-episode-titles",
        titles,
        LogLevel.INFO,
        "Status polling: ${recoverable.size} failed episode(s) can be re-grabbed: $titles",
    )
}

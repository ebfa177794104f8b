package ai.zallavel.core.pipeline.polling

import ai.zallavel.core.arr.ArrTimestamp
import ai.zallavel.core.arr.SonarrConnection
import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.pipeline.EventType
import ai.zallavel.core.pipeline.ReleaseProblemNotice
import ai.zallavel.core.pipeline.Severity
import ai.zallavel.core.pipeline.UnairedRequest
import ai.zallavel.core.pipeline.WatchlistItem
import ai.zallavel.core.rename.RenameSome
import ai.zallavel.core.server.EpisodeSearchRequestRecord

/**
 * Holds a request whose episodes have not aired yet: monitors them in Sonarr, completes the request
 * and tells the matched item. Returns false when the request is not held.
 */
suspend fun StatusPollingService.holdUnairedRequest(
    request: EpisodeSearchRequestRecord,
    sonarrId: Int,
    matchedItem: WatchlistItem?,
    connection: SonarrConnection
): Boolean {
    // Re-grabs and requests without a known series id are never held.
    if (request.isReGrab || sonarrId <= 0) return false

    // The requested episode, or every numbered episode of the season when no episode is given.
    val episodes = sonarrService.fetchEpisodes(sonarrId, connection).filter { episode ->
        episode.seasonNumber == request.season && when {
            request.episode > 0 -> episode.episodeNumber == request.episode
            // A season-wide request skips episodes numbered 0 or below.
            episode.episodeNumber > 0 -> true
            else -> false
        }
    }
    val airDates = episodes.map { ArrTimestamp.date(it.airDateUtc) }
    if (!UnairedRequest.isUnaired(airDates, now())) return false

    // Only episodes whose monitored flag is exactly false are sent; already-monitored ones and
    // those with a null flag are left as they are.
    val unmonitorIds = episodes.filter { it.monitored == false }.map { it.id }
    sonarrService.batchMonitorEpisodes(unmonitorIds, connection)
    // Completed rather than failed, so the request is not searched again.
    markRequestCompleted(request, "not aired yet")

    val label = when {
        request.episode > 0 -> "${request.seriesTitle} ${request.episodeTag}"
        else -> "${request.seriesTitle} S${twoDigits(request.season)}"
    }
    AppLogger.info(
        "Episode request $label: not aired yet, so not searched; ${episodes.size} episode(s) " +
            "monitored for when it airs"
    )
    matchedItem?.let {
        pipelineEngine.emitEvent(
            item = it,
            eventType = EventType.error,
            message = ReleaseProblemNotice.notOutYetMessage(label),
            severity = Severity.warning,
            renameConfidence = RenameSome(request.episodeTag),
            addedByUserId = request.addedByUserId
        )
    }
    return true
}

/**
 * Hand a held episode request back to `pending`. A failure is only logged.
 */
suspend fun StatusPollingService.releaseHeldRequest(request: EpisodeSearchRequestRecord) {
    try {
        episodeSearchRequestServerClient.markPending(request)
    } catch (throwable: Exception) {
        // Coroutine cancellation must propagate, not be swallowed as a warning.
        rethrowIfCancellation(throwable)
        AppLogger.warning(
            "Episode request ${request.recordName} is held but could not be handed back to " +
                "pending (${throwable.message}); the server returns it after 15 minutes"
        )
    }
}

/**
 * Record one "held for Sonarr episode data" for this request and report whether we are still
 * within [HELD_FOR_EPISODES_MAX] of them.
 */
fun StatusPollingService.holdForSonarrEpisodes(request: EpisodeSearchRequestRecord): Boolean {
    // The first hold counts as 1, so with a maximum of 3 the fourth call returns false.
    val held = (heldForSonarrEpisodes[request.recordName] ?: 0) + 1
    // The map is replaced rather than changed in place.
    heldForSonarrEpisodes = heldForSonarrEpisodes + (request.recordName to held)
    return held <= HELD_FOR_EPISODES_MAX
}

/**
 * Mark a request `failed` and, when it matched a watchlist item, report it to the requester.
 */
suspend fun StatusPollingService.reportUnfulfilledRequest(
    request: EpisodeSearchRequestRecord,
    matchedItem: WatchlistItem?,
    label: String,
    reason: String
) {
    AppLogger.warning("Episode request $label grabbed nothing: $reason")
    try {
        episodeSearchRequestServerClient.markFailed(request, reason)
    } catch (throwable: Exception) {
        // A failed server update is dropped, so the requester is still told below.
        rethrowIfCancellation(throwable)
    }

    if (matchedItem == null) return
    // The event goes to the request's user, who can differ from the user who added the item.
    AppLogger.info("Reporting $label to '${request.addedByUserId}' (item was added by '${matchedItem.addedByUserId ?: "nil"}')")
    pipelineEngine.emitEvent(
        item = matchedItem,
        eventType = EventType.error,
        message = "$label: $reason",
        severity = Severity.warning,
        renameConfidence = RenameSome(request.episodeTag),
        addedByUserId = request.addedByUserId
    )
}

/** Held-for-Sonarr passes tolerated before giving up, so a guard that never returns data can't loop. */
private const val HELD_FOR_EPISODES_MAX = 3

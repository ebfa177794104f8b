package ai.zallavel.core.pipeline.polling

import ai.zallavel.core.arr.SonarrConnection
import ai.zallavel.core.pipeline.WatchlistItem
import ai.zallavel.core.server.EpisodeSearchRequestRecord
import java.time.Instant
import kotlinx.coroutines.launch

fun StatusPollingService.startStallPackFallback(
    sonarrId: Int,
    episodeId: Int,
    season: Int,
    label: String,
    connection: SonarrConnection,
    startedAt: Instant
) {
    scope.launch {
        val stillUngrabbed = try {
            ungrabbedAfterSearch(sonarrId, listOf(episodeId), startedAt, connection)
        } catch (e: Exception) {
            // Cancellation is rethrown so the job still stops; any other error becomes null and
            // ends the job without grabbing a season pack.
            e.rethrowIfCancellation()
            null
        } ?: return@launch
        // An empty result means nothing is left to grab.
        if (stillUngrabbed.isNotEmpty()) {
            grabApprovedSeasonPack(sonarrId, season, episodeId, label, connection)
        }
    }
}

fun StatusPollingService.startEpisodeSearchFollowUp(
    request: EpisodeSearchRequestRecord,
    sonarrId: Int,
    matchedItem: WatchlistItem?,
    connection: SonarrConnection,
    startedAt: Instant
) {
    // Only one follow-up per request may run at a time.
    if (request.recordName in episodeSearchFollowUps) return
    episodeSearchFollowUps += request.recordName
    scope.launch {
        try {
            followUpEpisodeSearch(
                request = request,
                sonarrId = sonarrId,
                matchedItem = matchedItem,
                connection = connection,
                startedAt = startedAt
            )
        } finally {
            // Removed in finally so a failed or cancelled follow-up still frees the request for a
            // later one.
            episodeSearchFollowUps -= request.recordName
        }
    }
}

package ai.zallavel.core.pipeline.polling

import ai.zallavel.core.arr.SonarrConnection
import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.media.localizedDescriptionText
import ai.zallavel.core.pipeline.WatchlistItem
import ai.zallavel.core.server.EpisodeSearchRequestRecord
import java.time.Instant

// Follow-up step that runs after an episode search request: checks what Sonarr found and
// reports the outcome.
suspend fun StatusPollingService.followUpEpisodeSearch(
    request: EpisodeSearchRequestRecord,
    sonarrId: Int,
    matchedItem: WatchlistItem?,
    connection: SonarrConnection,
    startedAt: Instant,
) {
    val label = "${request.seriesTitle} ${request.episodeTag}"
    try {
        val episodes = sonarrService.fetchEpisodes(sonarrId, connection)
        val episode = episodes.firstOrNull {
            it.seasonNumber == request.season && it.episodeNumber == request.episode
        } ?: return
        val episodeId = episode.id

        // A null result means Sonarr has not run the search yet; stay silent rather than
        // claim an outcome.
        val ungrabbed = ungrabbedAfterSearch(sonarrId, listOf(episodeId), startedAt, connection)
            ?: run {
                AppLogger.info("Episode search follow-up for $label: Sonarr had not run the search after 30 minutes; not reporting an outcome")
                return
            }
        // An empty list means nothing is left ungrabbed, so no outcome is reported.
        if (ungrabbed.isEmpty()) return

        // Sonarr settled without grabbing the episode. Before reporting a cause, give an approved
        // season pack one shot. Re-grabs skip this.
        val packSearch = if (!request.isReGrab) {
            val pack = grabApprovedSeasonPack(sonarrId, request.season, episodeId, label, connection)
            if (pack.grabbed) return
            // Passed to searchOutcomeReason so the pack attempt can shape the reason; it stays
            // null for re-grabs.
            pack.episodeSearch
        } else {
            null
        }

        // Retry past a stale on-disk file record before reporting the outcome.
        if (retryPastStaleFileRecord(request, sonarrId, matchedItem, label, connection)) return

        val reason = searchOutcomeReason(request.episodeTag, episodeId, packSearch, connection)
        reportUnfulfilledRequest(request, matchedItem, label, reason)
    } catch (e: Exception) {
        // Cancellation goes through rethrowIfCancellation before the catch-all, so catching
        // Exception does not swallow coroutine cancellation; other failures are only logged at
        // debug level.
        rethrowIfCancellation(e)
        AppLogger.debug("Episode search follow-up for $label stopped: ${e.localizedDescriptionText()}")
    }
}

package ai.zallavel.core.pipeline.polling

import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.media.localizedDescriptionText
import ai.zallavel.core.pipeline.EpisodeSearchOutcome
import ai.zallavel.core.pipeline.WatchlistItem
import ai.zallavel.core.server.EpisodeSearchRequestRecord
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * After a season pack search, waits and then searches the requested episodes
 * that are still missing one by one. When a [request] is given and episodes
 * stay ungrabbed, the outcome is reported against it. Only one fallback per
 * series and season runs at a time.
 */
internal fun StatusPollingService.scheduleSeasonSearchFallback(
    sonarrId: Int,
    season: Int,
    seriesTitle: String,
    candidateEpisodeIds: Set<Int>,
    request: EpisodeSearchRequestRecord? = null,
    matchedItem: WatchlistItem? = null,
) {
    // Returns before the key is added, so an empty set never occupies the slot.
    if (candidateEpisodeIds.isEmpty()) return
    // For example, series 42 and season 3 give "42-S03".
    val key = "$sonarrId-S${twoDigits(season)}"
    // A second call for a key already in flight is dropped, not queued.
    if (key in seasonSearchFallbacksInFlight) return
    seasonSearchFallbacksInFlight = seasonSearchFallbacksInFlight + key
    val pollingService = this
    scope.launch {
        try {
            delay(StatusPollingService.seasonSearchFallbackDelay)
            // Without a connected Sonarr the fallback ends quietly and reports nothing.
            val connection = pollingService.pipelineSettings
                .realSonarrConnection
                ?.takeIf { it.isConnected }
                ?: return@launch
            try {
                // Only search requested, monitored episodes that are still missing.
                val stillMissing = pollingService.sonarrService
                    .missingEpisodes(sonarrId, season, connection)
                    .filter { it.id in candidateEpisodeIds && it.monitored != false }
                    .map { it.id }
                if (stillMissing.isEmpty()) {
                    AppLogger.info(
                        "Season pack search covered all requested episodes for $seriesTitle " +
                            "S${twoDigits(season)}",
                    )
                    return@launch
                }
                AppLogger.info(
                    "Season pack search left ${stillMissing.size} episode(s) missing for " +
                        "$seriesTitle S${twoDigits(season)} — falling back to per-episode search",
                )
                // Taken before the search is triggered so that grabs made by this search are not
                // older than the timestamp.
                val fallbackStartedAt = pollingService.now()
                pollingService.sonarrService.triggerBatchEpisodeSearch(stillMissing, connection)
                // Without a request there is nothing to report back.
                if (request == null) return@launch
                val seasonLabel = "S${twoDigits(season)}"
                val ungrabbed = ungrabbedAfterSearch(
                    pollingService, sonarrId, stillMissing, fallbackStartedAt, connection,
                ) ?: return@launch
                val sample = ungrabbed.firstOrNull() ?: return@launch
                // Unless this is a re-grab, try an approved season pack first and
                // stop if one was grabbed.
                val packSearch: StatusPollingService.SeasonPackOutcome.EpisodeSearch?
                if (request.isReGrab) {
                    packSearch = null
                } else {
                    val packOutcome = grabApprovedSeasonPack(
                        pollingService, sonarrId, season, sample.id,
                        "$seriesTitle $seasonLabel", connection,
                    )
                    if (packOutcome.grabbed) return@launch
                    packSearch = packOutcome.episodeSearch
                }
                // For example, season 3 episode 7 gives "S03E07".
                val sampleTag = "S%02dE%02d".format(sample.seasonNumber, sample.episodeNumber)
                val sampleReason = searchOutcomeReason(
                    pollingService, sampleTag, sample.id, packSearch, connection,
                )
                val reason = EpisodeSearchOutcome.seasonReason(
                    seasonTag = seasonLabel,
                    ungrabbedCount = ungrabbed.size,
                    totalMonitored = candidateEpisodeIds.size,
                    sampleTag = sampleTag,
                    sampleReason = sampleReason,
                )
                pollingService.reportUnfulfilledRequest(
                    request, matchedItem, "$seriesTitle $seasonLabel", reason,
                )
            } catch (error: Exception) {
                // Cancellation is rethrown so the coroutine stops instead of being logged as a
                // failed fallback.
                error.rethrowIfCancellation()
                AppLogger.warning(
                    "Season search fallback failed for $seriesTitle " +
                        "S${twoDigits(season)}: ${error.localizedDescriptionText()}",
                )
            }
        } finally {
            // Runs on every exit, including early returns, failures and cancellation, so a later
            // call for the same series and season is not blocked forever.
            seasonSearchFallbacksInFlight = seasonSearchFallbacksInFlight - key
        }
    }
}

package ai.zallavel.core.pipeline.polling

import ai.zallavel.core.arr.ArrTimestamp
import ai.zallavel.core.arr.SonarrFullEpisode
import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.media.ActiveMediaServer
import ai.zallavel.core.media.localizedDescriptionText
import ai.zallavel.core.media.plex.PlexEpisodeInfo
import ai.zallavel.core.pipeline.CompletedRequestCheck
import ai.zallavel.core.pipeline.UnairedRequest
import ai.zallavel.core.pipeline.epochSeconds
import ai.zallavel.core.pipeline.watchlist.knownPlexEpisodeTags
import ai.zallavel.core.rename.MediaType

// Rechecks completed episode requests: picks the candidate requests, looks up their episodes in
// Sonarr and the media server, and reports or retries the ones that are still unfulfilled.
suspend fun StatusPollingService.recheckCompletedEpisodeRequests() {
    val connection = pipelineSettings.realSonarrConnection
    if (connection == null || !connection.isConnected) return
    // With Jellyfin active its index must be loaded; otherwise Plex must be connected and have
    // libraries before any request is judged.
    if (activeMediaServerStore.current is ActiveMediaServer.Jellyfin) {
        if (jellyfinLibraryService.index.value == null) return
    } else if (!plexService.connectionState.value.isConnected ||
        plexService.libraries.value.isEmpty()
    ) return
    val now = this.now()
    val requests = try {
        // Look back seven days.
        episodeSearchRequestServerClient.fetchCompleted(
            since = now.epochSeconds - 604800.0,
        )
    } catch (e: Exception) {
        // Rethrown first so a cancelled pass is not logged as a skipped check.
        e.rethrowIfCancellation()
        AppLogger.debug("Completed request check skipped: ${e.localizedDescriptionText()}")
        return
    }
    // The cap check runs before each candidate, so a pass returns once three reports are made.
    var reports = 0
    // One Sonarr / Plex lookup per series, not per request.
    val episodesBySeries = mutableMapOf<Int, List<SonarrFullEpisode>>()
    val plexShows = mutableMapOf<Int, Pair<String, List<PlexEpisodeInfo>>?>()
    for (request in requests) {
        if (!CompletedRequestCheck.isCandidate(
                request = request,
                now = now,
                deliveredRequests = deliveredEpisodeRequests,
                followUps = episodeSearchFollowUps,
            )
        ) continue
        // Cap the number of reports per pass.
        if (reports >= 3) return
        val label = "${request.seriesTitle} ${request.episodeTag}"
        try {
            val item = watchlistService.items.firstOrNull { item ->
                (request.sonarrId > 0 && item.sonarrId == request.sonarrId) ||
                    (request.tmdbId > 0 && item.tmdbId == request.tmdbId && item.mediaType != MediaType.movie)
            }
            // The request's own Sonarr ID wins; the watchlist match is only a fallback, and with
            // neither the request is skipped.
            val sonarrId = if (request.sonarrId > 0) request.sonarrId else item?.sonarrId ?: 0
            if (sonarrId <= 0) continue
            // A failed fetch throws before anything is cached, so the next request for this series
            // tries Sonarr again.
            val episodes = episodesBySeries.getOrPut(sonarrId) {
                sonarrService.fetchEpisodes(sonarrId, connection)
            }

            // Season request: the whole season is judged in one pass, unless a season
            // search fallback for it is already in flight.
            if (request.episode == 0) {
                // Keyed by series and season, so each season has its own fallback entry.
                val seasonFollowUpKey = "$sonarrId-S${request.season.twoDigits()}"
                if (seasonFollowUpKey !in seasonSearchFallbacksInFlight) {
                    val reported = recheckSeasonRequest(
                        request = request,
                        sonarrId = sonarrId,
                        item = item,
                        episodes = episodes,
                        plexShows = plexShows,
                        connection = connection,
                    )
                    if (reported) reports++
                }
                // Season requests never reach the per-episode checks below, even while their
                // fallback is in flight.
                continue
            }

            val episode = episodes.firstOrNull {
                it.seasonNumber == request.season && it.episodeNumber == request.episode
            } ?: continue

            // Not aired yet: a quiet hold, not a failed request.
            if (!UnairedRequest.hadAired(ArrTimestamp.date(episode.airDateUtc),
                    instantFromEpochSeconds(request.requestedAt))
            ) continue

            // Plex has it: delivered. Stop re-checking.
            if (item != null && request.episodeTag in watchlistService.knownPlexEpisodeTags(item)) {
                // Recorded in deliveredEpisodeRequests, which isCandidate is given on later
                // passes.
                deliveredEpisodeRequests += request.recordName
                continue
            }

            // Ask the Jellyfin index first; without an answer from it, check Plex.
            val jellyfinAnswer = jellyfinLibraryAnswer(
                sonarrId,
                null,
                request.tmdbId,
                request.season,
                request.episode,
                connection,
            )
            if (jellyfinAnswer != null) {
                if (jellyfinAnswer == EpisodeGateAnswer.inLibrary) {
                    deliveredEpisodeRequests += request.recordName
                }
                // Any answer other than inLibrary or notInLibrary ends this request for the pass
                // without recording it as delivered, so it is judged again next pass.
                if (jellyfinAnswer != EpisodeGateAnswer.notInLibrary) continue
                // notInLibrary: fall through to Sonarr's grab check below.
            } else {
                val plexResult = plexService.isEpisodeInPlex(
                    showTitle = request.seriesTitle,
                    showYear = item?.year,
                    tmdbId = request.tmdbId,
                    season = request.season,
                    episode = request.episode,
                    cachedShowResult = plexShows[sonarrId],
                )
                // The show is cached only when both the rating key and its episode list came back,
                // so later episodes of the same series reuse it instead of searching Plex again.
                plexResult.ratingKey?.let { key ->
                    plexResult.episodes?.let { plexShows[sonarrId] = key to it }
                }
                if (plexResult.found) {
                    deliveredEpisodeRequests += request.recordName
                    continue
                }
                // Not found with the show resolved: a missing episode that falls through to
                // Sonarr below. Unreachable, or no resolved show while the token sync still
                // knows a rating key: wait for the next pass instead.
                if (plexResult.unreachable ||
                    (plexResult.ratingKey == null && request.tmdbId > 0 &&
                        watchlistService.plexTokenSync.ratingKey(request.tmdbId) != null)
                ) continue
            }

            // Grabbed after the request: the file is coming.
            val grabbed = sonarrService.hasGrab(
                sonarrId,
                episodeId = episode.id,
                notBefore = instantFromEpochSeconds(request.requestedAt),
                connection = connection,
            )
            // A grab is not a delivery: nothing is recorded, so the request is rechecked next
            // pass.
            if (grabbed) continue

            // Nothing grabbed since the request: retry past a stale file record and let
            // the next pass judge the retry.
            if (retryPastStaleFileRecord(
                    request = request,
                    sonarrId = sonarrId,
                    item = item,
                    label = label,
                    connection = connection,
                )
            ) continue

            // Report the failure with a reason so the user knows why nothing is downloading.
            val reason = searchOutcomeReason(request.episodeTag, episode.id, connection = connection)
            reportUnfulfilledRequest(
                request = request,
                item = item,
                label = label,
                reason = reason,
            )
            // Only actual reports count toward the cap; delivered, held and retried requests do
            // not.
            reports++
        } catch (e: Exception) {
            // One request's failure is logged and the loop moves on; cancellation is rethrown so
            // the coroutine still stops.
            e.rethrowIfCancellation()
            AppLogger.debug("Completed request check for $label stopped: ${e.localizedDescriptionText()}")
        }
    }
}

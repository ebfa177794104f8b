package ai.zallavel.core.pipeline.polling

import ai.zallavel.core.arr.EpisodeRequestFailure
import ai.zallavel.core.arr.ReGrabWindows
import ai.zallavel.core.arr.SonarrService
import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.media.localizedDescriptionText
import ai.zallavel.core.rename.MediaType

/**
 * Processes the household's pending episode search requests against Sonarr, one at a time. It does
 * nothing while hub work is paused for demo.
 */
suspend fun StatusPollingService.processEpisodeSearchRequests() {
    if (pipelineSettings.isHubWorkPausedForDemo) return

    val sonarr = pipelineSettings.realSonarrConnection
    // Episode requests are polled only while a Sonarr connection is configured.
    if (sonarr?.isConnected != true) {
        AppLogger.debug("Episode request check skipped — Sonarr not connected")
        return
    }
    try {
        // Per-request isolation: a failure on one request is handled on its own and the
        // remaining requests still run this cycle.
        val requests = episodeSearchRequestServerClient.fetchPending(householdManager.householdUserIds).filterNot {
            it.recordName in unresolvableRequestIDs
        }
        if (requests.isEmpty()) return
        // Activity time is stamped only when there is work. An empty fetch returns before this,
        // and also before the poll error is cleared.
        lastEpisodeRequestActivity = now()
        AppLogger.info("Processing ${requests.size} episode search request(s) from server")
        for (request in requests) {
            try {
                episodeSearchRequestServerClient.markProcessing(request)
                // Resolve the Sonarr ID. If the request already carries one, verify Sonarr
                // still knows it; an id it no longer knows is treated as absent.
                var sonarrId = request.sonarrId
                if (sonarrId > 0) {
                    // A lookup error yields null, which is not GONE, so the carried id is kept.
                    // Only a definite GONE clears it.
                    val state = try { sonarrService.seriesState(sonarrId, sonarr) } catch (e: Exception) { e.rethrowIfCancellation(); null }
                    if (state == SonarrService.SeriesState.GONE) {
                        AppLogger.warning("${request.seriesTitle} is no longer in Sonarr (series $sonarrId) — resolving it again from TMDB")
                        sonarrId = 0
                    }
                }
                var addedRequestedSeries = false
                if (sonarrId <= 0 && request.tmdbId > 0) {
                    // Check if watchlist already has a sonarrId for this tmdbId
                    val watchlistItem = watchlistService.items.firstOrNull { it.tmdbId == request.tmdbId && (it.mediaType == MediaType.series || it.mediaType == MediaType.anime) }
                    val watchlistSonarrId = watchlistItem?.sonarrId
                    // A local catalogue id is not trusted blindly: if Sonarr no longer knows it,
                    // look the series up by TMDB id instead.
                    val state = if (watchlistSonarrId != null) {
                        try { sonarrService.seriesState(watchlistSonarrId, sonarr) } catch (e: Exception) { e.rethrowIfCancellation(); null }
                    } else null
                    // As above, a state lookup that throws still lets the watchlist id be used.
                    // Only GONE sends it to the TMDB lookup.
                    if (watchlistSonarrId != null && state != SonarrService.SeriesState.GONE) {
                        sonarrId = watchlistSonarrId
                    } else {
                        // Ask Sonarr if it already has this series.
                        // Errors fall through to add-series below.
                        sonarrId = try { sonarrService.findSeriesId(request.tmdbId, sonarr) } catch (e: Exception) { e.rethrowIfCancellation(); null } ?: 0
                    }
                    if (sonarrId <= 0) {
                        // Not in Sonarr at all — add it for this request.
                        val added = addSeriesForRequest(request, sonarr)
                        sonarrId = added ?: 0
                        // True only when this pass added the series. An unlisted episode is then
                        // held for a later pass rather than failed.
                        addedRequestedSeries = sonarrId > 0
                    }
                    if (sonarrId > 0) {
                        AppLogger.info("Resolved sonarrId=$sonarrId from tmdbId=${request.tmdbId} for ${request.seriesTitle}")
                    }
                }

                // Resolve the watchlist match once: by sonarrId, falling back to tmdbId and media type.
                val matchedItem = if (sonarrId > 0) {
                    watchlistService.items.firstOrNull { it.sonarrId == sonarrId }
                        ?: watchlistService.items.firstOrNull { it.tmdbId == request.tmdbId && (it.mediaType == MediaType.series || it.mediaType == MediaType.anime) }
                } else null

                // Re-grab: suspend the Plex gate for this episode before the search, so a file
                // the media server already holds cannot short-circuit the request for another release.
                if (request.isReGrab && request.episode > 0 && sonarrId > 0) {
                    // Opened before the library gate below, so an episode the media server already
                    // holds is not answered as inLibrary.
                    beginReGrabWindow(sonarrId, request.season, request.episode)
                    AppLogger.info("Re-grab: ${request.seriesTitle} ${request.episodeTag} — Plex gate suspended for ${ReGrabWindows.TTL.seconds / 3600}h, searching for an alternative release")
                }

                if (sonarrId > 0) {
                    // Season-level request (episode <= 0) is handled as a whole season.
                    if (request.episode <= 0) {
                        this.processSeasonSearchRequest(request, sonarrId, matchedItem, sonarr)
                        // The season handler takes over this record, so none of the episode-level
                        // steps below run for it.
                        continue
                    }
                    // Hold a not-yet-aired episode pending instead of failing it.
                    if (holdUnairedRequest(request, sonarrId, matchedItem, sonarr)) {
                        continue
                    }
                    // Skip if the episode is already on the media server
                    val gateAnswer = episodeGateAnswer(request.seriesTitle, matchedItem?.year, matchedItem?.tmdbId ?: request.tmdbId, sonarrId, request.season, request.episode, sonarr)
                    when (gateAnswer) {
                        EpisodeGateAnswer.inLibrary -> {
                            val server = activeMediaServerStore.current.displayName
                            markRequestCompleted(request, "already in $server")
                            AppLogger.info("Episode search skipped (in $server): ${request.seriesTitle} ${request.episodeTag}")
                            continue
                        }
                        EpisodeGateAnswer.hold -> {
                            // Deferred — release the record for the next pass.
                            this.releaseHeldRequest(request)
                            continue
                        }
                        EpisodeGateAnswer.notInLibrary -> Unit
                    }

                    // Captured before the trigger, so the follow-up can work from the moment the
                    // search was requested.
                    val triggerSearchStartedAt = now()
                    val searchTriggered = sonarrService.triggerEpisodeSearch(sonarrId, request.season, request.episode, sonarr)
                    if (searchTriggered) {
                        // Success — clear any hold/transient-failure state for this request.
                        heldForSonarrEpisodes = heldForSonarrEpisodes - request.recordName
                        transientEpisodeRequestFailures = transientEpisodeRequestFailures - request.recordName
                        markRequestCompleted(request, "episode search triggered")
                        AppLogger.info("Sonarr accepted episode search for ${request.seriesTitle} ${request.episodeTag} — searching now")
                        startEpisodeSearchFollowUp(request, sonarrId, matchedItem, sonarr, triggerSearchStartedAt)
                    } else if (addedRequestedSeries && holdForSonarrEpisodes(request)) {
                        // The series was just added but Sonarr hasn't listed this episode yet.
                        // Hold it for the next pass.
                        AppLogger.info("Episode request ${request.seriesTitle} ${request.episodeTag}: Sonarr has not listed it yet after adding the series — holding for the next pass")
                        this.releaseHeldRequest(request)
                    } else {
                        // Authoritative: the series resolved, but Sonarr lists no such episode.
                        this.reportUnfulfilledRequest(request, matchedItem, "${request.seriesTitle} ${request.episodeTag}",
                            "Sonarr does not list ${request.episodeTag} for ${request.seriesTitle}, so nothing could be searched.")
                    }
                } else {
                    // Series could not be resolved and could not be added — mark the request failed.
                    val reason = "${request.seriesTitle} is not in Sonarr and could not be added, so this could not be searched."
                    // A failure to report is swallowed, apart from cancellation, so the
                    // per-request catch does not treat it as a transient Sonarr failure.
                    try { episodeSearchRequestServerClient.markFailed(request, reason) } catch (e: Exception) { e.rethrowIfCancellation(); }
                    AppLogger.warning(reason)
                }
            } catch (e: Exception) {
                // Cancellation is never counted as a request failure. It propagates and stops the
                // whole batch.
                e.rethrowIfCancellation()
                // One failed request must not abort the rest of the batch. A transient failure
                // leaves the record pending for a bounded number of attempts; otherwise it is
                // marked failed.
                val reason = localizedDescriptionText(e)
                // A record with no entry starts at attempt 1. After two held failures the stored 2
                // becomes attempt 3.
                val attempts = (transientEpisodeRequestFailures[request.recordName] ?: 0) + 1
                if (EpisodeRequestFailure.holds(e, attempts)) {
                    transientEpisodeRequestFailures = transientEpisodeRequestFailures + (request.recordName to attempts)
                    AppLogger.info("Episode request ${request.seriesTitle} ${request.episodeTag} could not reach Sonarr (attempt $attempts of 3): $reason. Leaving it pending")
                } else {
                    // The counter is dropped once the request is given up on, so a later record
                    // with the same name starts again at 1.
                    transientEpisodeRequestFailures = transientEpisodeRequestFailures - request.recordName
                    try { episodeSearchRequestServerClient.markFailed(request, reason) } catch (e: Exception) { e.rethrowIfCancellation(); }
                    AppLogger.warning("Episode request ${request.seriesTitle} ${request.episodeTag} failed: $reason")
                }
            }
        }
        // Reached only when the fetch and loop finish without an uncaught exception. Per-request
        // errors are caught inside the loop.
        lastEpisodeSearchPollError = null
    } catch (e: Exception) {
        e.rethrowIfCancellation()
        val description = localizedDescriptionText(e)
        // Identical repeated failures log once. A different description logs again, and a clean
        // cycle resets this.
        if (description != lastEpisodeSearchPollError) {
            lastEpisodeSearchPollError = description
            AppLogger.warning("Episode search request polling failed: $description. Suppressing identical warnings until resolved.")
        }
    }
}

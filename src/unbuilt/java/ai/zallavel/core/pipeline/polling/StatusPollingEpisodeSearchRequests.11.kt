package ai.zallavel.core.pipeline.polling

import ai.zallavel.core.arr.SonarrConnection
import ai.zallavel.core.arr.SonarrFullEpisode
import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.pipeline.WatchlistItem
import ai.zallavel.core.server.EpisodeSearchRequestRecord

// Handles one season search request: it looks up the missing episodes, gates each one against Plex,
// and then either holds, releases, or triggers the search.
internal suspend fun StatusPollingService.processSeasonSearchRequest(
    request: EpisodeSearchRequestRecord,
    sonarrId: Int,
    matchedItem: WatchlistItem?,
    connection: SonarrConnection,
) {
    val seasonLabel = "S${twoDigits(request.season)}"
    val missing = sonarrService.missingEpisodes(sonarrId, request.season, connection)
    // Windows open for every missing episode before the gate loop, so they are already in place
    // when episodeGateAnswer runs for those episodes.
    if (request.isReGrab) {
        missing.forEach { episode ->
            beginReGrabWindow(sonarrId, episode.seasonNumber, episode.episodeNumber)
        }
        AppLogger.info(
            "Re-grab: ${request.seriesTitle} $seasonLabel — Plex gate suspended for ${missing.size} missing episode(s); episodes that already have a file in Sonarr are not re-fetched",
        )
    }
    if (missing.isEmpty()) {
        // With nothing missing, the request is completed only when holdUnairedRequest declines to
        // keep it.
        if (holdUnairedRequest(request, sonarrId, matchedItem, connection)) return
        markRequestCompleted(request, "nothing aired and missing")
        AppLogger.info("Season search skipped (nothing aired and missing): ${request.seriesTitle} $seasonLabel")
        return
    }
    // Plex gate every missing episode: the season search must not re-grab episodes already in
    // Plex.
    val notInPlex = mutableListOf<SonarrFullEpisode>()
    var alreadyInPlex = 0
    var plexUnavailable = 0
    for (episode in missing) {
        // The watchlist item's tmdbId is used first; the request's tmdbId is used only when there
        // is no match or the match has none.
        when (episodeGateAnswer(
            seriesTitle = request.seriesTitle,
            seriesYear = matchedItem?.year,
            tmdbId = matchedItem?.tmdbId ?: request.tmdbId,
            sonarrSeriesId = sonarrId,
            seasonNumber = episode.seasonNumber,
            episodeNumber = episode.episodeNumber,
            connection = connection,
        )) {
            EpisodeGateAnswer.inLibrary -> alreadyInPlex++
            EpisodeGateAnswer.hold -> plexUnavailable++
            EpisodeGateAnswer.notInLibrary -> notInPlex.add(episode)
        }
    }
    // Any held episode releases the request instead of searching.
    if (plexUnavailable > 0) {
        // This runs before the notInPlex check, so a single held episode releases the request even
        // when other episodes are searchable.
        releaseHeldRequest(request)
        return
    }
    // Reaching here means nothing was held, so alreadyInPlex equals missing.size, e.g. 3 of 3.
    if (notInPlex.isEmpty()) {
        markRequestCompleted(request, "season already in Plex")
        AppLogger.info(
            "Season search skipped (all $alreadyInPlex missing episode(s) already in Plex): ${request.seriesTitle} $seasonLabel",
        )
        return
    }
    if (alreadyInPlex > 0) {
        AppLogger.info(
            "Season search: $alreadyInPlex episode(s) of ${request.seriesTitle} $seasonLabel are already in Plex — left unmonitored",
        )
    }
    // Re-monitor the searchable episodes that Sonarr has explicitly unmonitored before searching.
    val toMonitor = notInPlex.filter { it.monitored == false }.map { it.id }
    if (toMonitor.isNotEmpty()) {
        AppLogger.info("Season search: re-monitoring ${toMonitor.size} episode(s) of ${request.seriesTitle} $seasonLabel before searching")
        sonarrService.batchMonitorEpisodes(toMonitor, connection)
    }
    sonarrService.triggerSeasonSearch(sonarrId, request.season, connection)
    // This runs only after triggerSeasonSearch returns; if that call throws, the request is not
    // marked completed here.
    markRequestCompleted(request, "season search triggered")
    AppLogger.info("Sonarr accepted season search for ${request.seriesTitle} $seasonLabel — ${notInPlex.size} missing episode(s)")
    // The fallback poll works from the same episode set the search was triggered for.
    scheduleSeasonSearchFallback(
        sonarrSeriesId = sonarrId,
        season = request.season,
        seriesTitle = request.seriesTitle,
        eligibleIds = notInPlex.map { it.id }.toSet(),
        request = request,
        matchedItem = matchedItem,
    )
}

package ai.zallavel.core.pipeline.polling

import ai.zallavel.core.arr.ArrTimestamp
import ai.zallavel.core.arr.SonarrConnection
import ai.zallavel.core.arr.SonarrFullEpisode
import ai.zallavel.core.media.plex.PlexEpisodeInfo
import ai.zallavel.core.pipeline.EpisodeSearchOutcome
import ai.zallavel.core.pipeline.WatchlistItem
import ai.zallavel.core.pipeline.watchlist.knownPlexEpisodeTags
import ai.zallavel.core.server.EpisodeSearchRequestRecord

/**
 * Re-checks a season request episode by episode. Every episode of the season
 * that aired by the time of the request is checked against the known Plex
 * tags, the Jellyfin library or Plex, then against Sonarr's queue and grab
 * history.
 *
 * Returns true when the request was reported as unfulfilled. Returns false when
 * every aired episode is present, nothing is left ungrabbed, or a library check
 * was inconclusive, leaving the request for the next pass.
 */
suspend fun StatusPollingService.recheckSeasonRequest(
    request: EpisodeSearchRequestRecord,
    sonarrId: Int,
    matchedItem: WatchlistItem?,
    episodes: List<SonarrFullEpisode>,
    plexShows: MutableMap<Int, Pair<String, List<PlexEpisodeInfo>>>,
    connection: SonarrConnection,
): Boolean {
    val seasonTag = "S${twoDigits(request.season)}"
    val requestedAt = instantFromEpochSeconds(request.requestedAt)
    // Keeps only numbered episodes (above zero) that aired on or before the request time; an
    // unparseable or missing air date gives null, which is not false, so that episode is left out.
    val aired = episodes.filter {
        it.seasonNumber == request.season && it.episodeNumber > 0 &&
            (ArrTimestamp.date(it.airDateUtc)?.isAfter(requestedAt) == false)
    }
    val known = matchedItem?.let { knownPlexEpisodeTags(watchlistService, it) } ?: emptySet()

    val missing = mutableListOf<SonarrFullEpisode>()
    for (episode in aired) {
        val tag = "S%02dE%02d".format(episode.seasonNumber, episode.episodeNumber)
        // A tag already known from the watchlist skips both library lookups; season 3 episode 7
        // gives "S03E07".
        if (tag in known) continue
        val jellyfinAnswer = jellyfinLibraryAnswer(
            sonarrId,
            null,
            request.tmdbId,
            episode.seasonNumber,
            episode.episodeNumber,
            connection,
        )
        // A null answer falls through to Plex; any answer other than in or not in the library is
        // inconclusive and ends the pass.
        if (jellyfinAnswer != null) when (jellyfinAnswer) {
            EpisodeGateAnswer.inLibrary -> continue
            EpisodeGateAnswer.notInLibrary -> Unit
            else -> return false
        } else {
            val presence = plexService.isEpisodeInPlex(
                request.seriesTitle,
                matchedItem?.year,
                request.tmdbId,
                episode.seasonNumber,
                episode.episodeNumber,
                plexShows[sonarrId],
            )
            // Caches the resolved show and its episode list only when both are present, so later
            // episodes of this series reuse them.
            presence.ratingKey?.let { key ->
                presence.episodes?.let { plexShows[sonarrId] = key to it }
            }
            if (presence.found) continue
            if (presence.unreachable) return false
            // Plex didn't resolve the series, yet the watchlist sync knows its
            // rating key: the lookup is inconclusive, so retry on the next pass.
            if (presence.ratingKey == null && request.tmdbId > 0 &&
                watchlistService.plexTokenSync.ratingKey(request.tmdbId) != null
            ) return false
        }
        missing += episode
    }
    if (missing.isEmpty()) {
        // Every aired episode is present.
        deliveredEpisodeRequests = deliveredEpisodeRequests + request.recordName
        return false
    }

    // Missing episodes that are neither queued nor grabbed since the request.
    val queuedEpisodeIDs = sonarrService.fetchQueueSnapshot(connection).items.mapNotNull { it.episodeId }.toSet()
    val unverified = mutableListOf<SonarrFullEpisode>()
    for (episode in missing) {
        if (episode.id in queuedEpisodeIDs) continue
        // Only grabs since the request count, so an older grab of the same episode doesn't hide
        // it.
        if (sonarrService.hasGrab(sonarrId, episode.id, requestedAt, connection)) continue
        unverified += episode
    }
    // The first ungrabbed episode's search outcome explains the whole season.
    val verdict = unverified.firstOrNull() ?: return false
    val tag = "S%02dE%02d".format(verdict.seasonNumber, verdict.episodeNumber)
    val sampleReason = searchOutcomeReason(tag, verdict.id, connection = connection)
    // Passes both counts, e.g. 2 ungrabbed out of 5 missing.
    val reason = EpisodeSearchOutcome.seasonReason(seasonTag, unverified.size, missing.size, tag, sampleReason)
    val title = request.seriesTitle + " $seasonTag"
    reportUnfulfilledRequest(request, matchedItem, title, reason)
    return true
}

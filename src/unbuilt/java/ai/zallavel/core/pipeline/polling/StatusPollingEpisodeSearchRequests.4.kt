package ai.zallavel.core.pipeline.polling

import ai.zallavel.core.arr.RadarrMovie
import ai.zallavel.core.arr.SonarrSeries
import ai.zallavel.core.arr.StallFollowUp
import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.media.localizedDescriptionText
import ai.zallavel.core.pipeline.WatchlistStatus
import ai.zallavel.core.pipeline.watchlist.knownPlexEpisodeTags

/**
 * Re-searches stalled Sonarr episodes and Radarr movies whose stalled downloads were removed
 * and for which no alternative has arrived. Items found delivered or unwanted leave the stall
 * budget; declined items are not searched, and nothing is searched while no media server can
 * prove an item missing.
 */
suspend fun StatusPollingService.followUpStalledRemovals() {
    // Whether any media server can still prove an item missing is the shared predicate
    // [StallFollowUp.cannotProveMissing]; without that proof the pass stays idle.
    val cannotProveMissing =
        StallFollowUp.cannotProveMissing(
            activeMediaServerStore.current.stallFollowUpServer(),
            plexService.connectionState.value.isConnected,
            plexService.libraries.value.isNotEmpty(),
        )
    if (cannotProveMissing != null) {
        reportStallFollowUpIdleOnce(cannotProveMissing)
        return
    }

    val due = StallFollowUp.due(
        stalledRemovalCount,
        stallFollowUpLastSearched,
        3,
        now(),
    )
    if (due.isEmpty()) {
        reportStallFollowUpIdleOnce("${stalledRemovalCount.size} stall budget entr(ies), none due")
        return
    }
    val lastSearched = stallFollowUpLastSearched.toMutableMap()
    val delivered = mutableListOf<String>()
    // These caches stay null until the first due item that needs them. Each queue, series list and
    // movie list is then fetched at most once per pass.
    var queuedEpisodeIds: Set<Int>? = null
    var queuedMovieIds: Set<Int>? = null
    var allSeries: List<SonarrSeries>? = null
    var allMovies: List<RadarrMovie>? = null
    // A single pass timestamp. Every search in this pass stores this value, so the count below can
    // tell this pass's searches apart from older timestamps.
    val now = now()
    for ((key, stalled) in due) {
        try {
            if (stalled.service == "sonarr") {
                // A missing or disconnected connection skips the item without marking it
                // delivered. It stays in the budget for a later pass.
                val connection = pipelineSettings.realSonarrConnection ?: continue
                if (!connection.isConnected) continue
                val episode = sonarrService.fetchEpisode(stalled.arrItemId, connection)
                // Season 1, episode 5 gives "S01E05", the form looked up in the known Plex episode
                // tags.
                val episodeTag = "S%02dE%02d".format(episode.seasonNumber, episode.episodeNumber)

                // 1. Unmonitored: not wanted any more.
                if (episode.monitored == false) {
                    delivered.add(key)
                    continue
                }
                val queued = queuedEpisodeIds
                    ?: sonarrService.fetchQueueSnapshot(connection)
                        .items.mapNotNull { it.episodeId }.toSet()
                        .also { queuedEpisodeIds = it }
                if (episode.id in queued) continue // a download for it is still queued

                // 2. The watchlist item's known Plex episode tags already include this episode.
                val item = watchlistService.items
                    .firstOrNull { it.sonarrId == episode.seriesId }
                if (item != null && watchlistService.knownPlexEpisodeTags(item).contains(episodeTag)) {
                    delivered.add(key)
                    continue
                }

                // 3. Find the series; skip the item if Sonarr no longer has it.
                val series = (allSeries ?: sonarrService.fetchAllSeries(connection)
                    .also { allSeries = it })
                    .firstOrNull { it.id == episode.seriesId } ?: continue
                // 0 means no TMDB id is known. That turns off the token-sync rating-key check in
                // the Plex fallback.
                val tmdbId = item?.tmdbId ?: series.tmdbId ?: 0

                // 4. Ask the media server's library gate.
                val gate = jellyfinLibraryAnswer(
                    episode.seriesId,
                    series,
                    tmdbId,
                    episode.seasonNumber,
                    episode.episodeNumber,
                    connection,
                )
                if (gate == EpisodeGateAnswer.inLibrary) {
                    delivered.add(key)
                    continue
                }
                // Hold neither searches nor delivers. The entry stays due and counts as undecided.
                if (gate == EpisodeGateAnswer.hold) continue
                if (gate == null) {
                    // 5. Fall back to Plex. An absence without a rating key while the token
                    //    sync knows one for this show is not trusted, so the item is skipped.
                    val plex = plexService.isEpisodeInPlex(
                        series.title,
                        item?.year ?: series.year,
                        tmdbId,
                        episode.seasonNumber,
                        episode.episodeNumber,
                    )
                    if (plex.found) {
                        delivered.add(key)
                        continue
                    }
                    // Absence is distrusted only when Plex gave no rating key, the TMDB id is
                    // known, and the token sync holds a rating key for that id.
                    val trustedAbsent =
                        !(plex.ratingKey == null && tmdbId > 0 &&
                            (watchlistService.plexTokenSync.ratingKey(tmdbId) != null))
                    if (!trustedAbsent) continue
                }

                // This fresh timestamp goes to the pack fallback. The budget keeps the pass
                // timestamp so the searched count below stays exact.
                val searchedAt = now()
                sonarrService.triggerEpisodeSearch(
                    episode.seriesId,
                    episode.seasonNumber,
                    episode.episodeNumber,
                    connection,
                )
                lastSearched[key] = now
                AppLogger.info(
                    "Stall follow-up: searching again for ${series.title} $episodeTag, " +
                        "whose stalled download was removed and no alternative has arrived",
                )
                startStallPackFallback(
                    episode.seriesId,
                    episode.id,
                    episode.seasonNumber,
                    "${series.title} $episodeTag",
                    connection,
                    searchedAt,
                )
            } else if (stalled.service == "radarr") {
                val connection = pipelineSettings.realRadarrConnection ?: continue
                if (!connection.isConnected) continue
                val movie = (allMovies ?: radarrService.fetchAllMovies(connection)
                    .also { allMovies = it })
                    .firstOrNull { it.id == stalled.arrItemId }
                // A movie Radarr no longer lists leaves the budget. A Sonarr series that is gone
                // is only skipped.
                if (movie == null) {
                    delivered.add(key)
                    continue
                }
                // Unmonitored means not wanted: treat exactly like a vanished row.
                if (!movie.monitored) {
                    delivered.add(key)
                    continue
                }
                val queued = queuedMovieIds
                    ?: radarrService.fetchQueueSnapshot(connection)
                        .items.mapNotNull { it.movieId }.toSet()
                        .also { queuedMovieIds = it }
                if (movie.id in queued) continue

                // Already on disk according to the watchlist or the media library keys.
                val item = watchlistService.items.firstOrNull { it.radarrId == movie.id }
                val fileOnDisk = item?.status == WatchlistStatus.organized ||
                    item?.isDownloadedInPlex == true ||
                    watchlistService.mediaLibraryKeys.itemKey(movie.tmdbId) != null
                if (fileOnDisk) {
                    delivered.add(key)
                    continue
                }
                radarrService.triggerMovieSearch(movie.id, connection)
                lastSearched[key] = now
                AppLogger.info(
                    "Stall follow-up: searching again for ${movie.title}, " +
                        "whose stalled download was removed and no alternative has arrived",
                )
            }
        } catch (error: Exception) {
            // Cancellation must propagate so the coroutine can stop. Any other failure only ends
            // this item.
            error.rethrowIfCancellation()
            // One item must not abort the pass for the rest.
            AppLogger.debug("Stall follow-up for $key stopped: ${error.localizedDescriptionText()}")
        }
    }
    // Entries are dropped after the loop, not while iterating over due.
    for (key in delivered) {
        stalledRemovalCount -= key
        lastSearched.remove(key)
    }
    if (delivered.isNotEmpty()) persistStallBudget()
    // Timestamps are kept only for keys still in the stall budget.
    stallFollowUpLastSearched = lastSearched.filter { stalledRemovalCount[it.key] != null }
    // Only entries stamped with this pass's timestamp count as searched. For example, 5 due, 2
    // searched and 1 delivered leaves 2 undecided (queued, held, untrusted absence, disconnected
    // or failed).
    val asked = lastSearched.count { it.value == now }
    AppLogger.info(
        "Stall follow-up: ${due.size} due, $asked " +
            "searched, ${delivered.size} already delivered or unwanted, " +
            "${due.size - asked - delivered.size} undecided",
    )
}

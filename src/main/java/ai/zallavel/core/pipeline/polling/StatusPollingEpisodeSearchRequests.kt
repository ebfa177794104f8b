package ai.zallavel.core.pipeline.polling

import ai.zallavel.core.arr.ArrTimestamp
import ai.zallavel.core.arr.EpisodeRequestFailure
import ai.zallavel.core.arr.RadarrMovie
import ai.zallavel.core.arr.ReGrabWindows
import ai.zallavel.core.arr.SonarrConnection
import ai.zallavel.core.arr.StallLedger
import ai.zallavel.core.arr.SonarrFullEpisode
import ai.zallavel.core.arr.SonarrSeries
import ai.zallavel.core.arr.SonarrService
import ai.zallavel.core.arr.StallFollowUp
import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.media.ActiveMediaServer
import ai.zallavel.core.media.localizedDescriptionText
import ai.zallavel.core.media.plex.PlexEpisodeInfo
import ai.zallavel.core.pipeline.CompletedRequestCheck
import ai.zallavel.core.pipeline.EpisodeSearchOutcome
import ai.zallavel.core.pipeline.EventType
import ai.zallavel.core.pipeline.PipelineWatchlistSettings
import ai.zallavel.core.pipeline.ReleaseProblemNotice
import ai.zallavel.core.pipeline.SeasonPackFallback
import ai.zallavel.core.pipeline.Severity
import ai.zallavel.core.pipeline.StaleFileRecord
import ai.zallavel.core.pipeline.UnairedRequest
import ai.zallavel.core.pipeline.WatchlistItem
import ai.zallavel.core.pipeline.WatchlistStatus
import ai.zallavel.core.pipeline.epochSeconds
import ai.zallavel.core.pipeline.watchlist.getWatchlistSettings
import ai.zallavel.core.pipeline.watchlist.knownPlexEpisodeTags
import ai.zallavel.core.rename.MediaType
import ai.zallavel.core.rename.RenameSome
import ai.zallavel.core.server.EpisodeSearchRequestRecord
import ai.zallavel.core.tmdb.TMDBClientProtocol
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

private val StatusPollingService.pipelineSettings: PipelineWatchlistSettings
    get() = watchlistService.getWatchlistSettings()

/**
 * Keeps sub-second precision to the millisecond, truncating toward zero: 1.5 becomes 1500 ms.
 */
private fun instantFromEpochSeconds(seconds: Double): Instant =
    Instant.ofEpochMilli((seconds * 1000).toLong())

/**
 * Lets a catch-all handler stop swallowing coroutine cancellation by rethrowing it.
 */
private fun Throwable.rethrowIfCancellation() {
    if (this is CancellationException) throw this
}

private suspend fun detectAnime(tmdbId: Int, tmdbClient: TMDBClientProtocol): Boolean =
    SonarrService.detectAnime(tmdbId) { id, language ->
        val data = tmdbClient.tvDetails(id, language)
            ?: throw java.io.IOException("TMDB has no details for tv/$id")
        // Genres without a name are dropped; a null genre list stays null.
        SonarrService.TvAnimeFacts(
            data.name,
            data.originCountry,
            data.genres?.mapNotNull { it.name },
            data.isLikelyAnime(),
        )
    }

private fun ActiveMediaServer.stallFollowUpServer(): StallFollowUp.MediaServer = when (this) {
    is ActiveMediaServer.None -> StallFollowUp.MediaServer.NONE
    is ActiveMediaServer.Plex -> StallFollowUp.MediaServer.PLEX
    is ActiveMediaServer.Jellyfin -> StallFollowUp.MediaServer.JELLYFIN
}

/** Run [block], returning null on failure while still letting cancellation propagate. */
private suspend inline fun <T> runCatchingNonCancel(block: () -> T): T? =
    try {
        block()
    } catch (error: Exception) {
        // Cancellation is rethrown so the coroutine still stops instead of reading it as a failed
        // attempt.
        error.rethrowIfCancellation()
        null
    }

/**
 * Add the request's series to Sonarr with nothing monitored and wait briefly so its
 * episodes exist. Returns the new local Sonarr series ID, or null on any failure.
 */
suspend fun StatusPollingService.addSeriesForRequest(
    request: EpisodeSearchRequestRecord,
    connection: SonarrConnection,
): Int? {
    val appTMDBClient = tmdbClient ?: run {
        AppLogger.warning("Cannot add ${request.seriesTitle} to Sonarr for a request: no TMDB client")
        return null
    }
    return try {
        val tmdbId = request.tmdbId
        // The TMDB external IDs are tried first, then Sonarr's lookup; each failure becomes null
        // so the fallback still runs.
        val tvdbId = runCatchingNonCancel { appTMDBClient.tvExternalIds(tmdbId)?.tvdbId }
            ?: runCatchingNonCancel { sonarrService.lookupTvdbId(tmdbId, connection) }
        if (tvdbId == null) {
            AppLogger.warning("Cannot add ${request.seriesTitle} to Sonarr for a request: no TVDb id")
            return null
        }
        val isAnime = detectAnime(tmdbId, appTMDBClient)
        val sonarrID = sonarrService.addSeries(
            tmdbId,
            tvdbId,
            connection,
            isAnime,
            setMonitored = true,
            animePreference = if (isAnime) connection.effectiveAnimePreference else null,
            monitorNone = true,
        ) ?: return null

        AppLogger.info("Added ${request.seriesTitle} to Sonarr (monitoring nothing) so ${request.episodeTag} can be requested")

        // Wait (briefly) until Sonarr has episodes so a search triggered next tick
        // can actually target them.
        repeat(20) {
            // A failed fetch counts as "no episodes" and polling continues; 20 tries with 3000 ms
            // waits gives the 60 s bound in the warning below.
            val hasEpisodes = runCatchingNonCancel { sonarrService.fetchEpisodes(sonarrID, connection) }
                ?.any { it.seasonNumber == request.season } == true
            if (hasEpisodes) return sonarrID
            delay(3000)
        }
        AppLogger.warning("Added ${request.seriesTitle} to Sonarr but its season ${request.season} episodes did not appear within 60s")
        // The series was added, so its ID is still returned after the timeout.
        sonarrID
    } catch (e: Exception) {
        e.rethrowIfCancellation()
        AppLogger.warning("Could not add ${request.seriesTitle} to Sonarr for a request: ${e.localizedDescriptionText()}")
        null
    }
}

fun StatusPollingService.reportStallFollowUpIdleOnce(why: String) {
    // Logs at most once while the flag stays set.
    if (stallFollowUpIdleReported) return
    stallFollowUpIdleReported = true
    AppLogger.info("Stall follow-up: nothing searched — $why")
}

/**
 * The "last searched" time per key for the stall follow-up, stored in defaults as a JSON
 * object of epoch seconds. Unreadable JSON or any non-numeric value yields an empty map.
 */
var StatusPollingService.stallFollowUpLastSearched: Map<String, java.time.Instant>
    get() {
        val stored = defaults.getString("stallFollowUpLastSearched", null) ?: return emptyMap()
        val raw = runCatching { org.json.JSONObject(stored) }.getOrNull() ?: return emptyMap()
        val result = LinkedHashMap<String, java.time.Instant>()
        val keys = raw.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            // One non-numeric value discards every entry, not just that key, so a partly corrupted
            // record reads as empty.
            val seconds = (raw.opt(key) as? Number)?.toDouble() ?: return emptyMap()
            result[key] = instantFromEpochSeconds(seconds)
        }
        return result
    }
    set(newValue) {
        val encoded = org.json.JSONObject()
        // The whole object is rewritten, so keys missing from newValue are dropped from storage.
        for ((k, v) in newValue) encoded.put(k, v.epochSeconds)
        defaults.edit().putString("stallFollowUpLastSearched", encoded.toString()).commit()
    }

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
        e.rethrowIfCancellation()
        AppLogger.debug("Episode search follow-up for $label stopped: ${e.localizedDescriptionText()}")
    }
}

/**
 * After an episode search, wait for Sonarr to finish and determine which episodes
 * still lack a grab record. Returns null if the search has not run before the deadline.
 */
internal suspend fun StatusPollingService.ungrabbedAfterSearch(
    sonarrId: Int,
    episodeIds: List<Int>,
    startedAt: Instant,
    connection: SonarrConnection,
): List<SonarrFullEpisode>? {
    val deadline = startedAt.plusSeconds(30 * 60)
    var episodes: List<SonarrFullEpisode>
    while (true) {
        episodes = episodeIds.map { episodeId ->
            sonarrService.fetchEpisode(episodeId, connection)
        }
        val stillNeedDownload = episodes.filterNot { it.hasFile == true }
        if (stillNeedDownload.isEmpty()) return emptyList()
        val allSearched = stillNeedDownload.all { episode ->
            EpisodeSearchOutcome.searchHasRun(episode.lastSearchTime, startedAt)
        }
        if (allSearched) break
        // The 30-minute deadline counts from startedAt, not from entry, but at least one poll
        // always runs.
        if (!now().isBefore(deadline)) return null
        delay(20_000L)
    }
    // Give Sonarr time to push any grabs into its queue.
    delay(45_000L)
    val queueAfter = try {
        sonarrService.fetchQueueSnapshot(connection)
    } catch (e: Exception) {
        // A failed queue fetch is tolerated and every remaining episode falls back to the
        // grab-history check; cancellation is rethrown so it still stops the coroutine.
        e.rethrowIfCancellation()
        null
    }
    val queuedEpisodeIds = queueAfter?.items.orEmpty().mapNotNull { it.episodeId }.toSet()
    val ungrabbed = mutableListOf<SonarrFullEpisode>()
    // The hasFile values come from the last poll, taken before the 45-second wait.
    for (episode in episodes) {
        if (episode.hasFile == true || queuedEpisodeIds.contains(episode.id)) continue
        // History is queried only when neither a file nor a queue entry already shows a grab.
        if (sonarrService.hasGrab(sonarrId, episode.id, startedAt, connection)) continue
        ungrabbed.add(episode)
    }
    return ungrabbed
}

// Looks up the interactive Sonarr releases for an episode, reusing an earlier search of the
// same episode when one is given, and turns them into an unfulfilled-search reason.
internal suspend fun StatusPollingService.searchOutcomeReason(
    tag: String,
    episodeId: Int,
    reusing: StatusPollingService.SeasonPackOutcome.EpisodeSearch? = null,
    connection: SonarrConnection,
): String {
    // A given search is reused only when its episode matches; otherwise the releases are fetched
    // again from Sonarr.
    val releases = if (reusing != null && reusing.episodeId == episodeId) {
        reusing.releases
    } else {
        sonarrService.fetchInteractiveReleasesByEpisode(episodeId, connection)
    }
    return EpisodeSearchOutcome.unfulfilledReason(
        tag = tag,
        releases = releases.map {
            // Only each release's rejected flag and rejection reasons are passed on.
            EpisodeSearchOutcome.Release(it.rejected, it.rejectionReasons)
        },
    )
}

/**
 * Clears the stale file record Sonarr holds on the requested episode and searches again, but only
 * when Plex is reachable, its answer was read cleanly, and [StaleFileRecord.blocksRequest] says the
 * record is what stands in the way.
 *
 * One attempt per request. When the record cannot be cleared, the release that
 * [StaleFileRecord.pickRelease] finds held back by that record alone is grabbed instead.
 *
 * Returns true when the record was cleared and searched past, or a release was grabbed.
 */
@Suppress("CyclomaticComplexMethod")
suspend fun StatusPollingService.retryPastStaleFileRecord(
    request: EpisodeSearchRequestRecord,
    sonarrId: Int,
    matchedItem: WatchlistItem?,
    label: String,
    connection: SonarrConnection,
): Boolean {
    // One attempt per request name, whatever the earlier outcome was.
    if (request.recordName in staleFileRecordRetried) return false
    try {
        val episode = sonarrService.fetchEpisodes(sonarrId, connection)
            .firstOrNull { it.seasonNumber == request.season && it.episodeNumber == request.episode }
        if (episode == null) return false

        // With no matched watchlist item, the episode counts as not reported.
        val announcedArrived = matchedItem?.let { item ->
            request.episodeTag in watchlistService.knownPlexEpisodeTags(item)
        } ?: false
        // Without a connection and at least one library, absence from Plex proves nothing, so no
        // record is treated as stale.
        val plexReachable = plexService.connectionState.value.isConnected &&
            plexService.libraries.value.isNotEmpty()
        if (!plexReachable) return false

        val plexCheck = plexService.isEpisodeInPlex(
            request.seriesTitle, matchedItem?.year,
            request.tmdbId, request.season, request.episode,
        )
        // A failed read is not evidence of absence.
        if (plexCheck.unreachable) return false

        // A null hasFile counts as no file.
        if (!StaleFileRecord.blocksRequest(
                episode.hasFile == true,
                episode.episodeFileId,
                plexCheck.ratingKey != null,
                plexCheck.found,
                announcedArrived,
            )
        ) {
            return false
        }

        // Marked before clearing, so a failed clear, a failed search or the fallback grab never
        // leads to a second attempt for this request.
        staleFileRecordRetried = staleFileRecordRetried + request.recordName
        try {
            sonarrService.clearEpisodeFileRecord(sonarrId, request.season, request.episode, connection)
            sonarrService.triggerEpisodeSearch(sonarrId, request.season, request.episode, connection)
            AppLogger.info(
                "Episode request $label: Sonarr held a file record Plex does not have, which refused " +
                    "every release; cleared it and searched again",
            )
            return true
        } catch (e: Exception) {
            // Cancellation must propagate and not be treated as a failed clear.
            e.rethrowIfCancellation()
            // Clearing or searching failed: grab the release that only the stale record was refusing.
            val releases = sonarrService.fetchInteractiveReleasesByEpisode(episode.id, connection)
            val release = StaleFileRecord.pickRelease(releases)
            val guid = release?.guid
            val indexerId = release?.indexerId
            // A grab needs both guid and indexerId. Without either, the release cannot be grabbed.
            if (release == null || guid == null || indexerId == null) {
                AppLogger.info(
                    "Episode request $label: Sonarr's stale file record could not be cleared (" +
                        e.localizedDescriptionText() + ") and no release is held back by it alone",
                )
                return false
            }
            sonarrService.grabRelease(guid, indexerId, connection)
            val title = release.title ?: guid
            AppLogger.info(
                "Episode request $label: Sonarr held a file record Plex does not have and would not clear it; " +
                    "grabbed '$title', which only that record was refusing",
            )
            return true
        }
    } catch (e: Exception) {
        // Covers episode lookup, the Plex check and a failing fallback grab. Each is logged and
        // reported as false.
        e.rethrowIfCancellation()
        AppLogger.info(
            "Episode request $label: could not clear a stale Sonarr file record: " +
                e.localizedDescriptionText(),
        )
    }
    return false
}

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
            type = EventType.error,
            message = ReleaseProblemNotice.notOutYetMessage(label),
            severity = Severity.warning,
            episodeTag = RenameSome(request.episodeTag),
            requestedBy = request.addedByUserId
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
        throwable.rethrowIfCancellation()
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
        throwable.rethrowIfCancellation()
    }

    if (matchedItem == null) return
    // The event goes to the request's user, who can differ from the user who added the item.
    AppLogger.info("Reporting $label to '${request.addedByUserId}' (item was added by '${matchedItem.addedByUserId ?: "nil"}')")
    pipelineEngine.emitEvent(
        item = matchedItem,
        type = EventType.error,
        message = "$label: $reason",
        severity = Severity.warning,
        episodeTag = RenameSome(request.episodeTag),
        requestedBy = request.addedByUserId
    )
}

/** Held-for-Sonarr passes tolerated before giving up, so a guard that never returns data can't loop. */
private const val HELD_FOR_EPISODES_MAX = 3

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
            year = matchedItem?.year,
            tmdbId = matchedItem?.tmdbId ?: request.tmdbId,
            sonarrId = sonarrId,
            season = episode.seasonNumber,
            episode = episode.episodeNumber,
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
        sonarrId = sonarrId,
        season = request.season,
        seriesTitle = request.seriesTitle,
        candidateEpisodeIds = notInPlex.map { it.id }.toSet(),
        request = request,
        matchedItem = matchedItem,
    )
}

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
                val ungrabbed = pollingService.ungrabbedAfterSearch(
                    sonarrId, stillMissing, fallbackStartedAt, connection,
                ) ?: return@launch
                val sample = ungrabbed.firstOrNull() ?: return@launch
                // Unless this is a re-grab, try an approved season pack first and
                // stop if one was grabbed.
                val packSearch: StatusPollingService.SeasonPackOutcome.EpisodeSearch?
                if (request.isReGrab) {
                    packSearch = null
                } else {
                    val packOutcome = pollingService.grabApprovedSeasonPack(
                        sonarrId, season, sample.id,
                        "$seriesTitle $seasonLabel", connection,
                    )
                    if (packOutcome.grabbed) return@launch
                    packSearch = packOutcome.episodeSearch
                }
                // For example, season 3 episode 7 gives "S03E07".
                val sampleTag = "S%02dE%02d".format(sample.seasonNumber, sample.episodeNumber)
                val sampleReason = pollingService.searchOutcomeReason(
                    sampleTag, sample.id, packSearch, connection,
                )
                val reason = EpisodeSearchOutcome.seasonReason(
                    seasonLabel = seasonLabel,
                    ungrabbed = ungrabbed.size,
                    requested = candidateEpisodeIds.size,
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
                val reason = e.localizedDescriptionText()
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
        val description = e.localizedDescriptionText()
        // Identical repeated failures log once. A different description logs again, and a clean
        // cycle resets this.
        if (description != lastEpisodeSearchPollError) {
            lastEpisodeSearchPollError = description
            AppLogger.warning("Episode search request polling failed: $description. Suppressing identical warnings until resolved.")
        }
    }
}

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
    val plexShows = mutableMapOf<Int, Pair<String, List<PlexEpisodeInfo>>>()
    for (request in requests) {
        if (!CompletedRequestCheck.isCandidate(
                request = request,
                now = now,
                delivered = deliveredEpisodeRequests,
                inFlight = episodeSearchFollowUps,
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
                val seasonFollowUpKey = "$sonarrId-S${twoDigits(request.season)}"
                if (seasonFollowUpKey !in seasonSearchFallbacksInFlight) {
                    val reported = recheckSeasonRequest(
                        request = request,
                        sonarrId = sonarrId,
                        matchedItem = item,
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
                    matchedItem = item,
                    label = label,
                    connection = connection,
                )
            ) continue

            // Report the failure with a reason so the user knows why nothing is downloading.
            val reason = searchOutcomeReason(request.episodeTag, episode.id, connection = connection)
            reportUnfulfilledRequest(
                request = request,
                matchedItem = item,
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
    val known = matchedItem?.let { watchlistService.knownPlexEpisodeTags(it) } ?: emptySet()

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

/**
 * Marks [request] completed on the server; [reason] says why, for the log. A failed update is
 * only logged: the server hands an unfinished request back on its own.
 */
suspend fun StatusPollingService.markRequestCompleted(request: EpisodeSearchRequestRecord, reason: String) {
    try {
        val updated = episodeSearchRequestServerClient.markCompleted(request)
        if (updated) {
            AppLogger.debug("Episode request ${request.recordName} completed: $reason")
        } else {
            AppLogger.debug("Episode request ${request.recordName} ($reason) was already settled on the server")
        }
    } catch (e: Exception) {
        e.rethrowIfCancellation()
        AppLogger.warning("Episode request ${request.recordName} ($reason) could not be marked completed: ${e.localizedDescriptionText()}")
    }
}

/**
 * Grabs the best season pack for [season] found by the interactive search of [episodeId]:
 * approved packs first, then packs Sonarr rejected on score alone ([SeasonPackFallback]). Packs
 * whose download was already removed as stalled are skipped. The search is handed back in the
 * outcome so the caller can explain a miss without searching again.
 */
suspend fun StatusPollingService.grabApprovedSeasonPack(
    sonarrId: Int,
    season: Int,
    episodeId: Int,
    label: String,
    connection: SonarrConnection,
): StatusPollingService.SeasonPackOutcome {
    val releases = try {
        sonarrService.fetchInteractiveReleasesByEpisode(episodeId, connection)
    } catch (e: Exception) {
        e.rethrowIfCancellation()
        AppLogger.debug("Season pack for $label: search failed: ${e.localizedDescriptionText()}")
        return StatusPollingService.SeasonPackOutcome(grabbed = false, episodeSearch = null)
    }
    val search = StatusPollingService.SeasonPackOutcome.EpisodeSearch(episodeId, releases)
    val candidates = SeasonPackFallback.candidates(releases, season) { hash ->
        StallLedger.contains(stalledDownloadLedger, hash, now())
    }
    for (candidate in candidates) {
        val release = candidate.release
        val guid = release.guid ?: continue
        val indexerId = release.indexerId ?: continue
        try {
            sonarrService.grabRelease(guid, indexerId, connection)
            val kind = if (candidate.approved) "approved" else "score-rejected"
            AppLogger.info("Season pack for $label (series $sonarrId): grabbed $kind '${release.title ?: guid}'")
            return StatusPollingService.SeasonPackOutcome(grabbed = true, episodeSearch = search)
        } catch (e: Exception) {
            e.rethrowIfCancellation()
            AppLogger.warning("Season pack for $label: grab of '${release.title ?: guid}' failed: ${e.localizedDescriptionText()}")
        }
    }
    return StatusPollingService.SeasonPackOutcome(grabbed = false, episodeSearch = search)
}

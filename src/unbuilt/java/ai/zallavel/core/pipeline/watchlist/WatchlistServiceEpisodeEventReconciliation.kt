package ai.zallavel.core.pipeline.watchlist

import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.media.plex.PlexEpisodeLedger
import ai.zallavel.core.media.plex.PlexLibraryItem
import ai.zallavel.core.media.plex.PlexService
import ai.zallavel.core.pipeline.PipelineEvent
import ai.zallavel.core.pipeline.WatchlistStatus
import ai.zallavel.core.rename.MediaType
import ai.zallavel.core.tmdb.TMDBClientProtocol
import ai.zallavel.core.tmdb.TMDBSeasonDetails
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive

private const val W2_PLEX_EPISODE_SERVER_RECONCILE_KEY = "lastEpisodeEventServerReconcile"

private const val W2_PLEX_EPISODE_SERVER_RECONCILE_INTERVAL_S: Double = 86400.0

/**
 * Zero-pads to two digits, e.g. season 1 episode 5 gives "S01E05"; numbers of 100 or more print in
 * full.
 */
fun w2EpisodeTag(season: Int, episode: Int): String =
    String.format(Locale.ROOT, "S%02dE%02d", season, episode)

/**
 * The season's details from TMDB, or null on any failure, so a failure can be
 * told apart from a genuinely empty season.
 */
suspend fun w2SeasonDetailsOrNull(
    client: TMDBClientProtocol,
    seriesId: Int,
    season: Int,
): TMDBSeasonDetails? = try {
    client.seasonDetails(seriesId, season, "en-US")
} catch (exception: CancellationException) {
    throw exception
} catch (exception: Exception) {
    null
}

/**
 * What the shared server log says the series has actually published: fetch the
 * pipeline_events timeline for [forTmdbId] across the household and fold it in
 * timestamp order — organized adds the tag, unavailable removes it. Returns null
 * on ANY fetch or decode failure so the caller skips the series rather than
 * (wrongly) deciding nothing is on the server.
 */
suspend fun WatchlistService.serverKnownEpisodeTags(
    forTmdbId: Int,
): Set<String>? {
    val events = try {
        val records = pipelineEventServerClient.fetchByTmdbId(
            household.householdUserIds,
            forTmdbId,
        )
        records.mapNotNull { PipelineEvent.fromRecord(it) }
    } catch (exception: CancellationException) {
        throw exception
    } catch (exception: Exception) {
        return null
    }
    val tags = mutableSetOf<String>()
    // Sorting by timestamp makes the last status per tag win; an organized event after an
    // unavailable one re-adds the episode. Events with no episode tag, or any other status, leave
    // the set unchanged.
    events.sortedBy { it.timestamp }.forEach { event ->
        val tag = event.episodeTag ?: return@forEach
        when (event.newStatus) {
            WatchlistStatus.organized -> tags.add(tag)
            WatchlistStatus.unavailable -> tags.remove(tag)
            else -> Unit
        }
    }
    return tags
}

/**
 * Re-derive every organized series straight from the SERVER log, at most once
 * a day. This pass replaces the local episode cache WHOLESALE with server truth
 * and re-emits the series' episode events.
 *
 * Reads one Plex snapshot ([showTmdbIndex]) and returns the TMDB ids it already
 * handled, so the caller can leave them out of the main per-show pass. The day
 * clock is stamped only when the loop runs to its end; a cancelled pass returns
 * early without stamping.
 */
suspend fun WatchlistService.reconcileEpisodeEventsWithServer(
    showTmdbIndex: Map<Int, PlexLibraryItem>,
    plexService: PlexService,
): Set<Int> {
    val lastRun = defaults.getString(W2_PLEX_EPISODE_SERVER_RECONCILE_KEY, null)
        ?.toDoubleOrNull() ?: 0.0
    val nowSeconds = now().toEpochMilli() / 1000.0
    // Runs at most once per 86400 seconds; a missing or unparsable stamp counts as 0, so the first
    // pass runs. Example: last run at 1000 s and now 50000 s gives 49000 s elapsed, so the pass is
    // skipped.
    if (nowSeconds - lastRun < W2_PLEX_EPISODE_SERVER_RECONCILE_INTERVAL_S) return emptySet()

    val organizedSeries = items
        .filter {
            it.isDownloadedInPlex &&
                it.status == WatchlistStatus.organized &&
                (it.mediaType == MediaType.series || it.mediaType == MediaType.anime)
        }
        .distinctBy { it.tmdbId }
    if (organizedSeries.isEmpty()) {
        // Nothing to reconcile, but the pass completed — stamp the day clock.
        defaults.edit()
            .putString(W2_PLEX_EPISODE_SERVER_RECONCILE_KEY, nowSeconds.toString())
            .commit()
        return emptySet()
    }

    val attempted = mutableSetOf<Int>()
    var corrected = 0

    for (item in organizedSeries) {
        // A cancelled pass returns the ids handled so far without persisting synced ids or
        // stamping the day clock, so the next run retries the whole pass.
        if (!currentCoroutineContext().isActive) return attempted
        // Series with no Plex show in this snapshot are skipped and not counted as attempted, so
        // the main pass still handles them.
        val ratingKey = showTmdbIndex[item.tmdbId]?.ratingKey ?: continue
        // A null result skips the series, leaving its local cache untouched rather than emptied.
        val serverTags = serverKnownEpisodeTags(item.tmdbId) ?: continue
        val key = PlexEpisodeLedger.itemKey(item.id)
        val tmdbKey = PlexEpisodeLedger.tmdbKey(item.tmdbId)
        // Taken before the replace so the log can compare the old cache with server truth.
        val before = PlexEpisodeLedger.known(knownPlexEpisodes, key, tmdbKey)
        // The local cache claims episodes the server does not hold.
        if ((before - serverTags).isNotEmpty()) {
            corrected++
            AppLogger.info(
                "Episode event reconcile: ${item.title} — local cache claims " +
                    "${before.size} episode(s), server holds ${serverTags.size}; " +
                    "re-deriving from server",
            )
        }
        PlexEpisodeLedger.replace(
            serverTags, knownPlexEpisodes,
            key, tmdbKey,
        )
        // The replace changed the ledger, so the dedup state must be rewritten.
        plexEpisodeDedupDirty = true
        emitPlexEpisodeEvents(
            item, ratingKey, plexService,
            true,
        )
        // Mark the series as synced for this pass.
        plexEpisodesSyncedIds = plexEpisodesSyncedIds + key
        attempted.add(item.tmdbId)
    }

    persistPlexEpisodeSyncedIds()
    defaults.edit()
        .putString(W2_PLEX_EPISODE_SERVER_RECONCILE_KEY, nowSeconds.toString())
        .commit()
    AppLogger.info(
        "Episode event reconcile: checked ${attempted.size} series against the server, $corrected had a local " +
            "cache the server could not back up",
    )
    return attempted
}

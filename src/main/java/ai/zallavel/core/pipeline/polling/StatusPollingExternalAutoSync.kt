package ai.zallavel.core.pipeline.polling

import ai.zallavel.core.arr.IntegrationError
import ai.zallavel.core.arr.SonarrService
import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.media.ListSyncArr
import ai.zallavel.core.media.TmdbSeriesMatcher
import ai.zallavel.core.tmdb.TMDBClientProtocol
import ai.zallavel.core.tmdb.TMDBSearchResult
import java.time.Duration
import java.util.concurrent.CancellationException

/** Runs an external sync and, when it added items, imports the library into the watchlist. */
suspend fun StatusPollingService.syncExternalServiceAndImport(serviceName: String, sync: suspend () -> Int) {
    val added = sync()
    // Zero or a negative count skips the watchlist import. infoOnce keys on the service name, so
    // this message is logged once per service rather than on every poll.
    if (added <= 0) {
        AppLogger.infoOnce("$serviceName-auto-sync", "$serviceName auto-sync complete — no new items")
        return
    }
    AppLogger.info("$serviceName auto-sync added $added items — importing to watchlist")
    // Automatically trigger library sync to import the newly synced items
    syncLibraryToWatchlist()
}

/**
 * Syncs the MDBList lists into Sonarr/Radarr via the MDBList service when the connection is enabled and due.
 */
suspend fun StatusPollingService.performMDBListAutoSync() {
    val conn = watchlistService.watchlistSettings.mdblistConnection ?: return
    if (!conn.isConnected || !conn.syncEnabled) return

    // Check due time (lastSync + interval)
    conn.lastSyncDate?.let { lastSync ->
        val intervalSeconds = conn.syncIntervalMinutes * 60.0
        val elapsed = Duration.between(lastSync, now()).toMillis() / 1000.0
        // The 0.9 factor lets a sync run slightly early, so a poll that lands just before the
        // interval ends still counts as due. With a 60-minute interval, any elapsed time of 54
        // minutes or more is enough.
        if (elapsed < intervalSeconds * 0.9) return // not due yet
    }

    syncExternalServiceAndImport(
        serviceName = "MDBList",
        sync = {
            val arr = statusPollingListSyncArr()
            val matcher = tmdbClient?.let { statusPollingSeriesMatcher(it) }
            val stats = mdbListService.syncListsToArr(conn, arr, matcher)
            stats.totalAdded
        },
    )
}

/** Minimal [ListSyncArr] for background polling: configured-check from the active Sonarr/Radarr connections,
 * existence sets + adds delegated to the live clients, and anime detection via the TMDB client. */
private fun StatusPollingService.statusPollingListSyncArr() = object : ListSyncArr {
    override fun radarrReady() = watchlistService.watchlistSettings.realRadarrConnection?.isFullyConfigured ?: false
    override fun sonarrReady() = watchlistService.watchlistSettings.realSonarrConnection?.isFullyConfigured ?: false
    override suspend fun fetchAllMovieTmdbIds(): Set<Int> {
        return (watchlistService.watchlistSettings.realRadarrConnection ?: return emptySet())
            .let { radarrService.fetchAllMovies(it).map { m -> m.tmdbId }.toSet() }
    }
    override suspend fun fetchAllSeriesTvdbIds(): Set<Int> {
        return (watchlistService.watchlistSettings.realSonarrConnection ?: return emptySet())
            .let { sonarrService.fetchAllSeries(it).map { s -> s.tvdbId }.toSet() }
    }
    override suspend fun addMovie(tmdbId: Int) {
        // Adding with no Radarr connection throws MissingConfiguration, while the fetch methods
        // return an empty set for the same case.
        radarrService.addMovie(tmdbId, watchlistService.watchlistSettings.realRadarrConnection ?: throw IntegrationError.MissingConfiguration)
    }
    override suspend fun detectAnime(tmdbId: Int): Boolean =
        tmdbClient?.let { SonarrService.detectAnime(tmdbId, tvAnimeFacts(it)) } ?: false
    override suspend fun addSeries(tmdbId: Int, tvdbId: Int, isAnime: Boolean, expectedTitle: String?): Int {
        val conn = watchlistService.watchlistSettings.realSonarrConnection ?: throw IntegrationError.MissingConfiguration
        return sonarrService.addSeries(
            tmdbId,
            tvdbId,
            conn,
            isAnime,
            expectedTitle = expectedTitle,
            animePreference = if (isAnime) conn.effectiveAnimePreference else null,
        ) ?: error("Sonarr added TVDB $tvdbId but returned no series id")
    }
}

/** Best-effort TMDB series→id matcher. */
private fun statusPollingSeriesMatcher(tmdb: TMDBClientProtocol) = object : TmdbSeriesMatcher {
    override suspend fun bestSeriesMatchId(title: String, year: Int?): Int? {
        val results = try {
            tmdb.searchSeries(title, year?.toString())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            return null
        }
        return TMDBSearchResult.bestMatch(results ?: return null, title, year)?.id
    }
}

/** Fetch the anime-detection facts for a TV show from TMDB (name, origin_country, genres, likely-anime flag). */
internal fun tvAnimeFacts(tmdb: TMDBClientProtocol): suspend (Int, String) -> SonarrService.TvAnimeFacts = { tmdbId, language ->
    val d = tmdb.tvDetails(tmdbId, language) ?: throw java.io.IOException("TMDB has no details for tv/$tmdbId")
    SonarrService.TvAnimeFacts(d.name, d.originCountry, d.genres?.mapNotNull { it.name }, d.isLikelyAnime())
}

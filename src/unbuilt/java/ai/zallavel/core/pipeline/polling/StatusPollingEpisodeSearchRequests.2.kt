package ai.zallavel.core.pipeline.polling

import ai.zallavel.core.arr.SonarrConnection
import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.media.localizedDescriptionText
import ai.zallavel.core.server.EpisodeSearchRequestRecord
import kotlinx.coroutines.delay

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
        val tvdbId = runCatchingNonCancel { appTMDBClient.tvExternalIds(tmdbId).tvdbId }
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
            rootFolderWarningLabel = request.seriesTitle,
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

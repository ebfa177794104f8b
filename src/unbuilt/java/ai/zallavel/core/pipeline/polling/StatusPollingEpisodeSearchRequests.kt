package ai.zallavel.core.pipeline.polling

import ai.zallavel.core.arr.SonarrService
import ai.zallavel.core.arr.StallFollowUp
import ai.zallavel.core.media.ActiveMediaServer
import ai.zallavel.core.pipeline.PipelineWatchlistSettings
import ai.zallavel.core.tmdb.TMDBClientProtocol
import java.time.Instant
import java.util.concurrent.CancellationException

private fun StatusPollingService.getPipelineSettings(): PipelineWatchlistSettings =
    watchlistService.getWatchlistSettings()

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
        // Genres without a name are dropped; a null genre list stays null.
        SonarrService.TvAnimeFacts(
            data.name,
            data.originCountry,
            data.genres?.mapNotNull { it.name },
            data.isLikelyAnime,
        )
    }

private fun ActiveMediaServer.stallFollowUpServer(): StallFollowUp.MediaServer = when (this) {
    is ActiveMediaServer.None -> StallFollowUp.MediaServer.NONE
    is ActiveMediaServer.Plex -> StallFollowUp.MediaServer.PLEX
    is ActiveMediaServer.Jellyfin -> StallFollowUp.MediaServer.JELLYFIN
}

/*
 * Adds a watchlist item to Radarr or Sonarr unmonitored, then records the returned service ID on
 * the stored item and queues a debounced CloudKit save. Each function logs a warning and returns
 * early when its connection is missing or offline. The TV path must first resolve a TVDb ID, from
 * TMDB external IDs or else a Sonarr lookup, and may reclassify the item as anime before adding
 * it.
 */
package ai.zallavel.core.pipeline.watchlist

import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.pipeline.WatchlistItem
import ai.zallavel.core.rename.MediaType
import ai.zallavel.core.tmdb.TMDBClientProtocol
import java.util.concurrent.CancellationException

suspend fun WatchlistService.processMovieUnmonitored(item: WatchlistItem) {
    val connection = watchlistSettings.realRadarrConnection
    if (connection == null) {
        AppLogger.warning("⚠️ Radarr not configured — skipping unmonitored add for ${item.title}")
        return
    }
    if (!connection.isConnected) {
        AppLogger.warning("⚠️ Radarr offline — skipping unmonitored add for ${item.title}")
        return
    }
    val tmdbId = item.tmdbId
    // A null ID leaves the item untouched and nothing is saved.
    val radarrId = radarrService.addMovie(tmdbId, connection, false)
    if (radarrId != null) {
        val updated = mutateItem(item.id) { it.radarrId = radarrId }
        if (updated != null) {
            cloudKitManager.debouncedSave(updated)
        }
    }
}

suspend fun WatchlistService.processTVShowUnmonitored(item: WatchlistItem, tmdbClient: TMDBClientProtocol) {
    val connection = watchlistSettings.realSonarrConnection
    if (connection == null) {
        AppLogger.warning("⚠️ Sonarr not configured — skipping unmonitored add for ${item.title}")
        return
    }
    if (!connection.isConnected) {
        AppLogger.warning("⚠️ Sonarr offline — skipping unmonitored add for ${item.title}")
        return
    }
    val tmdbId = item.tmdbId

    val externalIds = tmdbClient.tvExternalIds(tmdbId)
    var tvdbId = externalIds.tvdbId
    if (tvdbId == null) {
        // Fall back to Sonarr's own lookup when TMDB has no TVDb ID
        try {
            tvdbId = sonarrService.lookupTvdbId(tmdbId, connection)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            tvdbId = null
        }
    }
    if (tvdbId == null) {
        AppLogger.warning("⚠️ No TVDb ID found for ${item.title} — cannot add to Sonarr")
        return
    }
    // Copied into a val so the lambdas below capture a fixed non-null value instead of the var.
    val capturedTvdbId = tvdbId

    // The TVDb ID is stored even if the Sonarr add later returns null, and this write alone
    // triggers no CloudKit save.
    mutateItem(item.id) { it.tvdbId = capturedTvdbId }

    val isAnime = WatchlistServiceHelpers.detectAnime(tmdbId, tmdbClient)

    if (isAnime && item.mediaType != MediaType.anime) {
        // The upgrade is logged only when mutateItem returns non-null.
        if (mutateItem(item.id) { it.mediaType = MediaType.anime } != null) {
            AppLogger.info("Upgraded '${item.title}' from series to anime based on TMDB metadata (unmonitored path)")
        }
    }

    // Only anime series pass the connection's anime preference; every other series passes null.
    val preference = if (!isAnime) null else connection.effectiveAnimePreference
    val sonarrId = sonarrService.addSeries(
        tmdbId,
        capturedTvdbId,
        connection,
        isAnime,
        false,
        item.title,
        preference,
    )
    if (sonarrId != null) {
        val updated = mutateItem(item.id) { it.sonarrId = sonarrId }
        if (updated != null) {
            cloudKitManager.debouncedSave(updated)
        }
    }
}

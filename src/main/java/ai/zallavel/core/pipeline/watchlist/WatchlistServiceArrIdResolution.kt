package ai.zallavel.core.pipeline.watchlist

import ai.zallavel.core.pipeline.WatchlistItem
import java.util.concurrent.CancellationException

/**
 * On-demand Arr id resolution helpers.
 *
 * Resolves a Radarr `movieId` / Sonarr `seriesId` for a single [WatchlistItem]
 * straight from the Arr instance and caches the result on the item.
 *
 * Best-effort & silent: any error or missing connection returns null.
 * Cancellation is still propagated.
 */

/**
 * Live Radarr movie-id lookup. Resolves [WatchlistItem.radarrId] from the Arr
 * instance with a single `fetchMovieStatus` call, then caches it on the item
 * (which also syncs the items to the settings). Returns null when Radarr isn't
 * configured/connected or the movie isn't found. Radarr uses the TMDB id
 * ([WatchlistItem.tmdbId]) for the lookup.
 */
internal suspend fun WatchlistService.resolveRadarrId(item: WatchlistItem): Int? {
    // An id already cached on the item short-circuits with no network call, so repeat lookups stay
    // cheap.
    item.radarrId?.let { return it }
    val conn = watchlistSettings.realRadarrConnection
    if (conn == null || !conn.isConnected) return null
    val found = try {
        radarrService.fetchMovieStatus(item.tmdbId, conn)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        null
    }
    val radarrId = found?.radarrId ?: return null
    // Only a found id is cached; a miss leaves radarrId null so the next call retries the lookup.
    mutateItem(item.id) { it.radarrId = radarrId }
    return radarrId
}

/**
 * Live Sonarr series-id lookup. Sonarr keys series by **TVDB**, so a cached
 * positive [WatchlistItem.tvdbId] is used first for one Sonarr GET
 * (`fetchSeriesStatus`). If that yields nothing it falls back to `findSeriesId`
 * keyed by the TMDB id. A found id is cached on the item (which also syncs the
 * items to the settings). Returns null when Sonarr isn't configured/connected
 * or the series isn't found.
 */
internal suspend fun WatchlistService.resolveSonarrId(item: WatchlistItem): Int? {
    item.sonarrId?.let { return it }
    val conn = watchlistSettings.realSonarrConnection
    if (conn == null || !conn.isConnected) return null
    val tvdbId = item.tvdbId
    // Primary path: TVDB-keyed. Fallback: look the series up by TMDB id.
    var sonarrId: Int? = null
    if (tvdbId != null && tvdbId > 0) {
        try {
            // A tvdbId of zero or below is treated as unknown and skips this call; a failure here
            // is swallowed so the TMDB fallback still runs.
            sonarrService.fetchSeriesStatus(tvdbId, conn)?.let { sonarrId = it.sonarrId }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
        }
    }
    // Also reached when the TVDB lookup threw or returned no status, not only when no tvdbId is
    // cached.
    if (sonarrId == null) {
        sonarrId = try {
            sonarrService.findSeriesId(item.tmdbId, conn)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }
    }
    val seriesId = sonarrId ?: return null
    mutateItem(item.id) { it.sonarrId = seriesId }
    return seriesId
}

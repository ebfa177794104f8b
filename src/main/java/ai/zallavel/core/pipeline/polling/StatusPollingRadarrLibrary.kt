/*
 * Reconciles watchlist items against the movies in a Radarr library during a status poll.
 * pollRadarr fetches the full movie list once and sets the service's radarrReachable flag. It then
 * indexes the movies by tmdbId and walks the watchlist once per tmdbId. Depending on the Radarr
 * status, an item is advanced to downloaded, sent through the grab attempts once released, or
 * given a release-wait diagnostic. isLibraryConnectionError only chooses between a warning and an
 * error log; any fetch failure ends the poll.
 */
package ai.zallavel.core.pipeline.polling

import ai.zallavel.core.arr.RadarrConnection
import ai.zallavel.core.arr.RadarrMovie
import ai.zallavel.core.arr.RadarrMovieStatus
import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.media.localizedDescriptionText
import ai.zallavel.core.pipeline.ReleaseWait
import ai.zallavel.core.pipeline.WatchlistItem
import ai.zallavel.core.pipeline.WatchlistStatus
import ai.zallavel.core.pipeline.watchlist.clearReleaseWaitDiagnostic
import ai.zallavel.core.pipeline.watchlist.recordSearchDiagnostic
import ai.zallavel.core.pipeline.watchlist.updateItemStatus
import ai.zallavel.core.rename.ByteCountFormat

import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.SocketException
import java.net.UnknownHostException
import java.util.concurrent.CancellationException

/**
 * True for these network exception types, or when the localized message contains one of two fixed
 * phrases, so wrapped failures can still match.
 */
private fun isLibraryConnectionError(e: Throwable): Boolean {
    if (e is InterruptedIOException || e is ConnectException || e is SocketException || e is UnknownHostException) return true
    val message = e.localizedDescriptionText()
    return message.contains("Connection failed") || message.contains("connection was reset")
}

internal suspend fun StatusPollingService.pollRadarr(
    connection: RadarrConnection,
    items: List<WatchlistItem>
) {
    val allMovies = try {
        radarrService.fetchAllMovies(connection).also { radarrReachable = true }
    } catch (error: Exception) {
        // Cancellation is rethrown before radarrReachable is touched, so a cancelled coroutine is
        // neither logged nor marked unreachable.
        if (error is CancellationException) throw error
        radarrReachable = false
        // Connection errors only log a warning and skip this poll.
        if (isLibraryConnectionError(error)) {
            AppLogger.warning("Radarr unreachable — skipping poll for ${items.size} items: ${error.localizedDescriptionText()}")
        } else {
            AppLogger.error("Failed to fetch Radarr library: ${error.localizedDescriptionText()}")
        }
        return
    }

    // Keep only the first movie when Radarr has duplicate tmdbIds
    val moviesByTmdbId = LinkedHashMap<Int, RadarrMovie>()
    for (movie in allMovies) {
        if (movie.tmdbId !in moviesByTmdbId) moviesByTmdbId[movie.tmdbId] = movie
    }

    // Radarr keys by tmdbId — process each title once.
    for (item in items.distinctBy { it.tmdbId }) {
        // Only the first watchlist item per tmdbId reaches here; later items sharing that tmdbId
        // are left unchanged this poll.
        val movie = moviesByTmdbId[item.tmdbId] ?: continue // not in Radarr's library
        RadarrMovieStatus(
            movie.id,
            movie.tmdbId,
            movie.title,
            movie.hasFile,
            movie.isAvailable,
            movie.monitored,
            movie.status,
            movie.sizeOnDisk
        ).let { status ->
            if (status.isDownloaded) {
                // Radarr already has the file — advance from any in-flight pipeline stage.
                if (item.status in WatchlistStatus.inFlightWithArr) {
                    // Items already past the in-flight stages keep their status, so a repeat poll
                    // of a downloaded movie does nothing.
                    watchlistService.updateItemStatus(item, WatchlistStatus.downloaded)
                    // A null sizeOnDisk is formatted as zero bytes.
                    AppLogger.info("Radarr reconciliation: ${item.title} has file on disk — advancing to downloaded (${ByteCountFormat.file(status.sizeOnDisk ?: 0L)})")
                }
                // Leaves only this item's let block, skipping the release-wait checks; the loop
                // continues with the next item.
                return@let
            }

            // Release wait transitions
            if (item.status == WatchlistStatus.requested && status.monitored && status.status == "released") {
                // Movie has released — clear the release wait diagnostic and try to grab it.
                watchlistService.clearReleaseWaitDiagnostic(item)
                // A null setting counts as enabled. When smart grab is off, the fallback receives
                // null instead of its releases.
                val smartGrabReleases = if (connection.smartGrabEnabled ?: true) {
                    attemptRadarrSmartGrab(item, status.radarrId, connection)
                } else null
                // The fallback runs after smart grab, not instead of it, whenever its own setting
                // allows.
                if (connection.availabilityFallbackEnabled ?: true) {
                    attemptAvailabilityFallback(item, status.radarrId, connection, smartGrabReleases)
                }
            } else if (item.status == WatchlistStatus.requested && status.monitored) {
                // Movie hasn't released yet — record the release wait diagnostic.
                watchlistService.recordSearchDiagnostic(
                    item,
                    ReleaseWait.movieDiagnostic(movie.expectedAvailability)
                )
            }
        }
    }
}

package ai.zallavel.core.arr

import ai.zallavel.core.logging.AppLogger
import java.util.concurrent.CancellationException

class RadarrService : MediaServerServiceBase() {

    /**
     * Blocklist the movie's current release and trigger a re-search.
     *
     * Returns true when the release was blocklisted, either by removing
     * its queue item or by marking its History entry as failed.
     */
    suspend fun blocklistAndSearch(tmdbId: Int, connection: RadarrConnection): Boolean {
        // A movie Radarr does not track yields false with no blocklist, file clearing or search.
        val movie = fetchMovieStatus(tmdbId, connection)
        if (movie == null) {
            AppLogger.warning("Radarr blocklist: movie not found in Radarr (TMDB ID: $tmdbId)")
            return false
        }
        val radarrId = movie.radarrId

        var blocklisted = false
        try {
            // Only the first queue entry for this movie is removed; any other entries for the same
            // movie stay queued.
            val queueItem = fetchQueue(connection).firstOrNull { it.movieId == radarrId }
            if (queueItem != null) {
                if (deleteQueueItem(queueItem, connection, blocklist = true)) {
                    AppLogger.info("Radarr: removed queue item and blocklisted release for '${movie.title}' (queue ID ${queueItem.id})")
                    blocklisted = true
                }
            }
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation is never swallowed by the generic Exception
            // handler below; each try block here repeats this for the same reason.
            throw e
        } catch (e: Exception) {
            AppLogger.debug("Radarr blocklist: queue check failed for '${movie.title}': ${describe(e)}")
        }

        // No queue item (or queue removal failed): mark the
        // release failed in History instead.
        if (!blocklisted) {
            // Runs when no queue item matched, the delete returned false, or the queue check
            // threw, so the return value reflects whichever path succeeded.
            blocklisted = markHistoryFailed(radarrId, movie.title, connection)
        }

        // Forget the file record before asking Radarr to re-grab.
        // Best-effort.
        try {
            clearMovieFileRecord(radarrId, connection)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            AppLogger.warning("Radarr: clearing the file record after removing '${movie.title}' failed (${describe(e)}); Radarr may still think the film is in hand")
        }

        try {
            // The search runs even when nothing was blocklisted; its failure only logs and never
            // changes the returned value.
            triggerMovieSearch(radarrId, connection)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            AppLogger.error("Radarr: failed to trigger re-search for '${movie.title}': ${describe(e)}")
        }
        return blocklisted
    }

}

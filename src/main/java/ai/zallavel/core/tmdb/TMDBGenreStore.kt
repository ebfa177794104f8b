/*
 * Loads the movie genre list once through the client and exposes it, sorted by name, along with a
 * user-facing failure message. Callers await fetchGenresIfNeeded, which hands one shared in-flight
 * Deferred to every concurrent caller. fetch publishes into the two state flows and clears the
 * task when it finishes. In demo mode the client is never called: the getters return the fixed
 * demo list and no failure.
 */
package ai.zallavel.core.tmdb

import ai.zallavel.core.logging.AppLogger
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class TMDBGenreStore(
    private val client: TMDBClientProtocol,
    private val isDemoMode: () -> Boolean,
    private val scope: CoroutineScope
) {
    private val _fetched = MutableStateFlow<List<TMDBGenre>>(emptyList())
    val fetched: StateFlow<List<TMDBGenre>> = _fetched.asStateFlow()

    private val _failure = MutableStateFlow<String?>(null)
    val failure: StateFlow<String?> = _failure.asStateFlow()

    /**
     * Checks the mode on every read, so it follows a mode switch, and stays empty until a fetch
     * returns a non-empty list.
     */
    val movieGenres: List<TMDBGenre>
        get() {
            if (isDemoMode()) return DEMO_MOVIE_GENRES.sortedBy { it.name }
            return _fetched.value
        }

    val loadFailure: String?
        get() {
            if (isDemoMode()) return null
            return _failure.value
        }

    /**
     * Guarded by lock and set only after a non-empty result, so failures and empty lists leave
     * later calls free to retry.
     */
    private var hasFetched = false
    private var fetchTask: Deferred<Unit>? = null
    private val lock = Any()

    suspend fun fetchGenresIfNeeded() {
        val task = synchronized(lock) {
            // This return leaves fetchGenresIfNeeded itself, not just the synchronized block, so
            // no await happens.
            if (hasFetched || isDemoMode()) return
            var t = fetchTask
            if (t == null) {
                // Clearing the old message here means a retry starts without a stale failure.
                _failure.value = null
                t = scope.async { fetch() }
                fetchTask = t
            }
            t
        }
        task.await()
    }

    private suspend fun fetch() {
        try {
            val genres = client.movieGenres()
            if (genres.isEmpty()) {
                _failure.value = "The genre list came back empty. Try again in a moment."
            } else {
                _fetched.value = genres.sortedBy { it.name }
                synchronized(lock) {
                    hasFetched = true
                }
            }
        } catch (e: CancellationException) {
            // Rethrown so that cancelling the scope is not reported as a connection failure.
            throw e
        } catch (e: Exception) {
            AppLogger.error("Failed to fetch TMDB movie genres: $e")
            _failure.value = "Check your internet connection, then try again."
        } finally {
            // Cleared on every outcome, so the next call after a failure starts a fresh task
            // instead of awaiting the finished one.
            synchronized(lock) {
                fetchTask = null
            }
        }
    }

    companion object {
        val DEMO_MOVIE_GENRES: List<TMDBGenre> = listOf(
            TMDBGenre(28, "Action"),
            TMDBGenre(12, "Adventure"),
            TMDBGenre(16, "Animation"),
            TMDBGenre(35, "Comedy"),
            TMDBGenre(80, "Crime"),
            TMDBGenre(99, "Documentary"),
            TMDBGenre(18, "Drama"),
            TMDBGenre(10751, "Family"),
            TMDBGenre(14, "Fantasy"),
            TMDBGenre(36, "History"),
            TMDBGenre(27, "Horror"),
            TMDBGenre(10402, "Music"),
            TMDBGenre(9648, "Mystery"),
            TMDBGenre(10749, "Romance"),
            TMDBGenre(878, "Science Fiction"),
            TMDBGenre(10770, "TV Movie"),
            TMDBGenre(53, "Thriller"),
            TMDBGenre(10752, "War"),
            TMDBGenre(37, "Western")
        )
    }
}

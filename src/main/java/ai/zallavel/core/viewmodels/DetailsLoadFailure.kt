package ai.zallavel.core.viewmodels

import ai.zallavel.core.net.OrgoNetworkException
import ai.zallavel.core.net.ServerRetryException
import ai.zallavel.core.tmdb.TMDBError

import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

/**
 * Why the detail screen's load failed, with the title and message to show for it.
 */
enum class DetailsLoadFailure(val title: String, val message: String) {
    OFFLINE(
        "You're offline",
        "Connect to the internet to see the overview, cast and reviews.",
    ),
    TIMED_OUT(
        "Details took too long",
        "The movie database didn't answer in time. Try again in a moment.",
    ),
    NOT_FOUND(
        "No details for this title",
        "The movie database has no entry for this title, so there is nothing more to show.",
    ),
    UNAVAILABLE(
        "Details aren't available",
        "ZallaVel couldn't reach the movie database. Try again in a moment.",
    );

    /** A missing TMDB entry won't appear on retry; every other failure may clear. */
    val canRetry: Boolean get() = this != NOT_FOUND

    companion object {
        private const val HTTP_NOT_FOUND = 404

        /**
         * Check order matters: a timeout wins over a 404, and an unwrapped cause is tested before
         * the TMDB status.
         */
        fun of(error: Throwable): DetailsLoadFailure {
            // Offline is matched before the network cause is unwrapped.
            if (error is ServerRetryException.NetworkUnavailable) return OFFLINE
            // A network exception with no cause is classified as itself.
            val cause = if (error is OrgoNetworkException) error.cause ?: error else error
            return when {
                cause is SocketTimeoutException -> TIMED_OUT
                // Connection-level failures mean the network is unreachable, so they count as
                // offline.
                cause is UnknownHostException || cause is ConnectException || cause is NoRouteToHostException -> OFFLINE
                // Checks error, not cause, so a 404 wrapped inside another exception falls through
                // to UNAVAILABLE.
                error is TMDBError.RequestFailed && error.statusCode == HTTP_NOT_FOUND -> NOT_FOUND
                else -> UNAVAILABLE
            }
        }
    }
}

package ai.zallavel.core.arr

import java.io.IOException

/**
 * Pure classification of episode-request failures for the background retry queue.
 *
 * A **transient** failure (network, Sonarr offline, server-side 5xx) is worth retrying later — the
 * episode gets parked. Anything else won't fix itself, so it's surfaced to the user rather than held.
 */
object EpisodeRequestFailure {
    /** Attempt number from which a transient failure is no longer held for retry. */
    const val MAX_TRANSIENT_ATTEMPTS = 3

    /**
     * Sealed cases listed singly are object errors compared by identity; the subclasses carry a
     * status code.
     */
    fun isTransient(error: Throwable): Boolean = when (error) {
        // A network drop / timeout (an IOException from the HTTP layer) — transient.
        is IOException -> true
        // These connection-level states clear once the server is back, so they are retried.
        IntegrationError.ConnectionFailed,
        IntegrationError.ServerNotReachable,
        IntegrationError.SonarrOffline -> true
        // Grab/Add failures are "transient" only when the server failed (5xx); a 4xx is a rejected
        // request that won't succeed on retry.
        is IntegrationError.GrabFailed -> error.statusCode >= 500
        is IntegrationError.AddFailed -> error.statusCode >= 500
        else -> false
    }

    /** Should [error] park the episode for background retry, given the attempt it just failed? */
    fun holds(error: Throwable, attempt: Int): Boolean = isTransient(error) && attempt < MAX_TRANSIENT_ATTEMPTS
}

package ai.zallavel.core.media.plex

import ai.zallavel.core.media.ActiveMediaServerStore
import ai.zallavel.core.media.MediaHttp
import ai.zallavel.core.media.MediaHttpResponse
import ai.zallavel.core.media.MediaServerKind

/**
 * Single chokepoint for Plex HTTP requests.
 *
 * Requests made through [send] and [get] are refused unless Plex is the
 * household's active media server, so the rule can be verified by reading
 * this one class.
 */
class PlexTransport(
    private val http: MediaHttp,
    private val store: ActiveMediaServerStore,
) {

    /** Refuses when Plex is not the active server. Retry policy is the caller's. */
    suspend fun send(
        method: String,
        url: String,
        headers: Map<String, String> = emptyMap(),
        timeoutSeconds: Double = 30.0,
        json: Any? = null,
    ): MediaHttpResponse {
        // The check runs before any request leaves, so an inactive Plex is never contacted and the
        // caller gets NotActive instead of a network error.
        check()
        return http.send(method, url, headers, json, timeoutSeconds)
    }

    /**
     * Goes through send, so GET carries the same active-server check with no body.
     */
    suspend fun get(
        url: String,
        headers: Map<String, String> = emptyMap(),
        timeoutSeconds: Double = 30.0,
    ): MediaHttpResponse = send("GET", url, headers, timeoutSeconds)

    /**
     * Sends without the active-server check, for the request that must work
     * even when Plex is not active: sign-out's token revocation.
     */
    suspend fun revocationSend(
        method: String,
        url: String,
        headers: Map<String, String> = emptyMap(),
        timeoutSeconds: Double = 30.0,
    ): MediaHttpResponse = http.send(method, url, headers, null, timeoutSeconds)

    /** Fail closed unless Plex is the active server. */
    fun check() {
        // Reads the store on every call, so switching the active server takes effect on the next
        // request without rebuilding this transport.
        val active = store.current
        if (!active.isPlex) throw NotActive(active.kind)
    }

    val isActive: Boolean
        get() = store.current.isPlex

    /**
     * A null kind means no server is active, and the message then names "none".
     */
    class NotActive(val active: MediaServerKind?) : Exception(
        "Plex is not this household's media server " +
            "(${active?.displayName ?: "none"} is), so ZallaVel does not contact it",
    )
}

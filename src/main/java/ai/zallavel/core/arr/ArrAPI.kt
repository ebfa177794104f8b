package ai.zallavel.core.arr

/**
 * Structural seam over a Sonarr-/Radarr-style REST client: the small method set
 * the callers require, so tests can pass a canned-response fake.
 */
interface ArrAPI {
    /** Which service this call targets (Radarr vs Sonarr). */
    val kind: ArrKind

    /** Requests `method path` with an optional body and returns the decoded response. */
    suspend fun send(method: String, path: String, body: Any? = null): Any?

    /** A non-2xx response, carrying the HTTP status, path and response body. */
    class Failure(val status: Int, val path: String, val body: String) :
        Exception("HTTP $status for $path: ${body.take(300)}")

    /** Shorthand for a bodyless `GET`. */
    suspend fun get(path: String): Any? = send("GET", path)
}

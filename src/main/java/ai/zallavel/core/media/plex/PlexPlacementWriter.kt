/*
 * Holds the two Plex writes, saving a playback position and marking an item watched, as suspend
 * function fields, so callers can pass their own functions or get real ones from live(). In
 * live(), both writes go through one helper. It builds a URL from the base address, a fixed path
 * and query parameters, then sends a GET with the token in a header. A bad base address throws
 * BadUrl, and any status outside 200 to 299 throws Http.
 */
package ai.zallavel.core.media.plex

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/** Two writes to Plex: the playback position and the watched mark. */
class PlexPlacementWriter(
    val setPosition: suspend (ratingKey: String, offsetMs: Int) -> Unit,
    val markWatched: suspend (ratingKey: String) -> Unit,
) {
    /**
     * Being sealed, callers can match exactly BadUrl and Http.
     */
    sealed class Failure(message: String) : Exception(message) {
        object BadUrl : Failure("The Plex address could not be built")
        class Http(val code: Int) : Failure("Plex answered HTTP $code")
    }

    companion object {
        /** Live writer: a `stopped` progress report, and a scrobble. */
        fun live(transport: PlexTransport, baseURL: String, token: String): PlexPlacementWriter {
            suspend fun call(
                path: String,
                items: List<Pair<String, String>>,
            ) {
                // The base address is parsed on each call, so a bad address only fails when a
                // write runs.
                val root = baseURL.toHttpUrlOrNull() ?: throw Failure.BadUrl
                // encodedPath replaces any path in the base address, and addQueryParameter encodes
                // each value.
                val url = root.newBuilder().encodedPath(path)
                    .apply { (items + ("identifier" to "com.plexapp.plugins.library")).forEach { (name, value) -> addQueryParameter(name, value) } }
                    .build().toString()
                val response = transport.get(url, mapOf("X-Plex-Token" to token), 30.0)
                // For example, 204 passes, but 401 throws Http(401).
                if (response.status !in 200..299) throw Failure.Http(response.status)
            }

            return PlexPlacementWriter(
                setPosition = { ratingKey, offsetMs ->
                    call("/:/progress", listOf(
                        "key" to ratingKey,
                        "time" to offsetMs.toString(),
                        "state" to "stopped",
                    ))
                },
                markWatched = { ratingKey ->
                    call("/:/scrobble", listOf("key" to ratingKey))
                },
            )
        }
    }
}

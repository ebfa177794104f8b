package ai.zallavel.core.media.jellyfin

import ai.zallavel.core.net.HttpResponse
import ai.zallavel.core.net.OrgoHttp
import org.json.JSONObject

/**
 * Client for the server's copy of the Jellyfin library index.
 *
 * Wire shape (`v1/jellyfin-library`):
 *
 * ```
 * GET  -> { "index": <published-index object> | null }
 * PUT  <published-index wire payload>
 * ```
 *
 * The bearer is resolved per call.
 */
class JellyfinIndexServerClient(
    private val http: OrgoHttp,
    private val bearer: suspend () -> String?,
) {
    /** The server's published index, or null when nothing was ever published. */
    suspend fun fetch(): JellyfinPublishedIndex? {
        val token = bearer()
        val body = read(http.get(PATH, bearer = token))
        // A missing key is malformed, unlike an explicit null, which means nothing was published.
        if (!body.has("index")) throw Failure.invalidResponse

        return when {
            body.isNull("index") -> null
            else -> body.obj("index")?.let(JellyfinPublishedIndex::fromWire) ?: throw Failure.invalidResponse
        }
    }

    /** Publishes [index], replacing whatever the server held. */
    suspend fun save(index: JellyfinPublishedIndex) {
        // The reply body must still be a JSON object, so an empty success body throws
        // invalidResponse.
        read(http.put(PATH, index.wirePayload, bearer = bearer()))
    }

    private fun read(response: HttpResponse): JSONObject {
        if (!response.isSuccess) {
            // A failure body without a string detail gives an empty detail, not an error.
            throw Failure.http(response.status, detail = response.body?.str("detail").orEmpty())
        }

        return response.body ?: throw Failure.invalidResponse
    }

    class Failure(message: String) : Exception(message) {
        companion object {
            fun http(code: Int, detail: String): Failure =
                Failure("The server answered $code for the Jellyfin library index: $detail")

            /**
             * A getter, so each throw gets a fresh exception with its own stack trace.
             */
            val invalidResponse: Failure
                get() = Failure("The server's Jellyfin library index could not be read")
        }
    }

    private companion object {
        const val PATH = "v1/jellyfin-library"
    }
}

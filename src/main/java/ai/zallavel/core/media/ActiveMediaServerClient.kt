/*
 * Reads and writes one household setting through a single endpoint, using GET to fetch it and PUT
 * to save it, and asking for the bearer token again on every call. Both paths pass the response to
 * read, which either throws a Failure or parses the response's "active" object.
 */
package ai.zallavel.core.media

import ai.zallavel.core.net.HttpResponse
import ai.zallavel.core.net.OrgoHttp

/**
 * Reads and writes the household's active media server.
 */
class ActiveMediaServerClient(
    private val http: OrgoHttp,
    private val bearer: suspend () -> String?,
) {
    /** Fetches the household's current setting. */
    suspend fun fetch(): ActiveMediaServer {
        val response = http.get(path = PATH, bearer = bearer())
        return read(response)
    }

    /** Writes [value], returning the setting the server now holds. */
    suspend fun save(value: ActiveMediaServer): ActiveMediaServer {
        // The return value is parsed from the server's reply, not echoed from value.
        val response = http.put(path = PATH, body = value.wirePayload, bearer = bearer())
        return read(response)
    }

    private fun read(response: HttpResponse): ActiveMediaServer {
        if (!response.isSuccess) {
            // A missing body or missing "detail" gives an empty detail, so the message ends after
            // the colon.
            throw Failure.http(response.status, response.body?.optString("detail", "").orEmpty())
        }
        // A success without a body or an "active" object throws instead of defaulting.
        val active = response.body?.optJSONObject("active") ?: throw Failure.invalidResponse
        return ActiveMediaServer.fromWire(active)
    }

    class Failure(message: String) : Exception(message) {
        companion object {
            fun http(code: Int, detail: String) =
                Failure("The server answered $code for the media server setting: $detail")

            /**
             * This is a getter, so each access builds a new Failure with its own stack trace.
             */
            val invalidResponse: Failure
                get() = Failure("The server's media server setting could not be read")
        }
    }

    private companion object {
        const val PATH = "v1/household/media-server"
    }
}

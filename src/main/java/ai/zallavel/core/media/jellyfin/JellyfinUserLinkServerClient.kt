package ai.zallavel.core.media.jellyfin

import ai.zallavel.core.net.HttpResponse
import ai.zallavel.core.net.OrgoHttp
import org.json.JSONObject

/**
 * Client for the server's `GET`/`PUT v1/jellyfin-user-link` endpoint, which
 * holds the caller's link to a Jellyfin user.
 *
 * "No link yet" is the endpoint's 200 shape with a null `link`.
 *
 * @param bearer yields the caller's token, fetched per call
 */
class JellyfinUserLinkServerClient(
    private val http: OrgoHttp,
    private val bearer: suspend () -> String,
) {
    /** Failure for the server's Jellyfin user link. */
    class Failure(message: String) : Exception(message) {
        companion object {
            fun http(code: Int, detail: String) =
                Failure("The server answered $code for the Jellyfin user link: $detail")

            val invalidResponse: Failure
                get() = Failure("The server's Jellyfin user link could not be read")
        }
    }

    /**
     * The linked standing the server returns: the caller's link (pinned to
     * the given server — a link to a different server reads as no link),
     * its Jellyfin user name (`null` when absent or empty), and the
     * `jellyfin_access` top-level field.
     */
    data class Standing(
        val jellyfinUserId: String?,
        val jellyfinUserName: String?,
        val hasAccess: Boolean,
    )

    /**
     * `GET v1/jellyfin-user-link` — the linked standing (see [Standing]).
     * A null `link`, or a link to another server, decodes to an all-null
     * standing with `jellyfin_access` (default `false`); a matching link
     * defaults `jellyfin_access` to `true`.
     *
     * @throws Failure for a non-success status or an invalid body
     */
    suspend fun standing(serverId: String): Standing {
        /**
         * The token is fetched fresh on each call.
         */
        val response = http.get(PATH, bearer = bearer())
        val body = response.read()
        /**
         * A body without a "link" key reads as invalid, unlike an explicit null link.
         */
        require(body.has("link")) { throw Failure.invalidResponse }
        val access = bool(body, "jellyfin_access")
        /**
         * Read jellyfin_access before branching, so that its absence defaults to false here but to
         * true for a matching link.
         */
        if (body.isNull("link")) return Standing(null, null, access ?: false)
        val link = obj(body, "link") ?: throw Failure.invalidResponse
        val linkServer = str(link, "server_id") ?: throw Failure.invalidResponse
        /**
         * These checks run before the server comparison, so a malformed link to another server
         * still throws rather than reading as no link.
         */
        val jfId = str(link, "jellyfin_user_id")?.takeIf(String::isNotEmpty)
            ?: throw Failure.invalidResponse
        /**
         * A link pinned to another server reports no id and no name, but still carries that body's
         * access flag.
         */
        if (linkServer != serverId) return Standing(null, null, access ?: false)
        val jfName = str(link, "jellyfin_user_name")?.takeIf(String::isNotEmpty)
        /**
         * An empty jellyfin_user_name is reported as null rather than as an empty string.
         */
        return Standing(jfId, jfName, access ?: true)
    }

    /**
     * The caller's Jellyfin id on this server only — the id part of [standing].
     */
    suspend fun fetch(serverId: String): String? =
        standing(serverId).jellyfinUserId

    /**
     * `PUT v1/jellyfin-user-link` — stores the chosen Jellyfin id for `serverId`.
     *
     * @throws Failure on a non-success status or a missing body
     */
    suspend fun save(orgoUserId: String, serverId: String, jellyfinUserId: String, jellyfinUserName: String? = null) {
        val body = JSONObject()
            .put("user_id", orgoUserId)
            .put("server_id", serverId)
            .put("jellyfin_user_id", jellyfinUserId)
        // The name is sent only when it is non-blank after trimming.
        jellyfinUserName?.trim()?.takeIf(String::isNotEmpty)?.let {
            body.put("jellyfin_user_name", it)
        }
        val response = http.put(PATH, body, bearer())
        // The body is only checked for success and presence, and its contents are not used.
        response.read()
    }

    /** 2xx body, or the failure the non-success status maps to. */
    private fun HttpResponse.read(): JSONObject {
        // An error body without a "detail" string yields an empty detail, so the status code still
        // appears in the message.
        if (!isSuccess) throw Failure.http(status, body?.let { str(it, "detail") } ?: "")
        return body ?: throw Failure.invalidResponse
    }

    private companion object {
        const val PATH = "v1/jellyfin-user-link"
    }
}

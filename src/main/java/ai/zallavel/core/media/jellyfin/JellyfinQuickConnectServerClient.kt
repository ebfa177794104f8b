package ai.zallavel.core.media.jellyfin

import ai.zallavel.core.net.HttpResponse
import ai.zallavel.core.net.OrgoHttp
import org.json.JSONObject

/**
 * The HTTP surface used to service the Jellyfin link over Quick Connect, built on the raw
 * OrgoHttp with a bearer token.
 * Endpoints (relative to the REST base path):
 *   POST v1/jellyfin/quick-connect          — submit { code }
 *   POST v1/jellyfin/quick-connect/result   — report the redemption outcome
 *   GET  v1/jellyfin/quick-connect/pending  — pull the requests this server should redeem
 *   GET  v1/jellyfin/quick-connect          — caller's own request, if any
 *   GET  v1/jellyfin/member-users           — member user listing
 *
 * The bearer is obtained per call (`bearer`). Every successful response must carry a
 * JSON object body — a missing or malformed body is InvalidResponse, not a silent no-op.
 */
class JellyfinQuickConnectServerClient(
    private val http: OrgoHttp,
    private val bearer: suspend () -> String,
) {
    sealed class Failure(message: String) : Exception(message) {
        class Http(val code: Int, val detail: String) : Failure(detail.ifEmpty { "The server answered $code for the Jellyfin sign-in" })
        class InvalidResponse : Failure("The server's answer about the Jellyfin sign-in could not be read")
    }

    /** Submits the freshly generated Quick Connect code; returns the resulting status. */
    suspend fun submit(code: String): JellyfinQuickConnectStatus? {
        val body = JSONObject().put("code", code)
        val json = read(http.post("v1/jellyfin/quick-connect", body, bearer = bearer()))
        return status(json, "request")
    }

    /** Fetches the caller's own request status, or null when none exists. */
    suspend fun fetchOwn(): JellyfinQuickConnectStatus? {
        val json = read(http.get("v1/jellyfin/quick-connect", bearer = bearer()))
        return status(json, "request")
    }

    /** Pending requests plus the server's suggested poll cadence in seconds. */
    suspend fun pending(): Pair<List<JellyfinQuickConnectRequest>, Int> {
        val json = read(http.get("v1/jellyfin/quick-connect/pending", bearer = bearer()))
        // Both the list and the cadence are required; one malformed entry in the list fails the
        // whole call, so no partial list is returned.
        val raw = json.objects("requests") ?: throw Failure.InvalidResponse()
        val poll = json.int("poll_seconds") ?: throw Failure.InvalidResponse()
        return raw.map { node ->
            JellyfinQuickConnectRequest(
                userId = node.str("user_id") ?: throw Failure.InvalidResponse(),
                code = node.str("code") ?: throw Failure.InvalidResponse(),
                isOwner = node.bool("is_owner") ?: throw Failure.InvalidResponse(),
                name = node.str("name").orEmpty(),
                jellyfinUserId = node.str("jellyfin_user_id"),
            )
        } to poll
    }

    /** Reports a redemption outcome back to the gateway. */
    suspend fun report(outcome: JellyfinQuickConnectOutcome) {
        val body = JSONObject()
            .put("user_id", outcome.userId)
            .put("code", outcome.code)
            .put("ok", outcome.ok)
        // Optional fields are omitted when null rather than sent as JSON null.
        outcome.jellyfinUserId?.let { body.put("jellyfin_user_id", it) }
        // Carry the display name only on success, trimmed, and only when it isn't empty.
        if (outcome.ok) {
            // A name of only whitespace is dropped entirely, so "  " sends no jellyfin_user_name
            // key.
            outcome.jellyfinUserName?.trim()?.takeIf { it.isNotEmpty() }?.let { body.put("jellyfin_user_name", it) }
        }
        outcome.message?.let { body.put("message", it) }
        // The reply is read only to surface Http or InvalidResponse failures; its contents are
        // ignored.
        read(http.post("v1/jellyfin/quick-connect/result", body, bearer = bearer()))
    }

    /** Lists the member users, optionally for the given server. */
    suspend fun memberUsers(serverId: String? = null): List<JellyfinMemberUser> {
        // With no serverId the query list is empty, so no server_id parameter is sent.
        val query = serverId?.let { listOf("server_id" to it) }.orEmpty()
        val json = read(http.get("v1/jellyfin/member-users", query, bearer = bearer()))
        val raw = json.objects("users") ?: throw Failure.InvalidResponse()
        return raw.map { node ->
            JellyfinMemberUser(
                userId = node.str("user_id") ?: throw Failure.InvalidResponse(),
                jellyfinUserId = node.str("jellyfin_user_id") ?: throw Failure.InvalidResponse(),
                enabled = node.bool("enabled") ?: throw Failure.InvalidResponse(),
            )
        }
    }

    private fun status(json: JSONObject, key: String): JellyfinQuickConnectStatus? {
        // A missing or JSON-null key means no request exists and yields null; any other non-object
        // value, or a missing code or status, is InvalidResponse rather than null.
        if (!json.has(key) || json.isNull(key)) return null
        val node = json.obj(key) ?: throw Failure.InvalidResponse()
        val code = node.str("code") ?: throw Failure.InvalidResponse()
        val stateRaw = node.str("status") ?: throw Failure.InvalidResponse()
        // A status string State.of does not recognise fails the whole call instead of being mapped
        // to a default state.
        val state = JellyfinQuickConnectStatus.State.of(stateRaw) ?: throw Failure.InvalidResponse()
        return JellyfinQuickConnectStatus(code = code, state = state, message = node.str("message"))
    }

    private fun read(response: HttpResponse): JSONObject {
        if (!response.isSuccess) {
            // A non-success status always throws Http, even when the error body is absent; the
            // message then falls back to the generic text naming the status code.
            throw Failure.Http(response.status, detail = response.body?.str("detail").orEmpty())
        }
        // A success with no parsed body is treated as unreadable, so callers never receive an
        // empty object.
        return response.body ?: throw Failure.InvalidResponse()
    }
}

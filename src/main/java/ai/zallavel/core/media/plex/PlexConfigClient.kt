package ai.zallavel.core.media.plex

import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.net.HttpResponse
import ai.zallavel.core.net.ServerTransport
import ai.zallavel.core.net.serverPath
import java.util.concurrent.CancellationException
import org.json.JSONArray
import org.json.JSONObject

/**
 * Client for the `plex-config` resource. A pure data-access layer: it
 * fetches/saves the owner-scoped Plex configuration.
 */
// Concurrency model: the dedupe field [lastSavedPayload] is only read or
// written inside short `synchronized(lock) { … }` blocks. `synchronized`
// cannot span a suspension point, so the check before the network call and
// the record after it each take the lock separately.
class PlexConfigClient(private val transport: ServerTransport) {
    /** Represents a non-2xx server response. */
    class ServerError(val statusCode: Int) : Exception("Watchlist server error (HTTP $statusCode)")

    private val lock = Any()

    /** Last successful save payload. Prevents re-sending identical data within the same session. */
    private var lastSavedPayload: List<Any?>? = null

    /**
     * Fetches the saved Plex config for [ownerId]. Returns the `data`
     * object of the response body, or `null` when the body or its `data`
     * object is missing.
     *
     * Loud failure: [ServerError] is thrown on any non-2xx response, never
     * swallowed — the caller decides the policy.
     */
    suspend fun fetchOwnerPlexConfig(ownerId: String): JSONObject? {
        val path = serverPath("v1/plex-config", ownerId)
        val response = transport.perform(
            method = "GET",
            path = path,
            label = LABEL,
        )
        checkResponse(response)

        // A body that is present but lacks a `data` object also yields null, the same as a missing
        // body.
        val dataField = response.body?.optJSONObject("data") ?: run {
            // No `data` object in the response. Not an error.
            return null
        }
        return dataField
    }

    /**
     * Saves an updated `rating_key_index` to the server. Skips if the
     * payload is unchanged since the last successful save in this
     * session. Failures are logged, not thrown.
     */
    suspend fun saveOwnerPlexConfig(
        userId: String,
        machineId: String,
        serverName: String,
        serverBaseURL: String?,
        serverAccessToken: String?,
        ratingKeyIndex: Map<Int, String>,
        librarySectionIds: List<Int> = emptyList(),
    ) {
        // Deduplicate: skip if payload is unchanged since last successful save.
        val payload: List<Any?> = listOf(
            userId,
            machineId,
            serverName,
            serverBaseURL,
            serverAccessToken,
            ratingKeyIndex.toSortedMap().toList(),
            librarySectionIds,
        )
        // The check and the later record take the lock separately, so two concurrent calls with
        // the same payload can both pass here and both send the PUT.
        val alreadySaved = synchronized(lock) { payload == lastSavedPayload }
        if (alreadySaved) return

        try {
            putOwnerPlexConfig(
                userId = userId,
                machineId = machineId,
                serverName = serverName,
                serverBaseURL = serverBaseURL,
                serverAccessToken = serverAccessToken,
                ratingKeyIndex = ratingKeyIndex,
                librarySectionIds = librarySectionIds,
            )
            // Recorded only after the PUT returns without throwing, so a failed save is retried on
            // the next call with the same data.
            synchronized(lock) { lastSavedPayload = payload }
            AppLogger.infoOnce("owner-plex-config", "[OwnerPlexConfig] Saved config for $serverName (${ratingKeyIndex.size} ratingKeys)")
        } catch (cancellation: CancellationException) {
            // Rethrown before the generic catch so coroutine cancellation is not logged as a
            // failed save and still propagates.
            throw cancellation
        } catch (error: Exception) {
            // Any other failure, including ServerError, is swallowed here; lastSavedPayload keeps
            // its previous value.
            AppLogger.error("[OwnerPlexConfig] Failed to save: ${error.message}")
            // Non-fatal — log but never block the app on a save failure.
        }
    }

    /**
     * Performs a single PUT attempt. Throws on non-2xx. The body is built
     * via [JSONObject]/[JSONArray] and sent as a raw string.
     */
    suspend fun putOwnerPlexConfig(
        userId: String,
        machineId: String,
        serverName: String,
        serverBaseURL: String?,
        serverAccessToken: String?,
        ratingKeyIndex: Map<Int, String>,
        librarySectionIds: List<Int> = emptyList(),
    ) {
        // Build rating_key_index as a JSON object string with string keys.
        val stringKeyedIndex = JSONObject()
        // Keys become strings because JSON object keys must be strings; for example, position 3
        // with key "abc" is sent as {"3":"abc"}.
        for ((position, ratingKey) in ratingKeyIndex) {
            stringKeyedIndex.put(position.toString(), ratingKey)
        }

        val bodyObject = JSONObject()
        bodyObject.put("machine_id", machineId)
        bodyObject.put("server_name", serverName)
        // Sent as a serialized string inside the body, not as a nested object; the same applies to
        // library_section_ids below.
        bodyObject.put("rating_key_index", stringKeyedIndex.toString())
        bodyObject.put("library_section_ids", JSONArray(librarySectionIds).toString())
        // Null URL or token leaves the field out of the body entirely rather than sending JSON
        // null.
        if (serverBaseURL != null) bodyObject.put("server_base_url", serverBaseURL)
        if (serverAccessToken != null) bodyObject.put("server_access_token", serverAccessToken)
        // The user is identified by the request path; the body is passed as a serialized string.
        val response = transport.perform(
            method = "PUT",
            path = serverPath("v1/plex-config", userId),
            jsonBody = bodyObject.toString(),
            label = LABEL,
        )
        checkResponse(response)
    }

    /** Maps any non-2xx response to a [ServerError]. */
    private fun checkResponse(response: HttpResponse) {
        // Any status outside 200..299, including redirects, counts as a failure.
        when (response.status) {
            in 200..299 -> return
            else -> throw ServerError(statusCode = response.status)
        }
    }

    private companion object {
        /** Transport label used for all requests of this client. */
        const val LABEL = "watchlist"
    }
}

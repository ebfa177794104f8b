package ai.zallavel.core.server

import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.net.HttpResponse
import ai.zallavel.core.net.ServerTransport
import ai.zallavel.core.net.serverPath
import org.json.JSONObject

/**
 * Server client for episode search requests: submitting, fetching, status
 * transitions and pruning, all through the shared [ServerTransport].
 */
class EpisodeSearchRequestServerClient(private val transport: ServerTransport) {

    private suspend fun call(
        method: String,
        path: String,
        query: List<Pair<String, String>> = emptyList(),
        body: JSONObject? = null
    ): HttpResponse {
        // Every non-success status becomes an EpisodeRequestServerException carrying that status,
        // so callers of the helpers never receive a failed response.
        val response = transport.perform(method, path, query, body?.toString(), LABEL)
        if (!response.isSuccess) throw EpisodeRequestServerException(response.status)
        return response
    }

    /**
     * Submits one request. A limit refusal from the server is thrown as
     * [RequestLimitRefusal]; any other failure as [EpisodeRequestServerException].
     * The returned outcome carries the server's action ("created" when absent)
     * and optional reason.
     */
    suspend fun save(request: EpisodeSearchRequestRecord): EpisodeRequestSaveOutcome {
        // This goes to transport directly instead of through call, so a refused response comes
        // back unthrown and can be checked for a limit refusal first.
        val response = transport.perform(
            "POST", "v1/episode-requests",
            jsonBody = requestJson(request).toString(), label = LABEL
        )
        if (!response.isSuccess) {
            // The limit refusal is tried before the generic exception so callers can tell a quota
            // refusal apart from other failures; when parse returns null the generic exception is
            // thrown.
            RequestLimitRefusal.parse(response)?.let { throw it }
            throw EpisodeRequestServerException(response.status)
        }
        val body = response.body
        val outcome = EpisodeRequestSaveOutcome(
            action = body?.let { Json.string(it, "action") } ?: "created",
            reason = body?.let { Json.string(it, "reason") }
        )
        AppLogger.info(
            "Episode search request submitted to server: " +
                "${request.seriesTitle} ${request.episodeTag} → ${outcome.action}" +
                (outcome.reason?.let { " ($it)" } ?: "")
        )
        return outcome
    }

    /** Pending requests added by any of [userIds]. */
    suspend fun fetchPending(userIds: Collection<String>): List<EpisodeSearchRequestRecord> {
        // An empty list returns at once without a request; an empty user_ids value is never sent.
        if (userIds.isEmpty()) return emptyList()
        val response = call(
            "GET", "v1/episode-requests/pending",
            query = listOf(
                "user_ids" to userIds.joinToString(","),
                "limit" to "50"
            )
        )
        return records(response)
    }

    /** Completed requests since the cursor. */
    suspend fun fetchCompleted(since: Double): List<EpisodeSearchRequestRecord> {
        val response = call(
            "GET", "v1/episode-requests/completed",
            query = listOf(
                "since" to since.toString(),
                "limit" to "100"
            )
        )
        return records(response)
    }

    /** Failed requests for one series since the cursor. */
    suspend fun fetchFailed(tmdbId: Int, since: Double): List<EpisodeSearchRequestRecord> {
        val response = call(
            "GET", "v1/episode-requests/failed",
            query = listOf(
                "tmdb_id" to tmdbId.toString(),
                "since" to since.toString(),
                "limit" to "50"
            )
        )
        return records(response)
    }

    /** Moves a request to the processing state. */
    suspend fun markProcessing(request: EpisodeSearchRequestRecord) {
        call("PUT", serverPath("v1/episode-requests", request.recordName, "processing"))
    }

    /** Returns a request to the pending state. */
    suspend fun markPending(request: EpisodeSearchRequestRecord) {
        call("PUT", serverPath("v1/episode-requests", request.recordName, "pending"))
    }

    /**
     * Marks a request completed. Returns the server's `updated` flag, or
     * true when the response does not carry one.
     */
    suspend fun markCompleted(request: EpisodeSearchRequestRecord): Boolean {
        val response = call(
            "PUT", serverPath("v1/episode-requests", request.recordName, "completed")
        )
        // Only an explicit false from the server reports the row as not updated; a missing body or
        // field counts as updated.
        return response.body?.let { Json.bool(it, "updated") } ?: true
    }

    /**
     * Moves a request to the failed state and sends errorMessage as "error_message" in the body.
     */
    suspend fun markFailed(request: EpisodeSearchRequestRecord, errorMessage: String) {
        call(
            "PUT", serverPath("v1/episode-requests", request.recordName, "failed"),
            body = JSONObject().put("error_message", errorMessage)
        )
    }

    /** Deletes request rows older than [days]. */
    suspend fun pruneOldRequests(days: Int = DEFAULT_PRUNE_DAYS) {
        // days goes to the server as it is; with the default, rows older than 7 days are deleted.
        call("DELETE", "v1/episode-requests/prune", query = listOf("days" to days.toString()))
        AppLogger.info("Pruned episode requests older than $days day(s)")
    }

    /**
     * A missing body or a missing "requests" array gives an empty list, and rows that fail
     * parseRequest are skipped silently, so the result can be shorter than what the server sent.
     */
    private fun records(response: HttpResponse): List<EpisodeSearchRequestRecord> =
        response.body?.let { Json.objects(it, "requests") }?.mapNotNull { parseRequest(it) } ?: emptyList()

    companion object {
        private const val LABEL = "episode-request"
        private const val DEFAULT_PRUNE_DAYS = 7

        /** Row shape the server's create action expects. `id` is the record key. */
        fun requestJson(request: EpisodeSearchRequestRecord): JSONObject {
            val o = JSONObject()
                .put("id", request.recordName)
                .put("sonarr_id", request.sonarrId)
                .put("tmdb_id", request.tmdbId)
                .put("season", request.season)
                .put("episode", request.episode)
                .put("series_title", request.seriesTitle)
                .put("episode_tag", request.episodeTag)
                .put("status", request.status)
                .put("requested_at", request.requestedAt)
                .put("added_by_user_id", request.addedByUserId)
                .put("is_regrab", request.isReGrab)
            // processed_at and error_message are left out of the JSON when null rather than
            // written as null.
            request.processedAt?.let { o.put("processed_at", it) }
            request.errorMessage?.let { o.put("error_message", it) }
            return o
        }

        /**
         * Decodes one request row. Returns null when any required field is
         * missing or `status` is not one of
         * [EpisodeSearchRequestRecord.STATUSES]. Nullable audit fields
         * tolerate absence.
         */
        fun parseRequest(dict: JSONObject): EpisodeSearchRequestRecord? {
            val season = Json.int(dict, "season") ?: return null
            val episode = Json.int(dict, "episode") ?: return null
            val seriesTitle = Json.string(dict, "series_title") ?: return null
            val episodeTag = Json.string(dict, "episode_tag") ?: return null
            // A status outside STATUSES drops the whole row rather than keeping an unknown state,
            // so a new server-side status makes those rows vanish from every fetch.
            val status = Json.string(dict, "status")
                ?.takeIf { it in EpisodeSearchRequestRecord.STATUSES } ?: return null
            // requested_at is required and read as a double, unlike processed_at, which may be
            // absent and then stays null.
            val requestedAt = Json.double(dict, "requested_at") ?: return null
            val addedBy = Json.string(dict, "added_by_user_id") ?: return null
            return EpisodeSearchRequestRecord(
                sonarrId = Json.int(dict, "sonarr_id") ?: 0,
                tmdbId = Json.int(dict, "tmdb_id") ?: 0,
                season = season,
                episode = episode,
                seriesTitle = seriesTitle,
                episodeTag = episodeTag,
                status = status,
                requestedAt = requestedAt,
                processedAt = Json.double(dict, "processed_at"),
                addedByUserId = addedBy,
                errorMessage = Json.string(dict, "error_message"),
                // Accepts the flag as a boolean or as a 0/1 number.
                isReGrab = Json.bool(dict, "is_regrab") ?: ((Json.int(dict, "is_regrab") ?: 0) != 0)
            )
        }
    }
}

/*
 * Sends pipeline event records to a server over a ServerTransport, reads them back, and registers
 * or unregisters this installation's push token. Writes encode each record with recordJson through
 * eventJson, add suppress_alert when shouldSuppressAlert says so, and log the server's stored and
 * deduplicated counts through describeSaveOutcome. Reads send the user ids as one comma-joined
 * query value and decode the response's "events" array with parseEvent, dropping entries that fail
 * its checks. Event and item ids are upper-cased both when sent and when parsed. Most methods go
 * through call, which throws on a non-2xx status; saveBatch and the device-token methods call the
 * transport directly and report failure by return value or log.
 */
package ai.zallavel.core.server

import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.net.HttpResponse
import ai.zallavel.core.net.ServerTransport
import ai.zallavel.core.net.serverPath
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * HTTP client for the pipeline event and device-token endpoints.
 */
class PipelineEventServerClient(
    private val transport: ServerTransport,
    private val clientId: () -> String,
    /** This installation's id, sent when registering a push token. */
    private val deviceId: () -> String,
    private val appVersion: String,
) {
    /** Performs a request and throws [PipelineServerException] on a non-2xx status. */
    private suspend fun call(
        method: String,
        path: String,
        query: List<Pair<String, String>> = emptyList(),
        body: String? = null,
    ): HttpResponse {
        val response = transport.perform(method, path, query, body, LABEL, idempotent = true)
        // A non-2xx status becomes an exception, so the fetch and delete methods never hand back
        // an empty result for a server error; the caller must catch PipelineServerException.
        if (!response.isSuccess) throw PipelineServerException(response.status)
        return response
    }

    /**
     * Refuses a demo-fixture event before any request is built, so nothing reaches the server; an
     * event with no watchlistItemId skips the check.
     */
    suspend fun save(event: PipelineEventRecord, suppressAlert: Boolean = false) {
        event.watchlistItemId?.let { item ->
            if (DemoFixtureRefusal.isDemoFixture(item)) {
                AppLogger.warning("pipeline-events/save: refused event for demo fixture ${item.uppercase()}")
                throw DemoFixtureRefusal("pipeline-events/save", "event for demo fixture ${item.uppercase()}")
            }
        }
        val body = eventJson(event)
        // The flag is added only when true; otherwise the key is absent from the body.
        if (shouldSuppressAlert(event, suppressAlert)) body.put("suppress_alert", true)
        val response = call("POST", "v1/pipeline/events", body = body.toString())
        // Passing the event makes the log line name its type and episode tag instead of a count.
        AppLogger.info(describeSaveOutcome(response.body, 1, event))
    }

    /**
     * Save many records in chunks of up to 500.
     *
     * `false` only on a failed (non-2xx) chunk; events for demo fixtures are dropped before sending.
     */
    suspend fun saveBatch(events: List<PipelineEventRecord>, suppressAlert: Boolean = false): Boolean {
        val offered = events.size
        // The `== true` keeps events whose watchlistItemId is null, since `let` then yields null
        // rather than false.
        val permitted = events.filterNot { it.watchlistItemId?.let(DemoFixtureRefusal::isDemoFixture) == true }
        // Example: 3 events offered with 1 fixture gives dropped = 1, one warning, and 2 events
        // sent.
        if (permitted.size < offered) {
            val dropped = offered - permitted.size
            AppLogger.warning(
                "pipeline-events/batch: dropped $dropped event(s) for demo fixtures: demo data must never reach the server",
            )
            // When the whole batch is fixtures there is nothing to send; refuse loudly rather
            // than return true.
            if (permitted.isEmpty()) throw DemoFixtureRefusal("pipeline-events/batch", "$dropped event(s) for demo fixtures")
        }
        // Reached only when the input list was empty, because an all-fixture batch has already
        // thrown; no request is made.
        if (permitted.isEmpty()) return true
        // With a chunk size of 500, 1,200 events go out as three requests of 500, 500 and 200,
        // each as a JSON array.
        permitted.chunked(SERVER_MAX_BATCH_SIZE).forEach { chunk ->
            val body =
                JSONArray(
                    chunk.map { event ->
                        eventJson(event).also { if (shouldSuppressAlert(event, suppressAlert)) it.put("suppress_alert", true) }
                    },
                )
            val result = transport.perform("POST", "v1/pipeline/events", jsonBody = body.toString(), label = LABEL, idempotent = true)
            // Stops at the first failed chunk: earlier chunks are already stored and later ones
            // are never sent. Transport exceptions are not caught here and propagate to the
            // caller.
            if (!result.isSuccess) {
                AppLogger.warning("saveBatch failed with status ${result.status}")
                return false
            }
            // The chunk size is the submitted count, so the log can read "Stored 2 of 3".
            AppLogger.info(describeSaveOutcome(result.body, chunk.size))
        }
        return true
    }

    suspend fun fetchAll(
        userIds: Collection<String>,
        limit: Int = DEFAULT_LIMIT,
    ): List<PipelineEventRecord> {
        // An empty user list returns at once without a request; the other fetch methods follow the
        // same rule.
        if (userIds.isEmpty()) return emptyList()
        val response =
            call(
                "GET",
                "v1/pipeline/events",
                query = listOf("user_ids" to userIds.joinToString(","), "limit" to limit.toString()),
            )
        return events(response)
    }

    /** Events since `since` epoch seconds. */
    suspend fun fetchRecent(
        userIds: Collection<String>,
        since: Double,
        limit: Int = RECENT_LIMIT,
    ): List<PipelineEventRecord> {
        if (userIds.isEmpty()) return emptyList()
        val response =
            call(
                "GET",
                "v1/pipeline/events",
                query =
                    listOf(
                        "user_ids" to userIds.joinToString(","),
                        "since" to since.toString(),
                        "limit" to limit.toString(),
                    ),
            )
        return events(response)
    }

    suspend fun fetchNotificationEvents(
        userIds: Collection<String>,
        since: Double?,
        limit: Int = RECENT_LIMIT,
    ): List<PipelineEventRecord> {
        if (userIds.isEmpty()) return emptyList()
        val query =
            buildList {
                add("user_ids" to userIds.joinToString(","))
                add("limit" to limit.toString())
                // A null since leaves the parameter out entirely rather than sending a placeholder
                // value.
                if (since != null) add("since" to since.toString())
            }
        // A missing body or missing "events" array gives an empty list. should_notify from each
        // entry overrides the record's value only when present; entries that parseEvent rejects
        // are dropped.
        return call("GET", "v1/pipeline/events/notifications", query = query)
            .body?.let { Json.objects(it, "events") }.orEmpty()
            .mapNotNull { d -> parseEvent(d)?.let { event ->
                    Json.bool(d, "should_notify")?.let { event.copy(shouldNotify = it) } ?: event
                } }
    }

    suspend fun fetchByTmdbId(
        userIds: Collection<String>,
        tmdbId: Int,
        limit: Int = ITEM_LIMIT,
    ): List<PipelineEventRecord> {
        if (userIds.isEmpty()) return emptyList()
        val response =
            call(
                "GET",
                "v1/pipeline/events",
                query =
                    listOf(
                        "user_ids" to userIds.joinToString(","),
                        "tmdb_id" to tmdbId.toString(),
                        "limit" to limit.toString(),
                    ),
            )
        return events(response)
    }

    suspend fun fetchForWatchlistItem(
        userIds: Collection<String>,
        itemId: String,
        limit: Int = ITEM_LIMIT,
    ): List<PipelineEventRecord> {
        if (userIds.isEmpty()) return emptyList()
        val response =
            call(
                "GET",
                serverPath("v1/pipeline/events/item", itemId.uppercase()),
                query = listOf("user_ids" to userIds.joinToString(","), "limit" to limit.toString()),
            )
        return events(response)
    }

    suspend fun delete(id: String) {
        // Upper-cased to match recordJson, which sends every event id in upper case.
        call("DELETE", serverPath("v1/pipeline/events", id.uppercase()))
    }

    suspend fun deleteEvents(forWatchlistItem: String) {
        call("DELETE", serverPath("v1/pipeline/events/item", forWatchlistItem.uppercase()))
    }

    /** Asks the server to prune events older than [olderThanDays] days (30 by default). */
    suspend fun deleteOldEvents(olderThanDays: Int = PRUNE_DAYS) {
        // Sends the age threshold as {"days": n} in the body, not as a query parameter.
        call("POST", "v1/pipeline/events/prune", body = JSONObject().put("days", olderThanDays).toString())
    }

    /** Register (or refresh) this installation's push token so the server can alert it. */
    suspend fun registerDeviceToken(token: String, platform: String) {
        // clientId and deviceId are read at call time, so the body reflects their current values.
        val body =
            JSONObject()
                .put("user_id", clientId())
                .put("device_token", token)
                .put("platform", platform)
                .put("app_version", appVersion)
                .put("device_id", deviceId())
        // Never throws to the caller: an exception is logged as a warning, and a non-2xx status is
        // neither logged nor reported.
        try {
            val result = transport.perform("POST", "v1/devices/register", jsonBody = body.toString(), label = LABEL, idempotent = true)
            if (result.isSuccess) AppLogger.info("Device token registered with server ($platform)")
        } catch (e: Exception) {
            AppLogger.warning("Failed to register device token: ${e.message}")
        }
    }

    /** Tell the server to stop pushing to this installation. */
    suspend fun unregisterDeviceToken(token: String) {
        val body = JSONObject().put("user_id", clientId()).put("device_token", token)
        // Same contract as registration: failures are swallowed, and only success is logged.
        try {
            val result = transport.perform("POST", "v1/devices/unregister", jsonBody = body.toString(), label = LABEL, idempotent = true)
            if (result.isSuccess) AppLogger.info("Device token unregistered from server")
        } catch (e: Exception) {
            AppLogger.warning("Failed to unregister device token: ${e.message}")
        }
    }

    private fun events(response: HttpResponse): List<PipelineEventRecord> {
        // A response without a body yields an empty list, not an error.
        val body = response.body ?: return emptyList()
        return Json.objects(body, "events")?.mapNotNull(::parseEvent).orEmpty()
    }

    /** The [recordJson] encoding with the authoring user, falling back to this client's id. */
    private fun eventJson(event: PipelineEventRecord): JSONObject {
        // The record's own author wins; clientId is used only when addedByUserId is null.
        return recordJson(event, event.addedByUserId ?: clientId())
    }

    companion object {
        /**
         * LABEL is passed to the transport with every request this client makes.
         */
        private const val LABEL = "pipeline"
        private const val DEFAULT_LIMIT = 100
        private const val RECENT_LIMIT = 200
        private const val ITEM_LIMIT = 500
        private const val PRUNE_DAYS = 30

        /**
         * Whether a store must tell the server not to alert this user for [event]: either the
         * caller asked ([callerAsked]), or the event's `newStatus` is in
         * [PipelineEventRecord.DOWNLOAD_PHASE].
         */
        fun shouldSuppressAlert(event: PipelineEventRecord, callerAsked: Boolean): Boolean =
            callerAsked || event.newStatus in PipelineEventRecord.DOWNLOAD_PHASE

        /**
         * Render the response to a save as one line that names what happened: stored,
         * deduplicated by the server, or not reported.
         */
        fun describeSaveOutcome(
            json: JSONObject?,
            submitted: Int,
            event: PipelineEventRecord? = null,
        ): String {
            // Example: a record of type t with episodeTag "S01E02" becomes "pipeline event [t]
            // S01E02"; with no record, 3 becomes "3 pipeline event(s)".
            val event = if (event != null) "pipeline event [${event.type}]${event.episodeTag?.let { " $it" }.orEmpty()}" else "$submitted pipeline event(s)"
            val json = json ?: return "Sent $event to server (server did not report whether it was stored)"
            // A body without "saved" is treated the same as no body at all.
            val saved = Json.int_(json, "saved")
            if (saved == null) return "Sent $event to server (server did not report whether it was stored)"
            // A missing "deduplicated" counts as 0, which makes the result read as a plain save.
            val deduplicated = Json.int_(json, "deduplicated") ?: 0
            // Order matters: deduplicated = 0 wins even when saved is 0. saved 0 and deduplicated
            // 1 gives "already had"; saved 2 and deduplicated 1 with 3 submitted gives "Stored 2
            // of 3 … 1 already present".
            return when {
                deduplicated == 0 -> "Saved $event to server"
                saved == 0 -> "Server already had $event: same transition within the dedup window, not stored again"
                else -> "Stored $saved of $submitted $event on server; $deduplicated already present"
            }
        }

        /**
         * id, type, timestamp, source, severity and added_by_user_id are always put. Each optional
         * field below is added only when non-null, so absent values are left out rather than sent
         * as JSON null.
         */
        fun recordJson(
            event: PipelineEventRecord,
            addedByUserId: String?,
        ): JSONObject =
            JSONObject()
                .put("id", event.id.uppercase())
                .put("type", event.type)
                .put("timestamp", event.timestamp)
                .put("source", event.source)
                .put("severity", event.severity)
                .put("added_by_user_id", addedByUserId)
                .also { o ->
                    event.watchlistItemId?.let { o.put("watchlist_item_id", it.uppercase()) }
                    event.tmdbId?.let { o.put("tmdb_id", it) }
                    event.oldStatus?.let { o.put("old_status", it) }
                    event.newStatus?.let { o.put("new_status", it) }
                    event.message?.let { o.put("message", it) }
                    event.episodeTag?.let { o.put("episode_tag", it) }
                    event.episodeTitle?.let { o.put("episode_title", it) }
                    event.tmdbEpisodeTag?.let { o.put("tmdb_episode_tag", it) }
                    event.plexRatingKey?.let { o.put("plex_rating_key", it) }
                    event.viewCount?.let { o.put("view_count", it) }
                }

        fun parseEvent(dict: JSONObject): PipelineEventRecord? {
            // An id that does not parse as a UUID makes the whole entry null, and events() then
            // drops it.
            val id = Json.string(dict, "id")?.takeIf { runCatching { UUID.fromString(it) }.isSuccess } ?: return null
            // type, source and severity must each be in their allowed set, or the entry is
            // rejected.
            val type = Json.string(dict, "type")?.takeIf { it in PipelineEventRecord.TYPES } ?: return null
            val source = Json.string(dict, "source")?.takeIf { it in PipelineEventRecord.SOURCES } ?: return null
            val severity = Json.string(dict, "severity")?.takeIf { it in PipelineEventRecord.SEVERITIES } ?: return null
            // A missing timestamp falls back to the current time. An invalid watchlist_item_id
            // becomes null instead of rejecting the record, and both statuses are passed through
            // WatchlistStatusWire.canonical.
            return PipelineEventRecord(
                id = id.uppercase(),
                type = type,
                timestamp = Json.double_(dict, "timestamp") ?: nowEpochSeconds(),
                source = source,
                severity = severity,
                addedByUserId = Json.string(dict, "added_by_user_id"),
                watchlistItemId = Json.string(dict, "watchlist_item_id")?.takeIf { runCatching { UUID.fromString(it) }.isSuccess }?.uppercase(),
                tmdbId = Json.int_(dict, "tmdb_id"),
                oldStatus = Json.string(dict, "old_status")?.let { WatchlistStatusWire.canonical(it) },
                newStatus = Json.string(dict, "new_status")?.let { WatchlistStatusWire.canonical(it) },
                message = Json.string(dict, "message"),
                episodeTag = Json.string(dict, "episode_tag"),
                episodeTitle = Json.string(dict, "episode_title"),
                tmdbEpisodeTag = Json.string(dict, "tmdb_episode_tag"),
                plexRatingKey = Json.string(dict, "plex_rating_key"),
                viewCount = Json.int_(dict, "view_count"),
            )
        }
    }
}

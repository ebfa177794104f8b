/*
 * Keeps one user's watch-progress records in step with the server and persists sync cursors in a
 * KeyValueStore. Every request goes through send, which throws WatchProgressServerException on any
 * non-success status, so callers only ever see successful responses. Writes are split into batches
 * and posted, while reads come either from a paged full fetch or from a single since-cursor delta.
 * fetchIncrementally chooses between those two reads, merges any delta into the caller's list by
 * recordId, and updates the stored cursors only after the request succeeds.
 */
package ai.zallavel.core.server

import ai.zallavel.core.identity.KeyValueStore
import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.net.HttpResponse
import ai.zallavel.core.net.ServerTransport
import ai.zallavel.core.net.serverPath
import org.json.JSONArray
import org.json.JSONObject

/**
 * Client for the server's `v1/progress` watch-progress endpoints.
 *
 * Incremental syncs use a stored cursor plus a last-full-fetch timestamp, with a
 * periodic full resync. The cursor follows the server-reported clock when the
 * response carries one, falling back to the local clock otherwise.
 */
class WatchProgressServerClient(
    private val transport: ServerTransport,
    private val userId: () -> String,
    private val store: KeyValueStore,
    private val now: () -> Double = ::nowEpochSeconds,
) {

    /**
     * Incremental progress delta from the server.
     *
     * [serverTime] is the server's own clock for the response, so the cursor stays on
     * the server's timeline. Null when the response carries no positive value.
     */
    data class ProgressDelta(
        val records: List<WatchProgressRecord>,
        val deletedIds: List<String>,
        val serverTime: Double? = null,
    )

    /**
     * An empty list sends nothing and logs nothing. If a later batch fails, send throws, but the
     * earlier batches have already been posted.
     */
    suspend fun saveAll(records: List<WatchProgressRecord>) {
        if (records.isEmpty()) return
        for (batch in records.chunked(SERVER_MAX_BATCH_SIZE)) {
            val body = JSONArray(batch.map { recordJson(it) }).toString()
            send("POST", "v1/progress/sync", body = body)
        }
        AppLogger.infoOnce(
            "watch-progress-batch-save",
            "Batch saved ${records.size} watch progress record(s) to server",
        )
    }

    /**
     * Goes through the batch path, so it posts a one-element array.
     */
    suspend fun save(record: WatchProgressRecord) = saveAll(listOf(record))

    /**
     * Unlike saveAll, the records are not chunked and an empty list still posts. The user id comes
     * from the argument rather than from the provider.
     */
    suspend fun mirrorPlex(records: List<WatchProgressRecord>, userId: String) {
        val body = JSONObject()
            .put("user_id", userId)
            .put("records", JSONArray(records.map { recordJson(it) }))
        send("POST", "v1/progress/plex-mirror", body = body.toString())
    }

    /**
     * Reads the provider once. An empty id yields an empty list without any request.
     */
    suspend fun fetchAll(): List<WatchProgressRecord> = fetchAll(userId())

    /**
     * Fetch every record the server currently holds for [forUser], paging through
     * explicit `limit`+`offset` windows until a short or no-progress page.
     */
    suspend fun fetchAll(forUser: String): List<WatchProgressRecord> = fetchEveryPage(forUser).records

    /**
     * serverTime is taken from the first page only.
     */
    private class FullFetch(val records: List<WatchProgressRecord>, val serverTime: Double?)

    /**
     * Records are keyed by recordId in insertion order, so an id repeated across pages keeps its
     * first position but takes the later value. For example, a first page of 5000 new rows moves
     * the offset to 5000, and a second page of 1200 rows ends the loop.
     */
    private suspend fun fetchEveryPage(userId: String): FullFetch {
        if (userId.isEmpty()) return FullFetch(emptyList(), null)
        val collected = LinkedHashMap<String, WatchProgressRecord>()
        var serverTime: Double? = null
        var offset = 0
        while (true) {
            val query = listOf(
                "user_ids" to userId,
                "limit" to FETCH_LIMIT.toString(),
                "offset" to offset.toString(),
            )
            val dict = send("GET", "v1/progress", query = query)
            val rows = Json.objects(dict.requiredArray("records", "v1/progress"))
            // Reading only the first page's server_time pins the cursor to the start of the fetch,
            // not its end.
            if (offset == 0) serverTime = dict.body?.serverTime()
            val beforeCount = collected.size
            for (row in rows) {
                // Rows that parseRecord rejects are dropped, but they still count toward rows.size
                // for the page test and for the offset.
                parseRecord(row)?.let { collected[it.recordId] = it }
            }
            // Keep paging only while full pages still add new records.
            val nextPage = rows.size >= FETCH_LIMIT &&
                collected.size != beforeCount
            if (nextPage) {
                offset += rows.size
            } else {
                return FullFetch(collected.values.toList(), serverTime)
            }
        }
    }

    /**
     * Incremental fetch: a since-cursor query for most ticks, escalating to a full
     * fetch when there is no local data or cursor yet, or when the last full fetch is
     * older than [FULL_RESYNC_INTERVAL_SECONDS].
     */
    suspend fun fetchIncrementally(existing: List<WatchProgressRecord>): List<WatchProgressRecord> {
        // Missing or unparsable cursors read as 0.0, which forces a full fetch.
        val now = now()
        val lastSync = cursor(KEY_LAST_SYNC)
        val lastFull = cursor(KEY_LAST_FULL)

        // For example, with lastFull at 1000.0 and now at 90000.0, the gap of 89000 exceeds 86400,
        // so a full fetch runs.
        val needsFullFetch = existing.isEmpty() || lastSync == 0.0 || lastFull == 0.0 ||
            (now - lastFull) > FULL_RESYNC_INTERVAL_SECONDS

        if (needsFullFetch) {
            val fetch = fetchEveryPage(userId())
            // This runs only after every page has succeeded. KEY_LAST_FULL always takes the local
            // clock, so the resync interval is measured locally, while KEY_LAST_SYNC prefers the
            // server's clock.
            store.edit()
                .putString(KEY_LAST_SYNC, (fetch.serverTime ?: now).toString())
                .putString(KEY_LAST_FULL, now.toString())
                .commit()
            return fetch.records
        }

        // Only one request is made here, capped at FETCH_LIMIT rows, with no paging.
        val delta = fetchChanges(lastSync)
        // Persist the cursor even when the delta is empty, so the next tick stays on
        // the since= path.
        store.edit()
            .putString(KEY_LAST_SYNC, (delta.serverTime ?: now).toString())
            .commit()
        // Returns the caller's own list unchanged.
        if (delta.records.isEmpty() && delta.deletedIds.isEmpty()) return existing

        // Existing records come first, and delta records replace them by recordId. Ids that are
        // new in the delta are appended at the end.
        val merged = LinkedHashMap<String, WatchProgressRecord>()
        existing.forEach { merged[it.recordId] = it }
        delta.records.forEach { merged[it.recordId] = it }
        val changedIds = delta.records.map { it.recordId }.toHashSet()
        // An id that the delta both updates and deletes is kept with its new value. For example,
        // with records [a] and deletedIds [a, b], a stays and b is removed.
        delta.deletedIds.filter { it !in changedIds }.forEach { merged.remove(it) }
        return merged.values.toList()
    }

    private fun cursor(key: String): Double = store.getString(key, null)?.toDoubleOrNull() ?: 0.0

    /**
     * An empty user id returns an empty delta with a null serverTime and makes no request. A
     * missing deleted_ids array gives an empty list.
     */
    suspend fun fetchChanges(timestamp: Double): ProgressDelta {
        val userId = userId()
        if (userId.isEmpty()) return ProgressDelta(emptyList(), emptyList())
        val query = listOf(
            "user_ids" to userId,
            "since" to timestamp.toString(),
            "limit" to FETCH_LIMIT.toString(),
        )
        val dict = send("GET", "v1/progress", query = query)
        val records = Json.objects(dict.requiredArray("records", "v1/progress"))
            .mapNotNull { parseRecord(it) }
        val response = dict.body
        val deletedIds = response?.optJSONArray("deleted_ids")?.let(Json::strings) ?: emptyList()
        return ProgressDelta(records, deletedIds, dict.body?.serverTime())
    }

    /**
     * The record id is passed as a path segment through serverPath. A failing status throws before
     * the log line is reached.
     */
    suspend fun delete(recordId: String) {
        send("DELETE", serverPath("v1/progress", recordId))
        AppLogger.info("Deleted watch progress record $recordId from server")
    }

    /**
     * Bulk-delete a set of watch-progress records for [userId], in batches of 500 IDs.
     */
    suspend fun deleteAll(ids: List<String>, userId: String) {
        if (ids.isEmpty()) return
        // Each batch carries the user id from the argument, not from the provider. A failure stops
        // the remaining batches.
        for (batch in ids.chunked(SERVER_MAX_BATCH_SIZE)) {
            val body = JSONObject()
                .put("ids", JSONArray(batch))
                .put("user_id", userId)
                .toString()
            send("POST", "v1/progress/delete-batch", body = body)
        }
        AppLogger.info("Batch deleted ${ids.size} watch progress record(s) from server")
    }

    /**
     * The failing status is carried on the exception, so callers can tell statuses apart.
     */
    private suspend fun send(
        method: String, path: String,
        query: List<Pair<String, String>> = emptyList(), body: String? = null,
    ): HttpResponse = transport.perform(method, path, query, body, LABEL)
        .also { if (!it.isSuccess) throw WatchProgressServerException(it.status) }

    companion object {
        private const val LABEL = "watch-progress"

        private const val FETCH_LIMIT = 5000

        /**
         * One day in seconds, which is 86400.
         */
        private const val FULL_RESYNC_INTERVAL_SECONDS = 24.0 * 60 * 60

        private const val KEY_LAST_SYNC = "OrgoWatchProgressServerLastSyncTimestamp"

        private const val KEY_LAST_FULL = "OrgoWatchProgressServerLastFullFetchTimestamp"

        /** The response's `server_time`, or null when missing or not positive. */
        private fun JSONObject.serverTime(): Double? =
            Json.double(this, "server_time")?.takeIf { it > 0.0 }

        /**
         * tmdb_id, season_number and episode_number are left out when they are null. Every other
         * field is always written.
         */
        fun recordJson(record: WatchProgressRecord): JSONObject =
            JSONObject()
                .put("id", record.recordId)
                .put("media_type", record.mediaType)
                .put("rating_key", record.ratingKey)
                .put("position_ms", record.positionMs)
                .put("duration_ms", record.durationMs)
                .put("title", record.title)
                .put("added_by_user_id", record.addedByUserId)
                .put("last_watched_at", record.lastWatchedAt)
                .put("last_modified", record.lastModified)
                .apply {
                    record.tmdbId?.let { put("tmdb_id", it) }
                    record.seasonNumber?.let { put("season_number", it) }
                    record.episodeNumber?.let { put("episode_number", it) }
                }

        /**
         * Returns null when any of rating_key, position_ms, duration_ms, title, added_by_user_id
         * or last_watched_at is missing. A missing media_type becomes "movie", and a missing
         * last_modified falls back to lastWatchedAt.
         */
        fun parseRecord(dict: JSONObject): WatchProgressRecord? {
            val ratingKey = Json.string(dict, "rating_key") ?: return null
            val position = Json.int(dict, "position_ms") ?: return null
            val duration = Json.int(dict, "duration_ms") ?: return null
            val title = Json.string(dict, "title") ?: return null
            val addedBy = Json.string(dict, "added_by_user_id") ?: return null
            val lastWatchedAt = Json.double(dict, "last_watched_at") ?: return null
            return WatchProgressRecord(
                Json.int(dict, "tmdb_id"),
                Json.string(dict, "media_type") ?: "movie",
                Json.int(dict, "season_number"),
                Json.int(dict, "episode_number"),
                ratingKey,
                position,
                duration,
                title,
                addedBy,
                lastWatchedAt,
                Json.double(dict, "last_modified") ?: lastWatchedAt,
            )
        }
    }
}

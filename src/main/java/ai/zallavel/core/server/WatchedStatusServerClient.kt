package ai.zallavel.core.server

import ai.zallavel.core.identity.KeyValueStore
import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.net.HttpResponse
import ai.zallavel.core.net.ServerTransport
import ai.zallavel.core.net.serverPath
import org.json.JSONArray
import org.json.JSONObject

// Server sync for per-title watch history at `/v1/watched`: batched saves and deletes, full and incremental
// (`since` cursor) fetches, and TV episode-level watched rows at `v1/watched/episodes`.
class WatchedStatusServerClient(
    private val transport: ServerTransport,
    private val userId: () -> String,
    private val clientId: () -> String,
    private val store: KeyValueStore,
    private val now: () -> Double = { nowEpochSeconds() },
) {
    data class WatchedDelta(val records: List<WatchedStatusRecord>, val deleted: List<WatchedKey>, val serverTime: Double? = null)

    /** Throws [WatchedStatusServerException] on a non-success status. */
    private suspend fun send(
        method: String, path: String, query: List<Pair<String, String>> = emptyList(), body: String? = null,
        label: String = LABEL,
    ): HttpResponse =
        transport.perform(method, path, query, body, label).also {
            // Every non-2xx status throws here, including 404.
            if (!it.isSuccess) throw WatchedStatusServerException(it.status)
        }

    /** Merge this device's rows into the server's per-user watched history. */
    suspend fun saveAll(records: List<WatchedStatusRecord>) {
        // An empty list makes no request and logs nothing.
        if (records.isEmpty()) return
        // Rows go up in batches of 500 per POST; a failure throws midway, so earlier chunks stay
        // saved and later ones are not sent.
        for (chunk in records.chunked(SERVER_MAX_BATCH_SIZE)) {
            send("POST", "v1/watched/sync", body = JSONArray(chunk.map(::recordJson)).toString())
        }
        AppLogger.infoOnce("watched-status-batch-save", "Batch saved ${records.size} watched status record(s) to server")
    }

    suspend fun save(record: WatchedStatusRecord) = saveAll(listOf(record))

    suspend fun fetchAll(): List<WatchedStatusRecord> {
        val uid = userId()
        // With no user id there is nothing to scope the query by, so no request is made.
        if (uid.isEmpty()) return emptyList()
        val response = send("GET", "v1/watched", listOf("user_ids" to uid, "limit" to FETCH_LIMIT))
        // requiredArray: a missing array fails loudly instead of reading as "no rows".
        return Json.objects(response.requiredArray("records", "v1/watched")).mapNotNull(::parseRecord)
    }

    /** Changed rows AND raw tombstones since [since]. */
    suspend fun fetchChanges(since: Double): WatchedDelta {
        val uid = userId()
        // A blank user returns an empty delta with no serverTime, so the caller falls back to
        // local now for the cursor.
        if (uid.isEmpty()) return WatchedDelta(emptyList(), emptyList())
        val response = send(
            "GET", "v1/watched",
            listOf("user_ids" to uid, "since" to since.toString(), "limit" to FETCH_LIMIT),
        )
        return WatchedDelta(
            Json.objects(response.requiredArray("records", "v1/watched")).mapNotNull(::parseRecord),
            Json.objects(response.requiredArray("deleted_items", "v1/watched")).mapNotNull(WatchedKey::fromServerItem),
            // Handed to `fetchIncrementally` as the next sync cursor.
            response.body?.let(::serverTime),
        )
    }

    /** Bare id+type of every row the caller has on the server. */
    suspend fun fetchWatchedKeys(): Set<WatchedKey> = fetchKeysWithClock().first

    private suspend fun fetchKeysWithClock(): Pair<Set<WatchedKey>, Double?> {
        val uid = userId()
        // A null clock here makes fetchIncrementally store local now as the sync cursor.
        if (uid.isEmpty()) return emptySet<WatchedKey>() to null
        val response = send("GET", "v1/watched/tmdb-ids", listOf("user_ids" to uid))
        val keys = Json.objects(response.requiredArray("items", "v1/watched/tmdb-ids"))
            .mapNotNullTo(HashSet(), WatchedKey::fromServerItem)
        return keys to response.body?.let(::serverTime)
    }

    /**
     * Key-only incremental fetch: a full key fetch when [existing] is empty, a cursor is missing or the last
     * full fetch is more than a day old; otherwise the changes since the last sync are folded into a copy of
     * [existing].
     */
    suspend fun fetchIncrementally(existing: Set<WatchedKey>): Set<WatchedKey> {
        val now = now()
        val lastSync = cursor(KEY_LAST_SYNC)
        val lastFull = cursor(KEY_LAST_FULL)
        // Example: lastFull at 1000.0 and now at 87401.0 gives 86401 seconds, more than 86400, so
        // a full key fetch runs.
        val fullDue = existing.isEmpty() || lastSync == null || lastFull == null || now - lastFull > FULL_RESYNC_INTERVAL_SECONDS
        // Taking the full path when lastSync is null also smart-casts lastSync to non-null for
        // fetchChanges below; fullDue alone already covers that case.
        if (fullDue || lastSync == null) {
            val (fresh, serverTime) = fetchKeysWithClock()
            // The sync cursor prefers the server's clock so later `since` queries are not skewed
            // by device clock drift; the full-fetch stamp uses the local clock because it is only
            // compared against local now.
            store.edit().putString(KEY_LAST_SYNC, (serverTime ?: now).toString()).putString(KEY_LAST_FULL, now.toString()).commit()
            return fresh
        }
        val delta = fetchChanges(lastSync)
        // The cursor advances even when the delta is empty, so the next call asks only for changes
        // after this response.
        store.edit().putString(KEY_LAST_SYNC, (delta.serverTime ?: now).toString()).commit()
        // Returning existing unchanged avoids a copy when nothing changed; otherwise the caller's
        // set is never mutated.
        if (delta.records.isEmpty() && delta.deleted.isEmpty()) return existing
        val updated = existing.toMutableSet()
        for (record in delta.records) updated.add(record.key)
        // Deletions of keys re-asserted in the same delta are ignored.
        val reasserted = delta.records.mapTo(HashSet()) { it.key }
        // Example: a delta with record A and a tombstone for A keeps A, because the record was
        // re-asserted in the same response.
        for (key in delta.deleted) if (key !in reasserted) updated.remove(key)
        return updated
    }

    /** Deletes one row on the server; a 404 counts as success. */
    suspend fun delete(key: WatchedKey, userId: String) =
        deleteRecord(key.recordId(userId), "${key.family.wire} ${key.tmdbId}")

    private suspend fun deleteRecord(recordId: String, what: String) {
        val response = transport.perform("DELETE", serverPath("v1/watched", recordId), label = LABEL)
        // This path calls transport directly instead of send, so the 404 is checked before the
        // non-success throw and counts as success.
        if (response.status == HTTP_NOT_FOUND) return  // already gone — the desired end-state; consumed, not thrown
        if (!response.isSuccess) throw WatchedStatusServerException(response.status)
        AppLogger.info("Deleted watched status for $what from server")
    }

    suspend fun deleteAll(keys: List<WatchedKey>, userId: String) {
        if (keys.isEmpty()) return
        // Deletes are batched at 500 keys per request; a failing chunk throws and leaves later
        // chunks unsent.
        for (chunk in keys.chunked(SERVER_MAX_BATCH_SIZE)) {
            val body = JSONObject().put("items", JSONArray(chunk.map(WatchedKey::serverItem))).put("user_id", userId).toString()
            send("POST", "v1/watched/delete-batch", body = body)
        }
        AppLogger.info("Batch deleted ${keys.size} stale watched status record(s) from server")
    }

    // ---- TV episode progress: same `user_ids` scoping and the same 500-row batches as the movie rows above.

    /** Upsert per-episode watched rows. */
    suspend fun saveEpisodes(records: List<WatchedEpisodeRecord>) {
        if (records.isEmpty()) return
        for (chunk in records.chunked(SERVER_MAX_BATCH_SIZE)) {
            val body = JSONArray(chunk.map(::episodeJson)).toString()
            // EPISODES_LABEL, not LABEL: kept distinct from saveAll's label.
            send("POST", "v1/watched/episodes/sync", body = body, label = EPISODES_LABEL)
        }
        AppLogger.infoOnce("watched-episodes-batch-save", "Batch saved ${records.size} watched episode record(s) to server")
    }

    /** Bare episode-id keys (not full records). Missing `keys` throws (requiredArray). */
    suspend fun fetchWatchedEpisodeKeys(): Set<String> {
        val uid = userId()
        if (uid.isEmpty()) return emptySet()
        val response = send("GET", "v1/watched/episodes/keys", listOf("user_ids" to uid), label = EPISODES_LABEL)
        return Json.strings(response.requiredArray("keys", "v1/watched/episodes/keys")).toSet()
    }

    /** The `server_time` cursor a response piggybacks, if present and positive. */
    private fun serverTime(json: JSONObject): Double? =
        (json.opt("server_time") as? Number)?.toDouble()?.takeIf { it > 0.0 }

    /** A persisted epoch-seconds cursor (stored as `toString()`); null when absent or non-positive. */
    private fun cursor(key: String): Double? = store.getString(key, null)?.toDoubleOrNull()?.takeIf { it > 0.0 }

    /** CREATE body for one episode row. `added_by_user_id` defaults to this device when the caller omitted it. */
    private fun episodeJson(record: WatchedEpisodeRecord): JSONObject = JSONObject()
        .put("id", record.copy(addedByUserId = record.addedByUserId ?: clientId()).recordId)
        .put("tmdb_id", record.tmdbId)
        .put("season_number", record.seasonNumber)
        .put("episode_number", record.episodeNumber)
        .put("title", record.title)
        .put("view_count", record.viewCount)
        .put("last_watched_at", record.lastWatchedAt)
        .put("added_by_user_id", record.addedByUserId ?: clientId())
        .put("last_modified", nowEpochSeconds())

    /** CREATE body for one watched record. `added_by_user_id` defaults to this device when the record has none. */
    private fun recordJson(record: WatchedStatusRecord): JSONObject = JSONObject()
        .put("id", record.key.recordId(record.addedByUserId ?: clientId()))
        .put("tmdb_id", record.tmdbId)
        .put("media_type", record.mediaType)
        .put("title", record.title)
        .put("last_watched_at", record.lastWatchedAt)
        .put("view_count", record.viewCount)
        .put("added_by_user_id", record.addedByUserId ?: clientId())
        .put("last_modified", nowEpochSeconds())

    companion object {
        private const val LABEL = "watched-status"
        private const val EPISODES_LABEL = "watched-episodes"
        // The read-path page size.
        private const val FETCH_LIMIT = "5000"
        private const val HTTP_NOT_FOUND = 404

        // Full-resync safety net: after this long, a full key fetch replaces the incremental one.
        private const val FULL_RESYNC_INTERVAL_SECONDS = 24 * 3600.0
        // These store keys persist across launches; renaming them resets both cursors and forces a
        // full fetch.
        private const val KEY_LAST_SYNC = "OrgoWatchedStatusServerLastSyncDate"
        private const val KEY_LAST_FULL = "OrgoWatchedStatusServerLastFullFetchDate"

        /** The record [recordJson] writes. `null` when a required field is missing or `media_type` is unknown.
         *  `view_count` defaults to 1 and `last_modified` to now. */
        fun parseRecord(dict: JSONObject): WatchedStatusRecord? {
            val tmdbId = Json.int(dict, "tmdb_id") ?: return null
            // Rows with a media_type outside WatchlistStatusWire.mediaTypes are dropped, not
            // guessed.
            val mediaType = Json.string(dict, "media_type")?.takeIf { it in WatchlistStatusWire.mediaTypes } ?: return null
            val title = Json.string(dict, "title") ?: return null
            val lastWatchedAt = Json.double(dict, "last_watched_at") ?: return null
            return WatchedStatusRecord(
                tmdbId = tmdbId,
                mediaType = mediaType,
                title = title,
                lastWatchedAt = lastWatchedAt,
                viewCount = Json.int(dict, "view_count") ?: 1,
                addedByUserId = Json.string(dict, "added_by_user_id"),
                lastModified = Json.double(dict, "last_modified") ?: nowEpochSeconds(),
            )
        }
    }
}

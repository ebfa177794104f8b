package ai.zallavel.core.server

import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.net.HttpResponse
import ai.zallavel.core.net.ServerTransport
import ai.zallavel.core.net.serverPath
import org.json.JSONArray
import org.json.JSONObject

/**
 * Client for the rename-history endpoints on the server. Requests go through
 * the [ServerTransport]; history calls are skipped when no user id is set.
 *
 * Endpoints (under `/v1/rename-history`):
 *  - POST   /batch     — save one or many entries
 *  - GET    /?user_ids=&since=&limit=   — fetch
 *  - GET    /item/{itemId}  — fetch entries for one item
 *  - DELETE /{id}      — delete one entry
 *  - POST   /prune     — delete rows older than N days
 */
class RenameHistoryServerClient(
    private val transport: ServerTransport,
    private val userId: () -> String,
) {
    private companion object {
        const val LABEL = "rename-history"
        const val DEFAULT_LIMIT = 100
        const val PRUNE_DAYS = 90
    }

    private suspend fun send(
        method: String,
        path: String,
        query: List<Pair<String, String>> = emptyList(),
        body: String? = null,
    ): HttpResponse {
        // Every call is tagged with LABEL. Any status that is not a
        // success becomes a RenameHistoryServerException, so callers see only successful
        // responses.
        val resp = transport.perform(method, path, query, body, LABEL)
        if (!resp.isSuccess) {
            throw RenameHistoryServerException(resp.status)
        }
        return resp
    }

    /** Persist a single rename entry. */
    suspend fun save(entry: RenameHistoryEntry) {
        saveAll(listOf(entry))
    }

    /**
     * Save many entries in batch requests. No-op when there are no entries
     * or no user id.
     */
    suspend fun saveAll(entries: List<RenameHistoryEntry>) {
        if (entries.isEmpty()) return
        val uid = userId()
        // An empty user id skips the save silently, so nothing is sent and nothing is thrown.
        if (uid.isEmpty()) return
        // Send in chunks of at most 500 entries per request.
        for (chunk in entries.chunked(SERVER_MAX_BATCH_SIZE)) {
            // The user id is read once per saveAll call and stamped on every entry in every chunk.
            // For example, 1,200 entries go out as three POSTs of 500, 500 and 200.
            val payload = JSONArray(chunk.map { it.toServerJson(uid) })
            send("POST", "v1/rename-history/batch", body = payload.toString())
        }
        // This logs only after every chunk succeeds. A failure partway through throws, and the
        // earlier chunks stay saved.
        AppLogger.debug("Saved ${entries.size} rename history entr(ies) to server")
    }

    /**
     * Best-effort batched save for the rename flow: a failing save is logged
     * but never thrown.
     */
    suspend fun saveBatchBestEffort(entries: List<RenameHistoryEntry>) {
        if (entries.isEmpty()) return
        try {
            saveAll(entries)
        } catch (e: Exception) {
            AppLogger.warning("Failed to save ${entries.size} rename history entr(ies): ${e.message}")
        }
    }

    /**
     * Fetch all entries for the current user (up to [limit]).
     */
    suspend fun fetchAll(limit: Int = DEFAULT_LIMIT): List<RenameHistoryEntry> =
        fetchSince(0.0, limit)

    /**
     * Fetch entries newer than [since] (0 = all).
     */
    suspend fun fetchSince(since: Double, limit: Int = DEFAULT_LIMIT): List<RenameHistoryEntry> {
        val uid = userId()
        if (uid.isEmpty()) return emptyList()
        val resp = send(
            "GET",
            "v1/rename-history",
            listOf(
                "user_ids" to uid,
                "since" to since.toString(),
                "limit" to limit.toString(),
            ),
        )
        return entries(resp)
    }

    /** Fetch entries for a single watchlist item. */
    suspend fun fetchForWatchlistItem(itemId: String): List<RenameHistoryEntry> {
        val uid = userId()
        if (uid.isEmpty()) return emptyList()
        // The item id is uppercased before it goes into the path, so ids that differ only in case
        // reach the same item.
        val path = serverPath("v1/rename-history/item", itemId.uppercase())
        val resp = send("GET", path, listOf("user_ids" to uid))
        return entries(resp)
    }

    /** Delete a single entry by its id. */
    suspend fun delete(id: String) {
        // The id is uppercased the same way as item ids. This call does not check the user id, so
        // it sends even when none is set.
        val path = serverPath("v1/rename-history", id.uppercase())
        send("DELETE", path)
    }

    /** Delete entries older than [days] days (server-side cleanup). */
    suspend fun deleteOldEntries(days: Int = PRUNE_DAYS) {
        val body = JSONObject().put("older_than_days", days).toString()
        send("POST", "v1/rename-history/prune", body = body)
    }

    /**
     * A missing body gives an empty list, and entries that fromServer rejects with null are
     * dropped.
     */
    private fun entries(resp: HttpResponse): List<RenameHistoryEntry> =
        resp.body
            ?.let { Json.objects(it, "entries") }
            ?.mapNotNull { RenameHistoryEntry.fromServer(it) }
            .orEmpty()
}

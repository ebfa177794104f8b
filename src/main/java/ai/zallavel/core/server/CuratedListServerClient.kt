package ai.zallavel.core.server

import ai.zallavel.core.net.ServerTransport
import ai.zallavel.core.net.serverPath
import org.json.JSONArray
import org.json.JSONObject

/**
 * Mirrors the server's curated-list routes (`v1/lists`, `v1/lists/pins`, `v1/lists/catalogue`,
 * `v1/lists/lookup/...`, `v1/lists/preview`). Returns the raw JSON; the caller maps the result.
 */
class CuratedListServerClient(private val transport: ServerTransport) {

    /** `GET v1/lists` -> `({"lists": [...], "arr_connected": {...}})`. */
    suspend fun lists(): Pair<List<JSONObject>, CuratedArrConnection> {
        val obj = send("GET", "v1/lists")
        val lists = Json.objects(obj, "lists") ?: throw CuratedListException.Unreadable("lists")
        // A missing "arr_connected" object falls back to NONE rather than failing, while a missing
        // "lists" array is an error.
        val arr = obj.optJSONObject("arr_connected")
            ?.let { CuratedArrConnection(it.optBoolean("radarr"), it.optBoolean("sonarr")) }
            ?: CuratedArrConnection.NONE
        return lists to arr
    }

    /** `POST v1/lists`. `arr`/`auto_request` are only sent when given. */
    suspend fun create(name: String, filter: JSONObject, arr: JSONObject? = null, autoRequest: Boolean? = null): JSONObject =
        send("POST", "v1/lists", listBody(name, filter, arr, autoRequest))

    /** `PUT v1/lists/{id}`. `arr`/`auto_request` are only sent when given. */
    suspend fun update(id: String, name: String, filter: JSONObject, arr: JSONObject? = null, autoRequest: Boolean? = null): JSONObject =
        send("PUT", serverPath("v1/lists", id), listBody(name, filter, arr, autoRequest))

    /** `POST v1/lists/pins` — the pinned ids; the reply's `lists` are returned. */
    suspend fun savePins(pinnedIds: List<String>): List<JSONObject> {
        // Marked idempotent because the whole pinned set is sent each time, so repeating the call
        // leaves the same state.
        val obj = send("POST", "v1/lists/pins", JSONObject().put("pinned_ids", JSONArray(pinnedIds)), idempotent = true)
        return Json.objects(obj, "lists") ?: throw CuratedListException.Unreadable("lists")
    }

    /** `DELETE v1/lists/{id}`. */
    suspend fun delete(id: String) {
        send("DELETE", serverPath("v1/lists", id))
    }

    /** `POST v1/lists/{id}/refresh`. */
    suspend fun refresh(id: String): JSONObject =
        send("POST", serverPath("v1/lists", id, "refresh"), idempotent = true)

    /** `GET v1/lists/{id}/items` -> `({"list": {...}, "items": [...]})`. */
    suspend fun items(id: String): JSONObject =
        send("GET", serverPath("v1/lists", id, "items"))
            .takeIf { it.optJSONObject("list") != null && it.optJSONArray("items") != null }
            ?: throw CuratedListException.Unreadable("items")

    /** `POST v1/lists/preview` — the reply must carry `total_results` and an `items` array. */
    suspend fun preview(filter: JSONObject, full: Boolean = false): JSONObject {
        // The "full" flag is always sent, as false when the caller omits it.
        val body = JSONObject().put("filter", filter).put("full", full)
        return send("POST", "v1/lists/preview", body, idempotent = true)
            .takeIf { it.has("total_results") && it.optJSONArray("items") != null }
            ?: throw CuratedListException.Unreadable("preview")
    }

    /** `GET v1/lists/catalogue`. */
    suspend fun catalogue(): JSONObject = send("GET", "v1/lists/catalogue")

    /** `POST v1/lists/lookup/keywords` -> the reply's `results`. */
    suspend fun lookupKeywords(text: String): List<JSONObject> {
        val obj = send("POST", "v1/lists/lookup/keywords", JSONObject().put("text", text), idempotent = true)
        return Json.objects(obj, "results") ?: throw CuratedListException.Unreadable("results")
    }

    /**
     * `POST v1/lists/{id}/arr-status` — reports the *arr outcome for a list; `import_list_id` and
     * `error` are only sent when given.
     */
    suspend fun reportArrStatus(id: String, state: String, importListId: Int?, error: String?): JSONObject {
        val body = JSONObject().put("state", state)
        // Null parameters are left out of the body entirely instead of being written as JSON null.
        if (importListId != null) body.put("import_list_id", importListId)
        if (error != null) body.put("error", error)
        return send("POST", serverPath("v1/lists", id, "arr-status"), body, idempotent = true)
    }

    /** `GET v1/lists/lookup/networks?query=` -> the reply's `results`. */
    suspend fun networks(matching: String): List<JSONObject> {
        // The search text travels as a query parameter, since a GET carries no body here.
        val obj = send("GET", "v1/lists/lookup/networks",
            query = listOf("query" to matching))
        return Json.objects(obj, "results") ?: throw CuratedListException.Unreadable("results")
    }

    private companion object {
        /**
         * Tag passed to the transport with every request from this client.
         */
        const val LABEL = "curated-lists"
    }

    /**
     * Optional fields are omitted rather than sent as null, so a field the caller leaves out is
     * absent from the body instead of explicitly cleared.
     */
    private fun listBody(name: String, filter: JSONObject, arr: JSONObject?, autoRequest: Boolean?): JSONObject {
        val body = JSONObject().put("name", name).put("filter", filter)
        if (arr != null) body.put("arr", arr)
        if (autoRequest != null) body.put("auto_request", autoRequest)
        return body
    }

    private suspend fun send(
        method: String,
        path: String,
        body: JSONObject? = null,
        query: List<Pair<String, String>> = emptyList(),
        idempotent: Boolean = ServerTransport.isIdempotentMethod(method),
    ): JSONObject {
        // The idempotent flag defaults from the HTTP method, but several POSTs here pass true
        // explicitly so the transport may treat them as repeatable like a GET or PUT.
        val resp = transport.perform(method, path, query = query, jsonBody = body?.toString(), label = LABEL, idempotent = idempotent)
        if (!resp.isSuccess) {
            // The server's "detail" text is passed on only when non-empty; an absent or empty
            // detail leaves the exception to be built from the status alone.
            throw CuratedListException.from(
                resp.status,
                resp.body?.let { Json.string(it, "detail") }?.takeIf { it.isNotEmpty() },
            )
        }
        // A DELETE may answer without a body; that still counts as success.
        return if (method == "DELETE") resp.body ?: JSONObject()
        else resp.body ?: throw CuratedListException.Unreadable("not a JSON object")
    }
}

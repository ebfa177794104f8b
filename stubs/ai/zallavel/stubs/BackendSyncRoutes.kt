/*
 * Part of the backend stand-in (BackendStub): the synced records (watchlist, heartbeat, Plex
 * library indexes and config, pipeline events and push tokens, episode search requests, watched
 * status and progress, rename history) and the per-user device-state blobs and settings.
 */
package ai.zallavel.stubs

import org.json.JSONArray
import org.json.JSONObject

/**
 * Serves in-memory routes for synced records: the watchlist, heartbeats, Plex indexes and configs,
 * pipeline events, device tokens, episode requests, watched and progress records, rename history,
 * per-user blobs and per-key-stamped settings. Each handler resolves the caller with call.user(),
 * or with self() where the path names a user id. It then reads or writes a RecordTable from
 * table() or a map from state(), and answers through reply() or refuse(). Watchlist,
 * pipeline-event and rename-history ids are upper-cased before they are stored or looked up. The
 * event dedup set and the settings clock live in state, so they persist across calls.
 */
private fun BackendStub.Call.limit(default: Int = Int.MAX_VALUE) = query["limit"]?.toIntOrNull() ?: default
private fun BackendStub.Call.since() = query["since"]?.toDoubleOrNull()

/** Rows of a JSON array body, or the single object. */
private fun BackendStub.Call.rows(): List<JSONObject> {
    val trimmed = text.trim()
    return if (trimmed.startsWith("[")) JSONArray(trimmed).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
    else listOf(json())
}

/** The caller's own id, refusing a path that names another user. */
private fun BackendStub.Call.self(uid: String): String {
    val user = user()
    if (uid != user && !(this.claims?.optJSONArray("household_ids")?.toList()?.contains(uid) ?: false)) {
        refuse(403, "Not yours")
    }
    return user
}

private fun serverTime() = RecordTable.now()

fun BackendStub.installSyncRoutes() {
    // ── watchlist ──
    val watchlist = table("watchlist")
    fun saveItem(call: BackendStub.Call, charge: Boolean): BackendStub.Reply {
        val user = call.user()
        val item = call.json()
        val id = item.getString("id").uppercase()
        if (charge && watchlist[id] == null) chargeRequest(user)
        watchlist.upsert(item.put("id", id), id)
        return reply(200, JSONObject().put("item", item))
    }
    route("POST", "v1/watchlist") { saveItem(it, charge = true) }
    route("POST", "v1/watchlist/sync") { saveItem(it, charge = false) }
    route("POST", "v1/watchlist/batch") { call ->
        call.user()
        val items = call.json().getJSONArray("items")
        for (i in 0 until items.length()) items.getJSONObject(i).let { watchlist.upsert(it, it.getString("id").uppercase()) }
        reply(200, JSONObject().put("saved", items.length()))
    }
    route("GET", "v1/watchlist") { call ->
        call.user()
        val rows = watchlist.list(call.userIds(), call.since(), call.limit(), call.query["offset"]?.toIntOrNull() ?: 0, "last_modified")
        reply(200, JSONObject().put("items", RecordTable.array(rows)))
    }
    route("GET", "v1/watchlist/{id}") { call ->
        call.user()
        val item = watchlist[call.params.getValue("id").uppercase()] ?: refuse(404, "No such item")
        reply(200, JSONObject().put("item", item))
    }
    route("GET", "v1/watchlist/status/{status}") { call ->
        call.user()
        val rows = watchlist.list(call.userIds()).filter { it.optString("status") == call.params["status"] }.take(call.limit())
        reply(200, JSONObject().put("items", RecordTable.array(rows)))
    }
    /** Only the user who requested an item, or the household's owner, may take it off. */
    fun removable(user: String, item: JSONObject) =
        item.optString("added_by_user_id") == user || householdOwnerOf(item.optString("added_by_user_id")) == user
    route("DELETE", "v1/watchlist/{id}") { call ->
        val user = call.user()
        val id = call.params.getValue("id").uppercase()
        val item = watchlist[id] ?: return@route reply(200, JSONObject().put("deleted", 0))
        if (!removable(user, item)) refuse(403, "Only the requester or the household owner can remove this")
        watchlist.remove(id)
        reply(200, JSONObject().put("deleted", 1))
    }
    route("POST", "v1/watchlist/delete-batch") { call ->
        val user = call.user()
        val ids = call.json().getJSONArray("ids").toList().map { it.toString().uppercase() }
        val mine = ids.filter { id -> watchlist[id]?.let { removable(user, it) } == true }
        mine.forEach { watchlist.remove(it) }
        reply(200, JSONObject().put("deleted", mine.size))
    }
    route("POST", "v1/watchlist/cleanup-duplicates") { call ->
        call.user()
        val users = call.json().optJSONArray("user_ids")?.toList()?.map { it.toString() }.orEmpty()
        val seen = HashSet<Pair<Int, String>>()
        val duplicates = watchlist.list(users).sortedBy { it.optDouble("date_added") }
            .filterNot { seen.add(it.optInt("tmdb_id") to it.optString("media_type")) }
        duplicates.forEach { watchlist.remove(it.getString("id")) }
        reply(200, JSONObject().put("removed", duplicates.size))
    }

    // ── presence, Plex index and config ──
    val heartbeats = state("sync.heartbeats") { HashMap<String, JSONObject>() }
    route("PUT", "v1/heartbeat/{uid}") { call ->
        val uid = call.params.getValue("uid")
        call.self(uid)
        heartbeats[uid] = call.json().put("last_seen", serverTime()).put("build_kind", call.header("X-Orgo-Build-Kind") ?: "")
        reply(200, JSONObject().put("last_seen", heartbeats.getValue(uid).get("last_seen")))
    }
    route("GET", "v1/heartbeat/{uid}") { call ->
        call.user()
        reply(200, JSONObject().put("last_seen", heartbeats[call.params["uid"]]?.opt("last_seen") ?: JSONObject.NULL))
    }
    val plexLibraries = table("plex-library", userField = "user_id")
    route("PUT", "v1/plex-library/{uid}/{key}") { call ->
        val uid = call.params.getValue("uid")
        call.self(uid)
        val key = call.params.getValue("key")
        plexLibraries.upsert(call.json().put("user_id", uid).put("library_key", key), "$uid/$key")
        reply(200, JSONObject().put("saved", true))
    }
    route("GET", "v1/plex-library") { call ->
        call.user()
        reply(200, JSONObject().put("indexes", RecordTable.array(plexLibraries.list(call.userIds()))))
    }
    val plexConfigs = state("sync.plexConfig") { HashMap<String, JSONObject>() }
    route("PUT", "v1/plex-config/{uid}") { call ->
        val uid = call.params.getValue("uid")
        call.self(uid)
        plexConfigs[uid] = call.json().put("updated_at", serverTime())
        reply(200, JSONObject().put("data", plexConfigs[uid]))
    }
    route("GET", "v1/plex-config/{owner}") { call ->
        call.user()
        reply(200, JSONObject().put("data", plexConfigs[call.params["owner"]] ?: JSONObject.NULL))
    }

    // ── pipeline events and push tokens ──
    val events = table("pipeline-events")
    val dedup = state("sync.eventDedup") { HashSet<String>() }
    fun dedupKey(e: JSONObject) = listOf("watchlist_item_id", "type", "old_status", "new_status", "episode_tag")
        .joinToString("|") { e.optString(it) }
    route("POST", "v1/pipeline/events") { call ->
        call.user()
        var saved = 0
        var deduplicated = 0
        for (event in call.rows()) {
            val id = event.getString("id").uppercase()
            // A repeated event, or the same transition of the same item, is not stored twice.
            val key = dedupKey(event)
            if (events[id] != null || (event.has("watchlist_item_id") && !dedup.add(key))) {
                deduplicated++
                continue
            }
            events.upsert(event.put("id", id), id)
            saved++
        }
        reply(200, JSONObject().put("saved", saved).put("deduplicated", deduplicated))
    }
    fun eventRows(call: BackendStub.Call): List<JSONObject> = events.list(call.userIds(), call.since(), sinceField = "timestamp")
        .filter { e -> call.query["tmdb_id"]?.let { e.optString("tmdb_id") == it } ?: true }
        .sortedByDescending { it.optDouble("timestamp") }
        .take(call.limit())
    route("GET", "v1/pipeline/events") { call ->
        call.user()
        reply(200, JSONObject().put("events", RecordTable.array(eventRows(call))))
    }
    route("GET", "v1/pipeline/events/notifications") { call ->
        call.user()
        val rows = RecordTable.array(eventRows(call))
        for (i in 0 until rows.length()) rows.getJSONObject(i).let { it.put("should_notify", !it.optBoolean("suppress_alert")) }
        reply(200, JSONObject().put("events", rows))
    }
    route("GET", "v1/pipeline/events/item/{id}") { call ->
        call.user()
        val item = call.params.getValue("id").uppercase()
        val rows = events.list(call.userIds()).filter { it.optString("watchlist_item_id").uppercase() == item }
            .sortedByDescending { it.optDouble("timestamp") }.take(call.limit())
        reply(200, JSONObject().put("events", RecordTable.array(rows)))
    }
    route("DELETE", "v1/pipeline/events/item/{id}") { call ->
        call.user()
        val item = call.params.getValue("id").uppercase()
        reply(200, JSONObject().put("deleted", events.removeWhere { it.optString("watchlist_item_id").uppercase() == item }))
    }
    route("DELETE", "v1/pipeline/events/{id}") { call ->
        call.user()
        events.remove(call.params.getValue("id").uppercase()) ?: refuse(404, "No such event")
        reply(200, JSONObject().put("deleted", 1))
    }
    route("POST", "v1/pipeline/events/prune") { call ->
        val user = call.user()
        val cutoff = serverTime() - call.json().optInt("days") * DAY_SECONDS
        reply(200, JSONObject().put("deleted", events.removeWhere { it.optString("added_by_user_id") == user && it.optDouble("timestamp") < cutoff }))
    }
    route("POST", "v1/pipeline/events/reset-dedup") { call ->
        call.user()
        val item = call.json().optString("watchlist_item_id")
        dedup.removeIf { it.startsWith("$item|") }
        reply(200, JSONObject().put("reset", true))
    }
    val devices = table("devices", userField = "user_id")
    route("POST", "v1/devices/register") { call ->
        call.user()
        val body = call.json()
        devices.upsert(body, body.getString("device_token"))
        reply(200, JSONObject().put("registered", true))
    }
    route("POST", "v1/devices/unregister") { call ->
        call.user()
        devices.remove(call.json().optString("device_token"))
        reply(200, JSONObject().put("unregistered", true))
    }

    // ── episode search requests ──
    val episodeRequests = table("episode-requests")
    route("POST", "v1/episode-requests") { call ->
        val user = call.user()
        val body = call.json()
        // One request per episode a day: a repeat within 24 hours is skipped, not stored.
        val recent = episodeRequests.all().any {
            it.optInt("tmdb_id") == body.optInt("tmdb_id") && it.optInt("season") == body.optInt("season") &&
                it.optInt("episode") == body.optInt("episode") && it.optDouble("requested_at") > serverTime() - DAY_SECONDS &&
                !body.optBoolean("is_regrab")
        }
        if (recent) return@route reply(200, JSONObject().put("action", "skipped").put("reason", "cooldown_24h"))
        chargeRequest(user)
        episodeRequests.upsert(body, body.getString("id"))
        reply(201, JSONObject().put("action", "created"))
    }
    route("GET", "v1/episode-requests/pending") { call ->
        call.user()
        val rows = episodeRequests.list(call.userIds(), sinceField = "requested_at").filter { it.optString("status") == "pending" }.take(call.limit())
        reply(200, JSONObject().put("requests", RecordTable.array(rows)))
    }
    route("GET", "v1/episode-requests/completed") { call ->
        val user = call.user()
        val rows = episodeRequests.list(householdIdsOf(user), call.since(), sinceField = "processed_at")
            .filter { it.optString("status") == "completed" }.take(call.limit())
        reply(200, JSONObject().put("requests", RecordTable.array(rows)))
    }
    route("GET", "v1/episode-requests/failed") { call ->
        val user = call.user()
        val rows = episodeRequests.list(householdIdsOf(user), call.since(), sinceField = "requested_at")
            .filter { it.optString("status") == "failed" && it.optString("tmdb_id") == call.query["tmdb_id"] }.take(call.limit())
        reply(200, JSONObject().put("requests", RecordTable.array(rows)))
    }
    route("PUT", "v1/episode-requests/{id}/{status}") { call ->
        call.user()
        val status = call.params.getValue("status")
        if (status !in setOf("processing", "pending", "completed", "failed")) refuse(404, "Not Found")
        val row = episodeRequests[call.params.getValue("id")] ?: return@route reply(200, JSONObject().put("updated", false))
        row.put("status", status)
        if (status == "completed" || status == "failed") row.put("processed_at", serverTime())
        if (status == "failed") row.put("error_message", call.json().optString("error_message"))
        episodeRequests.upsert(row, call.params.getValue("id"))
        reply(200, JSONObject().put("updated", true))
    }
    route("DELETE", "v1/episode-requests/prune") { call ->
        val user = call.user()
        val cutoff = serverTime() - (call.query["days"]?.toIntOrNull() ?: 7) * DAY_SECONDS
        reply(200, JSONObject().put("deleted", episodeRequests.removeWhere {
            it.optString("added_by_user_id") == user && it.optString("status") in setOf("completed", "failed") &&
                it.optDouble("requested_at") < cutoff
        }))
    }

    // ── watched status and progress ──
    val watched = table("watched")
    route("POST", "v1/watched/sync") { call ->
        call.user()
        call.rows().forEach { watched.upsert(it) }
        reply(200, JSONObject().put("saved", call.rows().size))
    }
    route("GET", "v1/watched") { call ->
        call.user()
        val since = call.since()
        val body = JSONObject().put("records", RecordTable.array(watched.list(call.userIds(), since, call.limit())))
            .put("server_time", serverTime())
        body.put("deleted_items", JSONArray(watched.deletedSince(call.userIds(), since ?: 0.0).map {
            JSONObject().put("tmdb_id", it.opt("tmdb_id")).put("media_type", it.opt("media_type"))
        }))
        reply(200, body)
    }
    route("GET", "v1/watched/tmdb-ids") { call ->
        call.user()
        val items = watched.list(call.userIds()).map { JSONObject().put("tmdb_id", it.opt("tmdb_id")).put("media_type", it.opt("media_type")) }
        reply(200, JSONObject().put("items", JSONArray(items)).put("server_time", serverTime()))
    }
    route("DELETE", "v1/watched/{id}") { call ->
        call.user()
        watched.remove(call.params.getValue("id")) ?: refuse(404, "No such record")
        reply(200, JSONObject().put("deleted", 1))
    }
    route("POST", "v1/watched/delete-batch") { call ->
        call.user()
        val body = call.json()
        val keys = body.getJSONArray("items").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
            .map { it.optInt("tmdb_id") to it.optString("media_type") }.toSet()
        val owner = body.optString("user_id")
        reply(200, JSONObject().put("deleted", watched.removeWhere {
            it.optString("added_by_user_id") == owner && (it.optInt("tmdb_id") to it.optString("media_type")) in keys
        }))
    }
    val watchedEpisodes = table("watched-episodes")
    route("POST", "v1/watched/episodes/sync") { call ->
        call.user()
        call.rows().forEach { watchedEpisodes.upsert(it) }
        reply(200, JSONObject().put("saved", call.rows().size))
    }
    route("GET", "v1/watched/episodes/keys") { call ->
        call.user()
        reply(200, JSONObject().put("keys", JSONArray(watchedEpisodes.list(call.userIds()).map { it.getString("id") })))
    }
    val progress = table("progress")
    route("POST", "v1/progress/sync") { call ->
        call.user()
        call.rows().forEach { progress.upsert(it) }
        reply(200, JSONObject().put("saved", call.rows().size))
    }
    route("POST", "v1/progress/plex-mirror") { call ->
        call.user()
        val records = call.json().getJSONArray("records")
        for (i in 0 until records.length()) progress.upsert(records.getJSONObject(i))
        reply(200, JSONObject().put("saved", records.length()))
    }
    route("GET", "v1/progress") { call ->
        call.user()
        val since = call.since()
        val rows = progress.list(call.userIds(), since, call.limit(), call.query["offset"]?.toIntOrNull() ?: 0)
        reply(200, JSONObject().put("records", RecordTable.array(rows)).put("server_time", serverTime())
            .put("deleted_ids", JSONArray(progress.deletedSince(call.userIds(), since ?: 0.0).map { it.getString("id") })))
    }
    route("DELETE", "v1/progress/{id}") { call ->
        call.user()
        progress.remove(call.params.getValue("id")) ?: refuse(404, "No such record")
        reply(200, JSONObject().put("deleted", 1))
    }
    route("POST", "v1/progress/delete-batch") { call ->
        call.user()
        val ids = call.json().getJSONArray("ids").toList().map { it.toString() }
        reply(200, JSONObject().put("deleted", ids.count { progress.remove(it) != null }))
    }

    // ── rename history ──
    val history = table("rename-history")
    route("POST", "v1/rename-history/batch") { call ->
        call.user()
        call.rows().forEach { history.upsert(it.put("id", it.getString("id").uppercase())) }
        reply(200, JSONObject().put("saved", call.rows().size))
    }
    route("GET", "v1/rename-history") { call ->
        call.user()
        val rows = history.list(call.userIds(), call.since(), call.limit(), sinceField = "last_modified")
        reply(200, JSONObject().put("entries", RecordTable.array(rows)))
    }
    route("GET", "v1/rename-history/item/{id}") { call ->
        call.user()
        val item = call.params.getValue("id").uppercase()
        reply(200, JSONObject().put("entries", RecordTable.array(history.list(call.userIds()).filter { it.optString("watchlist_item_id").uppercase() == item })))
    }
    route("DELETE", "v1/rename-history/{id}") { call ->
        call.user()
        history.remove(call.params.getValue("id").uppercase()) ?: refuse(404, "No such entry")
        reply(200, JSONObject().put("deleted", 1))
    }
    route("POST", "v1/rename-history/prune") { call ->
        val user = call.user()
        val cutoff = serverTime() - call.json().optInt("older_than_days") * DAY_SECONDS
        reply(200, JSONObject().put("deleted", history.removeWhere { it.optString("added_by_user_id") == user && it.optDouble("date_processed") < cutoff }))
    }

    // ── device-state blobs and settings ──
    for (kind in listOf("device-state", "cross-account-overrides", "household-metadata", "download-coordination")) {
        val blobs = state("sync.$kind") { HashMap<String, JSONObject>() }
        route("PUT", "v1/$kind/{uid}") { call ->
            val uid = call.params.getValue("uid")
            call.self(uid)
            blobs[uid] = call.json()
            reply(200, JSONObject().put("data", blobs[uid]))
        }
        route("GET", "v1/$kind/{uid}") { call ->
            call.self(call.params.getValue("uid"))
            reply(200, JSONObject().put("data", blobs[call.params["uid"]] ?: JSONObject.NULL))
        }
    }
    val settings = state("sync.user-settings") { HashMap<String, Pair<JSONObject, JSONObject>>() }
    val settingsClock = state("sync.user-settings.clock") { HashMap<String, Double>() }
    /** The user's settings as every device reads them; a key stamped but no longer stored was removed. */
    fun settingsData(uid: String): JSONObject {
        val (stored, stamps) = settings.getValue(uid)
        return JSONObject().put("settings", JSONObject(stored.toString()))
            .put("removed_keys", JSONArray(stamps.keySet().filterNot(stored::has))).put("last_modified", settingsClock.getValue(uid))
    }
    route("PUT", "v1/user-settings/{uid}") { call ->
        val uid = call.params.getValue("uid")
        call.self(uid)
        val body = call.json()
        val (stored, stamps) = settings.getOrPut(uid) { JSONObject() to JSONObject() }
        val incoming = body.optJSONObject("settings") ?: JSONObject()
        val pushedAt = body.optDouble("last_modified", serverTime())
        val keyStamps = body.optJSONObject("key_modified") ?: JSONObject()
        // Per key, the later stamp wins; a key pushed as null is removed.
        for (key in incoming.keySet()) {
            val stamp = keyStamps.optDouble(key, pushedAt)
            if (stamp < stamps.optDouble(key, Double.NEGATIVE_INFINITY)) continue
            stamps.put(key, stamp)
            if (incoming.isNull(key)) stored.remove(key) else stored.put(key, incoming.get(key))
        }
        settingsClock[uid] = serverTime()
        reply(200, JSONObject().put("data", settingsData(uid)))
    }
    route("GET", "v1/user-settings/{uid}") { call ->
        val uid = call.params.getValue("uid")
        call.self(uid)
        if (uid !in settings) return@route reply(200, JSONObject().put("data", JSONObject.NULL))
        reply(200, JSONObject().put("data", settingsData(uid)))
    }
}

private const val DAY_SECONDS = 86_400.0

/*
 * Part of the backend stand-in (BackendStub): the curated lists a household member makes (create,
 * edit, pin, delete, refresh, items, Radarr/Sonarr import status). A refresh fills a list from the
 * titles a test puts in [listCatalogue], matched on media type and genre ids; lists come with a
 * paid plan, as the client's gates say.
 */
package ai.zallavel.stubs

import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/** Titles a refresh may put in a list: rows with tmdb_id, title, media_type, genre_ids, ... */
fun BackendStub.listCatalogue(): MutableList<JSONObject> = state("lists.catalogue") { ArrayList<JSONObject>() }

private fun BackendStub.lists() = state("lists.lists") { LinkedHashMap<String, JSONObject>() }
private fun BackendStub.listItems() = state("lists.items") { HashMap<String, JSONArray>() }

/** The titles of the catalogue [filter] selects, best rated first, at most its max_items. */
private fun BackendStub.matching(filter: JSONObject): List<JSONObject> {
    val type = filter.optString("media_type", "all")
    val genres = filter.optJSONObject("genres")?.optJSONArray("include")?.toList()?.map { (it as Number).toInt() }.orEmpty()
    return listCatalogue()
        .filter { type == "all" || it.optString("media_type") == type }
        .filter { title -> genres.isEmpty() || title.optJSONArray("genre_ids")?.toList()?.any { (it as Number).toInt() in genres } == true }
        .sortedByDescending { it.optDouble("vote_average") }
        .take(filter.optInt("max_items", 20))
}

fun BackendStub.installListRoutes() {
    fun ownList(call: BackendStub.Call): JSONObject {
        val list = lists()[call.params.getValue("id")] ?: refuse(404, "No such list")
        if (list.optString("owner_id") != call.user()) refuse(403, "Not your list")
        return list
    }
    fun visible(user: String) = lists().values.filter { householdOwnerOf(it.optString("owner_id")) == householdOwnerOf(user) }
    fun edit(list: JSONObject, body: JSONObject) {
        list.put("name", body.optString("name")).put("filter", body.getJSONObject("filter"))
            .put("media_type", body.getJSONObject("filter").optString("media_type", "all"))
            .put("updated_at", RecordTable.now())
        if (body.has("arr")) list.put("arr", body.get("arr"))
        if (body.has("auto_request")) list.put("auto_request", body.get("auto_request"))
    }
    route("GET", "v1/lists") { call ->
        val user = call.user()
        val heartbeat = state("sync.heartbeats") { HashMap<String, JSONObject>() }[householdOwnerOf(user)]
        reply(200, JSONObject().put("lists", JSONArray(visible(user)))
            .put("arr_connected", JSONObject().put("radarr", heartbeat?.optBoolean("radarr") ?: false).put("sonarr", heartbeat?.optBoolean("sonarr") ?: false)))
    }
    route("POST", "v1/lists") { call ->
        val user = call.user()
        if (planOf(householdOwnerOf(user)).tier == "free") refuse(422, "Lists come with the Personal plan.")
        if (lists().values.count { it.optString("owner_id") == user } >= MAX_LISTS) refuse(409, "You have reached the limit of $MAX_LISTS lists.")
        val body = call.json()
        if (body.optString("name").isBlank()) refuse(422, "Give the list a name.")
        val id = UUID.randomUUID().toString()
        val list = JSONObject().put("id", id).put("owner_id", user).put("created_at", RecordTable.now())
            .put("item_count", 0).put("feed_url", "${baseUrl}v1/lists/feed/$id").put("pinned", false)
        edit(list, body)
        lists()[id] = list
        reply(201, list)
    }
    route("PUT", "v1/lists/{id}") { call ->
        val list = ownList(call)
        edit(list, call.json())
        reply(200, list)
    }
    route("DELETE", "v1/lists/{id}") { call ->
        ownList(call)
        lists().remove(call.params.getValue("id"))
        listItems().remove(call.params.getValue("id"))
        reply(204)
    }
    route("POST", "v1/lists/pins") { call ->
        val user = call.user()
        val pinned = call.json().optJSONArray("pinned_ids")?.toList()?.map { it.toString() }.orEmpty()
        for (list in visible(user)) {
            val order = pinned.indexOf(list.getString("id"))
            list.put("pinned", order >= 0)
            if (order >= 0) list.put("pin_order", order) else list.remove("pin_order")
        }
        reply(200, JSONObject().put("lists", JSONArray(visible(user))))
    }
    route("POST", "v1/lists/{id}/refresh") { call ->
        val list = ownList(call)
        val before = listItems()[list.getString("id")]?.let { a -> (0 until a.length()).map { a.getJSONObject(it).optInt("tmdb_id") } }.orEmpty().toSet()
        val items = matching(list.getJSONObject("filter")).mapIndexed { i, t -> JSONObject(t.toString()).put("rank", i + 1) }
        val after = items.map { it.optInt("tmdb_id") }.toSet()
        listItems()[list.getString("id")] = JSONArray(items)
        list.put("refreshed_at", RecordTable.now()).put("item_count", items.size)
            .put("last_added", (after - before).size).put("last_removed", (before - after).size)
        reply(200, list)
    }
    route("GET", "v1/lists/{id}/items") { call ->
        val user = call.user()
        val list = lists()[call.params.getValue("id")]?.takeIf { it in visible(user) } ?: refuse(404, "No such list")
        reply(200, JSONObject().put("list", list).put("items", listItems()[list.getString("id")] ?: JSONArray()))
    }
    route("POST", "v1/lists/{id}/arr-status") { call ->
        val list = ownList(call)
        val body = call.json()
        list.put("arr_status", JSONObject().put("state", body.optString("state"))
            .put("import_list_id", body.opt("import_list_id") ?: JSONObject.NULL)
            .put("error", body.opt("error") ?: JSONObject.NULL).put("checked_at", RecordTable.now()))
        reply(200, list)
    }
}

private const val MAX_LISTS = 20

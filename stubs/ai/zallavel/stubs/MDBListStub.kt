/*
 * Stand-in for the MDBList API: the account's lists, a list's items, and removing items from a
 * list, checked against the `apikey` query. In-memory state: a removal takes the item off the
 * list. A test may set a rate limit so the next calls answer 429.
 */
package ai.zallavel.stubs

import org.json.JSONArray
import org.json.JSONObject

class MDBListStub(val apiKey: String = "mdblist-stub-key") : MediaStubServer("mdblist-stub") {

    class Entry(val tmdbId: Int, val title: String, val year: Int?, val mediatype: String, val tvdbId: Int? = null, val imdbId: String? = null)

    class UserList(val id: Int, val name: String, val entries: MutableList<Entry> = mutableListOf())

    val lists = LinkedHashMap<Int, UserList>()

    /** How many of the next calls answer 429. */
    @Volatile var rateLimitedCalls = 0

    init {
        routes()
        start()
    }

    fun addList(id: Int, name: String, vararg entries: Entry) = synchronized(lock) {
        lists[id] = UserList(id, name, entries.toMutableList())
    }

    private fun check(call: Call) {
        if (call.query["apikey"] != apiKey) stop(403, "Invalid API key")
        if (rateLimitedCalls > 0) {
            rateLimitedCalls -= 1
            stop(429, "Rate limit exceeded")
        }
    }

    private fun entryJson(e: Entry, rank: Int) = JSONObject().put("id", e.tmdbId).put("rank", rank).put("title", e.title)
        .put("year", e.year).put("mediatype", e.mediatype).put("tmdb_id", e.tmdbId)
        .put("imdb_id", e.imdbId ?: JSONObject.NULL).put("tvdb_id", e.tvdbId ?: JSONObject.NULL)

    private fun routes() {
        route("GET", "lists/user") { call ->
            check(call)
            // Every list reports 0 likes in this stub, whereas MDBList reports the list's actual
            // like count.
            json(200, JSONArray(lists.values.map { l ->
                JSONObject().put("id", l.id).put("name", l.name).put("items", l.entries.size).put("likes", 0)
                    .put("slug", l.name.lowercase().replace(' ', '-'))
            }))
        }
        route("GET", "lists/{id}/items") { call ->
            check(call)
            val list = lists[call.params["id"]?.toIntOrNull()] ?: stop(404, "List not found")
            val ranked = list.entries.mapIndexed { i, e -> e to i + 1 }
            json(200, JSONObject()
                .put("movies", JSONArray(ranked.filter { it.first.mediatype == "movie" }.map { entryJson(it.first, it.second) }))
                .put("shows", JSONArray(ranked.filter { it.first.mediatype == "show" }.map { entryJson(it.first, it.second) })))
        }
        route("POST", "lists/{id}/items/remove") { call ->
            check(call)
            val list = lists[call.params["id"]?.toIntOrNull()] ?: stop(404, "List not found")
            val body = call.json()
            var removed = 0
            for ((key, type) in listOf("movies" to "movie", "shows" to "show")) {
                val arr = body.optJSONArray(key) ?: continue
                for (i in 0 until arr.length()) {
                    val tmdb = arr.optJSONObject(i)?.optInt("tmdb") ?: continue
                    if (list.entries.removeIf { it.tmdbId == tmdb && it.mediatype == type }) removed += 1
                }
            }
            json(200, JSONObject().put("removed", JSONObject().put("items", removed)))
        }
    }
}

/*
 * Stand-in for a Jellyfin server: public info, admin sign-in and API keys, libraries, the paged
 * Items listing with each user's data, users and policies, Quick Connect, played marks and resume
 * points, remote search and apply, and next-up. In-memory state that the requests change: a
 * played mark shows in the user's listing, a created user is listed.
 */
package ai.zallavel.stubs

import java.time.Instant
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class JellyfinStub(
    val adminName: String = "admin",
    val adminPassword: String = "secret",
) : MediaStubServer("jellyfin-stub") {

    val serverId: String = UUID.randomUUID().toString().replace("-", "")

    class User(val id: String, var name: String, val password: String, var policy: JSONObject)

    class Item(
        val id: String,
        val type: String,
        var name: String,
        val year: Int?,
        val path: String?,
        var providerIds: JSONObject,
        val seriesId: String? = null,
        val season: Int? = null,
        val episode: Int? = null,
        val runtimeTicks: Long = 36_000_000_000L,
    )

    /** A library and its options, as an administrator set them (Jellyfin's defaults to begin with). */
    class Library(val itemId: String, val name: String, val collectionType: String, val location: String) {
        val options: JSONObject = JSONObject().put("SaveLocalMetadata", false).put("SaveSubtitlesWithMedia", true)
            .put("SaveLyricsWithMedia", false).put("SaveTrickplayWithMedia", false).put("MetadataSavers", JSONArray())
    }

    class UserData(var played: Boolean = false, var playCount: Int = 0, var lastPlayed: Instant? = null, var positionTicks: Long = 0)

    val libraries = listOf(
        Library("lib-movies", "Movies", "movies", "/media/movies"),
        Library("lib-shows", "Shows", "tvshows", "/media/tv"),
    )
    val users = LinkedHashMap<String, User>()
    val items = LinkedHashMap<String, Item>()
    /** (userId, itemId) → that user's data. */
    val userData = HashMap<Pair<String, String>, UserData>()
    /** API keys: token → app name. */
    val apiKeys = LinkedHashMap<String, String>()
    private val sessions = HashMap<String, String>()
    /** Quick Connect codes authorized, code → user id. */
    val authorizedCodes = LinkedHashMap<String, String>()
    /** What the metadata providers know: provider ids → name and year, for remote search. */
    private val catalog = ArrayList<Triple<JSONObject, String, Int?>>()

    val admin: User

    init {
        admin = User(UUID.randomUUID().toString().replace("-", ""), adminName, adminPassword,
            JSONObject().put("IsAdministrator", true))
        users[admin.id] = admin
        routes()
        start()
    }

    // ── test's own calls ──

    fun addMovie(name: String, year: Int?, tmdb: Int?, path: String = "/media/movies/$name ($year)/$name.mkv"): String =
        synchronized(lock) { add(Item(newId(), "Movie", name, year, path, ids(tmdb, null))) }

    fun addSeries(name: String, year: Int?, tmdb: Int?, tvdb: Int?, episodes: List<Pair<Int, Int>>,
                  path: String = "/media/tv/$name"): String = synchronized(lock) {
        val series = add(Item(newId(), "Series", name, year, path, ids(tmdb, tvdb)))
        for ((s, e) in episodes) {
            add(Item(newId(), "Episode", "Episode $e", null, "$path/Season $s/$name S${s}E$e.mkv", JSONObject(), series, s, e))
        }
        series
    }

    fun addCatalogTitle(tmdb: Int?, tvdb: Int?, name: String, year: Int?) = synchronized(lock) { catalog.add(Triple(ids(tmdb, tvdb), name, year)) }

    fun dataOf(userId: String, itemId: String): UserData = synchronized(lock) { userData.getOrPut(userId to itemId) { UserData() } }

    fun episodeId(seriesId: String, season: Int, episode: Int): String =
        items.values.first { it.seriesId == seriesId && it.season == season && it.episode == episode }.id

    private fun add(item: Item): String { items[item.id] = item; return item.id }
    private fun newId() = UUID.randomUUID().toString().replace("-", "")
    private fun ids(tmdb: Int?, tvdb: Int?) = JSONObject().apply {
        tmdb?.let { put("Tmdb", it.toString()) }
        tvdb?.let { put("Tvdb", it.toString()) }
    }

    // ── auth ──

    private fun tokenOf(call: Call): String? =
        call.header("Authorization")?.let { Regex("Token=\"([^\"]*)\"").find(it)?.groupValues?.get(1) }

    /**
     * Only a token in the Authorization header's Token="..." part is accepted here, whereas
     * Jellyfin also takes the X-Emby-Token header and the api_key query. Any session token passes,
     * including a non-administrator's, whereas Jellyfin requires an administrator for API keys and
     * for creating, changing or deleting users.
     */
    private fun authed(call: Call): String {
        val token = tokenOf(call) ?: stop(401)
        if (token !in apiKeys && token !in sessions) stop(401)
        return token
    }

    private fun userJson(u: User) = JSONObject().put("Id", u.id).put("Name", u.name).put("Policy", u.policy)

    private fun itemJson(item: Item, userId: String?): JSONObject {
        val o = JSONObject().put("Id", item.id).put("Name", item.name).put("Type", item.type)
            .put("ProviderIds", item.providerIds).put("RunTimeTicks", item.runtimeTicks).put("LocationType", "FileSystem")
        item.year?.let { o.put("ProductionYear", it) }
        item.path?.let { o.put("Path", it) }
        item.seriesId?.let { o.put("SeriesId", it) }
        item.season?.let { o.put("ParentIndexNumber", it) }
        item.episode?.let { o.put("IndexNumber", it) }
        if (userId != null) {
            val d = userData[userId to item.id] ?: UserData()
            o.put("UserData", JSONObject().put("Played", d.played).put("PlayCount", d.playCount)
                .put("PlaybackPositionTicks", d.positionTicks).apply { d.lastPlayed?.let { put("LastPlayedDate", it.toString()) } })
        }
        return o
    }

    private fun routes() {
        route("GET", "System/Info/Public") {
            json(200, JSONObject().put("Id", serverId).put("ServerName", "Stub Jellyfin").put("Version", "10.9.0"))
        }
        route("POST", "Users/AuthenticateByName") { call ->
            val body = call.json()
            val user = users.values.firstOrNull { it.name == body.optString("Username") && it.password == body.optString("Pw") }
                ?: stop(401)
            val token = newId()
            sessions[token] = user.id
            json(200, JSONObject().put("AccessToken", token).put("ServerId", serverId).put("User", userJson(user)))
        }
        route("POST", "Sessions/Logout") { call -> sessions.remove(authed(call)); empty(204) }
        route("GET", "Auth/Keys") { call ->
            authed(call)
            json(200, JSONObject().put("Items", JSONArray(apiKeys.map { (k, app) -> JSONObject().put("AccessToken", k).put("AppName", app) })))
        }
        route("POST", "Auth/Keys") { call ->
            authed(call)
            apiKeys[newId()] = call.query["app"].orEmpty()
            empty(204)
        }
        route("DELETE", "Auth/Keys/{key}") { call ->
            authed(call)
            apiKeys.remove(call.params["key"])
            empty(204)
        }
        route("GET", "Library/VirtualFolders") { call ->
            authed(call)
            json(200, JSONArray(libraries.map { l ->
                JSONObject().put("Name", l.name).put("ItemId", l.itemId).put("CollectionType", l.collectionType)
                    .put("Locations", JSONArray().put(l.location)).put("LibraryOptions", l.options)
            }))
        }
        // Only the type, ids, IsPlayed/IsResumable, startIndex and limit queries are applied.
        // Others such as parentId, sortBy and searchTerm are ignored, unlike Jellyfin, which
        // applies them.
        route("GET", "Items") { call ->
            authed(call)
            val q = call.query
            val userId = q["userId"]?.takeIf { q["enableUserData"] == "true" || it.isNotEmpty() }
            val types = q["includeItemTypes"]?.split(',')?.toSet()
            val ids = q["ids"]?.split(',')?.toSet()
            val filters = q["filters"]?.split(',')?.toSet().orEmpty()
            var list = items.values.filter { (types == null || it.type in types) && (ids == null || it.id in ids) }
            if ("IsPlayed" in filters) list = list.filter { userData[userId to it.id]?.played == true }
            if ("IsResumable" in filters) list = list.filter { (userData[userId to it.id]?.positionTicks ?: 0) > 0 }
            val start = q["startIndex"]?.toIntOrNull() ?: 0
            val limit = q["limit"]?.toIntOrNull() ?: Int.MAX_VALUE
            val page = list.drop(start).take(limit)
            json(200, JSONObject().put("Items", JSONArray(page.map { itemJson(it, userId) })).put("TotalRecordCount", list.size))
        }
        route("GET", "Users") { call -> authed(call); json(200, JSONArray(users.values.map(::userJson))) }
        route("POST", "Users/New") { call ->
            authed(call)
            val body = call.json()
            val user = User(newId(), body.getString("Name"), body.optString("Password"), JSONObject().put("IsAdministrator", false))
            users[user.id] = user
            json(200, userJson(user))
        }
        route("GET", "Users/{id}") { call -> authed(call); json(200, userJson(users[call.params["id"]] ?: stop(404))) }
        route("POST", "Users/{id}/Policy") { call ->
            authed(call)
            (users[call.params["id"]] ?: stop(404)).policy = call.json()
            empty(204)
        }
        route("DELETE", "Users/{id}") { call -> authed(call); users.remove(call.params["id"]) ?: stop(404); empty(204) }
        route("POST", "QuickConnect/Authorize") { call ->
            authed(call)
            authorizedCodes[call.query["code"] ?: stop(400)] = call.query["userId"] ?: stop(400)
            json(200, true)
        }
        // Only the item itself is marked, whereas Jellyfin marking a series played also marks its
        // episodes.
        route("POST", "UserPlayedItems/{id}") { call ->
            authed(call)
            val item = items[call.params["id"]] ?: stop(404)
            val d = userData.getOrPut((call.query["userId"] ?: stop(400)) to item.id) { UserData() }
            d.played = true
            d.playCount += 1
            d.positionTicks = 0
            d.lastPlayed = call.query["datePlayed"]?.let { runCatching { Instant.parse(it) }.getOrNull() } ?: Instant.now()
            json(200, JSONObject().put("Played", true))
        }
        // Only PlaybackPositionTicks is read from the body, and the last-played time is always set
        // to now. Jellyfin also applies fields such as Played and PlayCount.
        route("POST", "UserItems/{id}/UserData") { call ->
            authed(call)
            val item = items[call.params["id"]] ?: stop(404)
            val d = userData.getOrPut((call.query["userId"] ?: stop(400)) to item.id) { UserData() }
            d.positionTicks = call.json().optLong("PlaybackPositionTicks", d.positionTicks)
            d.lastPlayed = Instant.now()
            json(200, JSONObject())
        }
        for (kind in listOf("Movie", "Series")) {
            // Titles match here only by a shared provider id, with name and year ignored, unlike
            // Jellyfin's provider search, which also searches by name.
            route("POST", "Items/RemoteSearch/$kind") { call ->
                authed(call)
                val wanted = call.json().optJSONObject("SearchInfo")?.optJSONObject("ProviderIds") ?: JSONObject()
                val hits = catalog.filter { (ids, _, _) ->
                    wanted.keys().asSequence().any { k -> ids.optString(k).isNotEmpty() && ids.optString(k) == wanted.optString(k) }
                }
                json(200, JSONArray(hits.map { (ids, name, year) -> JSONObject().put("Name", name).put("ProductionYear", year).put("ProviderIds", ids) }))
            }
        }
        route("POST", "Items/RemoteSearch/Apply/{id}") { call ->
            authed(call)
            val item = items[call.params["id"]] ?: stop(404)
            val body = call.json()
            item.providerIds = body.optJSONObject("ProviderIds") ?: item.providerIds
            body.optString("Name").takeIf { it.isNotEmpty() }?.let { item.name = it }
            empty(204)
        }
        // The earliest unplayed episode is returned without UserData. Jellyfin returns the episode
        // after the last one played, with the user's data.
        route("GET", "Shows/NextUp") { call ->
            authed(call)
            val userId = call.query["userId"]
            val next = items.values.filter { it.seriesId == call.query["seriesId"] }
                .sortedWith(compareBy({ it.season }, { it.episode }))
                .firstOrNull { userData[userId to it.id]?.played != true }
            json(200, JSONObject().put("Items", JSONArray(listOfNotNull(next?.let { itemJson(it, null) }))))
        }
    }
}

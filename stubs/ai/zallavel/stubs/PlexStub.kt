/*
 * Stand-in for Plex: plex.tv (PIN sign-in, the account, its server resources, friend shares) and
 * one Plex Media Server (library sections, items, episodes, clear logos, search, scan, match, timeline,
 * scrobble, continue watching), on one loopback port. In-memory state that the requests change: a
 * PIN the test approves returns a token, a scan lists the files put on its disk, a scrobbled item
 * shows as watched, a share the friend accepted reads as accepted.
 */
package ai.zallavel.stubs

import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class PlexStub(
    /** The folder of the server's Movies section. */
    moviesFolder: String = "/media/movies",
    /** The folder of the server's TV Shows section. */
    showsFolder: String = "/media/tv",
) : MediaStubServer("plex-stub") {

    /** The plex.tv account token a signed-in user holds. */
    val accountToken: String = "plex-account-" + UUID.randomUUID().toString().take(8)

    /** The token the server's resource entry hands out. */
    val serverToken: String = "plex-server-" + UUID.randomUUID().toString().take(8)

    val machineId: String = "stub-machine-" + UUID.randomUUID().toString().take(8)
    val accountId = 4242
    val username = "plexuser"

    private class Pin(val id: Int, val code: String, var authToken: String? = null)

    /** One title or episode in the library; [guids] are `tmdb://`, `tvdb://`, `imdb://` ids. */
    class Item(
        val ratingKey: String,
        val section: String,
        val type: String,
        var title: String,
        val year: Int?,
        var guids: MutableList<String>,
        val file: String?,
        val parentRatingKey: String? = null,
        val season: Int? = null,
        val episode: Int? = null,
        var viewCount: Int = 0,
        var viewOffset: Int = 0,
        var lastViewedAt: Long? = null,
        val duration: Int = 3_600_000,
        val addedAt: Long = System.currentTimeMillis() / 1000,
        /** The title's clear-logo artwork (a PNG), or null when it has none. */
        var clearLogo: ByteArray? = null,
    )

    /** A file on the server's disk, not in the library until a scan of its folder. */
    class DiskFile(val path: String, val title: String, val year: Int?, val tmdbId: Int?, val season: Int? = null, val episode: Int? = null)

    /** What Plex's agent would offer for a TMDB id, for `matches`. */
    class AgentTitle(val tmdbId: Int, val name: String, val year: Int?)

    /** A friend share of the server's [sectionIds]; [acceptedAt] (epoch seconds) is 0 until the friend accepts. */
    class Share(val email: String, val username: String, val sectionIds: List<Int>, var acceptedAt: Long = 0)

    private val pins = HashMap<Int, Pin>()
    private var nextPin = 100
    private var nextKey = 1000
    private var nextShare = 1
    val items = LinkedHashMap<String, Item>()
    private val disk = ArrayList<DiskFile>()
    private val agent = ArrayList<AgentTitle>()
    val sections = listOf(
        Triple("1", "movie", "Movies") to moviesFolder.trimEnd('/'),
        Triple("2", "show", "TV Shows") to showsFolder.trimEnd('/'),
    )
    /** Friend shares by id. */
    val shares = LinkedHashMap<String, Share>()

    init {
        plexTvRoutes()
        serverRoutes()
        start()
    }

    // ── test's own calls ──

    /** The user approves PINs on plex.tv as soon as they are shown (before the first poll). */
    @Volatile var approveOnCreate = false

    /** The user approves the PIN with this code on plex.tv. */
    fun approvePin(code: String) = synchronized(lock) { pins.values.first { it.code == code }.authToken = accountToken }

    /** The friend invited as [email] accepts the share on plex.tv. */
    fun acceptShare(email: String) = synchronized(lock) {
        shares.values.first { it.email.equals(email, ignoreCase = true) }.acceptedAt = System.currentTimeMillis() / 1000
    }

    /** Puts a file on the server's disk; it shows in the library after a scan of its folder. */
    fun putFile(file: DiskFile) = synchronized(lock) { disk.add(file) }

    /** Puts a title straight into the library (already scanned); returns its rating key. */
    fun addMovie(title: String, year: Int?, tmdbId: Int?, file: String = "${sections[0].second}/$title ($year)/$title.mkv"): String =
        synchronized(lock) { addItem("1", "movie", title, year, tmdbId, file, null, null, null).ratingKey }

    /** A show with [episodes] (season to episode) in the library; returns the show's rating key. */
    fun addShow(title: String, year: Int?, tmdbId: Int?, episodes: List<Pair<Int, Int>>): String = synchronized(lock) {
        val show = addItem("2", "show", title, year, tmdbId, null, null, null, null)
        for ((s, e) in episodes) {
            addItem("2", "episode", "Episode $e", null, null, "${sections[1].second}/$title/Season $s/$title S${s}E$e.mkv", show.ratingKey, s, e)
        }
        show.ratingKey
    }

    fun addAgentTitle(title: AgentTitle) = synchronized(lock) { agent.add(title) }

    private fun addItem(section: String, type: String, title: String, year: Int?, tmdbId: Int?, file: String?,
                        parent: String?, season: Int?, episode: Int?): Item {
        val item = Item((nextKey++).toString(), section, type, title, year,
            listOfNotNull(tmdbId?.let { "tmdb://$it" }).toMutableList(), file, parent, season, episode)
        items[item.ratingKey] = item
        return item
    }

    // ── plex.tv ──

    private fun plexTvRoutes() {
        route("POST", "api/v2/pins") {
            // PINs here never expire, and polling one needs no X-Plex-Client-Identifier header;
            // plex.tv gives each PIN an expiresIn lifetime and ties it to the client identifier
            // that created it.
            val pin = Pin(nextPin++, UUID.randomUUID().toString().take(4).uppercase())
            if (approveOnCreate) pin.authToken = accountToken
            pins[pin.id] = pin
            json(201, JSONObject().put("id", pin.id).put("code", pin.code))
        }
        route("GET", "api/v2/pins/{id}") { call ->
            val pin = pins[call.params["id"]?.toIntOrNull()] ?: stop(404)
            json(200, JSONObject().put("id", pin.id).put("code", pin.code).put("authToken", pin.authToken ?: JSONObject.NULL))
        }
        route("GET", "api/v2/user") { call ->
            account(call)
            json(200, JSONObject().put("id", accountId).put("username", username).put("email", "$username@example.com")
                .put("thumb", "https://example.com/thumb.png"))
        }
        route("GET", "api/v2/resources") { call ->
            account(call)
            val connection = JSONObject().put("uri", baseUrl).put("protocol", "http").put("address", "127.0.0.1")
                .put("port", port).put("local", true).put("relay", false)
            json(200, JSONArray().put(JSONObject().put("name", "Stub Server").put("provides", "server")
                .put("clientIdentifier", machineId).put("owned", true).put("accessToken", serverToken)
                .put("connections", JSONArray().put(connection))))
        }
        route("GET", "api/servers/{mid}") { call ->
            account(call)
            val sectionXml = sections.joinToString("") { (s, _) -> """<Section id="${s.first}" key="${s.first}" type="${s.second}" title="${s.third}"/>""" }
            xml(200, """<MediaContainer><Server machineIdentifier="$machineId" name="Stub Server">$sectionXml</Server></MediaContainer>""")
        }
        route("GET", "api/servers/{mid}/shared_servers") { call ->
            account(call)
            val all = sections.map { it.first.first.toInt() }
            val rows = shares.entries.joinToString("") { (id, share) ->
                val allLibraries = if (share.sectionIds.containsAll(all)) 1 else 0
                """<SharedServer id="$id" email="${share.email}" username="${share.username}" acceptedAt="${share.acceptedAt}" allLibraries="$allLibraries"/>"""
            }
            xml(200, "<MediaContainer>$rows</MediaContainer>")
        }
        route("POST", "api/servers/{mid}/shared_servers") { call ->
            account(call)
            val shared = call.json().optJSONObject("shared_server")
            val email = shared?.optString("invited_email").orEmpty()
            if (email.isEmpty()) stop(400, "invited_email required")
            if (shares.values.any { it.email == email }) stop(422, "already shared")
            val ids = shared?.optJSONArray("library_section_ids")?.let { a -> (0 until a.length()).map { a.getInt(it) } }.orEmpty()
            shares[(nextShare++).toString()] = Share(email, email.substringBefore('@'), ids)
            json(200, JSONObject().put("invited_email", email))
        }
        route("DELETE", "api/servers/{mid}/shared_servers/{id}") { call ->
            account(call)
            if (shares.remove(call.params["id"]) == null) stop(404)
            json(200)
        }
    }

    private fun tokenOf(call: Call) = call.header("X-Plex-Token") ?: call.query["X-Plex-Token"]

    /** plex.tv takes the account token, and the owned server's access token, which is the owner's. */
    private fun account(call: Call) {
        val token = tokenOf(call)
        if (token != accountToken && token != serverToken) stop(401, "Unauthorized")
    }

    private fun serverAuth(call: Call) {
        val token = tokenOf(call)
        if (token != serverToken && token != accountToken) stop(401, "Unauthorized")
    }

    // ── the media server ──

    private fun container(metadata: List<Item>, key: String = "Metadata"): Answer = json(200,
        JSONObject().put("MediaContainer", JSONObject().put("size", metadata.size).put(key, JSONArray(metadata.map(::itemJson)))))

    private fun itemJson(item: Item): JSONObject {
        val o = JSONObject().put("ratingKey", item.ratingKey).put("key", "/library/metadata/${item.ratingKey}")
            .put("type", item.type).put("title", item.title).put("addedAt", item.addedAt).put("duration", item.duration)
            .put("Guid", JSONArray(item.guids.map { JSONObject().put("id", it) }))
        item.year?.let { o.put("year", it) }
        if (item.clearLogo != null) {
            o.put("Image", JSONArray().put(JSONObject().put("type", "clearLogo").put("url", "/library/metadata/${item.ratingKey}/clearLogo")))
        }
        if (item.type == "show") {
            val leaves = items.values.filter { it.parentRatingKey == item.ratingKey }
            o.put("leafCount", leaves.size).put("viewedLeafCount", leaves.count { it.viewCount > 0 })
            leaves.mapNotNull { it.lastViewedAt }.maxOrNull()?.let { o.put("lastViewedAt", it) }
        } else {
            if (item.viewCount > 0) o.put("viewCount", item.viewCount)
            if (item.viewOffset > 0) o.put("viewOffset", item.viewOffset)
            item.lastViewedAt?.let { o.put("lastViewedAt", it) }
        }
        item.file?.let { o.put("Media", JSONArray().put(JSONObject().put("Part", JSONArray().put(JSONObject().put("file", it))))) }
        if (item.type == "episode") {
            val show = items[item.parentRatingKey]
            o.put("grandparentRatingKey", item.parentRatingKey).put("grandparentTitle", show?.title)
                .put("parentIndex", item.season).put("index", item.episode)
            show?.let { o.put("grandparentGuid", it.guids.firstOrNull()) }
        }
        return o
    }

    private fun serverRoutes() {
        route("GET", "library/sections") { call ->
            serverAuth(call)
            val dirs = sections.map { (s, path) ->
                JSONObject().put("key", s.first).put("type", s.second).put("title", s.third).put("uuid", "section-${s.first}")
                    .put("Location", JSONArray().put(JSONObject().put("path", path)))
            }
            json(200, JSONObject().put("MediaContainer", JSONObject().put("Directory", JSONArray(dirs))))
        }
        route("GET", "library/sections/{key}/all") { call ->
            serverAuth(call)
            val section = call.params["key"]
            // Only types 1, 2 and 4 are known here; any other, including 3, which Plex uses for
            // seasons, falls back to all non-episode items, as an absent type does.
            val type = when (call.query["type"]) { "1" -> "movie"; "2" -> "show"; "4" -> "episode"; else -> null }
            var list = items.values.filter { it.section == section && if (type != null) it.type == type else it.type != "episode" }
            // Only unwatched=0 filters, keeping watched titles; unwatched=1, which Plex answers
            // with unwatched titles only, is ignored here.
            if (call.query["unwatched"] == "0") list = list.filter { watched(it) }
            container(list)
        }
        route("GET", "library/sections/{key}/search") { call ->
            serverAuth(call)
            val q = call.query["query"].orEmpty().lowercase()
            val type = when (call.query["type"]) { "1" -> "movie"; "2" -> "show"; else -> null }
            container(items.values.filter {
                it.section == call.params["key"] && it.type != "episode" && (type == null || it.type == type) &&
                    it.title.lowercase().contains(q)
            })
        }
        route("GET", "library/sections/{key}/refresh") { call ->
            serverAuth(call)
            val folder = call.query["path"]
            val section = call.params["key"]!!
            val root = sections.first { it.first.first == section }.second
            // The scan finishes before the answer is sent and takes title, year and TMDB id
            // straight from the disk file, whereas Plex answers a refresh at once, scans in the
            // background and identifies files through its agents.
            val found = disk.filter { f -> f.path.startsWith(folder ?: root) }
            for (f in found) {
                disk.remove(f)
                if (f.season != null && f.episode != null) {
                    val show = items.values.firstOrNull { it.type == "show" && it.title == f.title }
                        ?: addItem(section, "show", f.title, f.year, f.tmdbId, null, null, null, null)
                    addItem(section, "episode", "Episode ${f.episode}", null, null, f.path, show.ratingKey, f.season, f.episode)
                } else {
                    addItem(section, "movie", f.title, f.year, f.tmdbId, f.path, null, null, null)
                }
            }
            empty(200)
        }
        route("GET", "library/metadata/{rk}") { call ->
            serverAuth(call)
            container(listOf(items[call.params["rk"]] ?: stop(404)))
        }
        route("GET", "library/metadata/{rk}/clearLogo") { call ->
            serverAuth(call)
            val logo = items[call.params["rk"]]?.clearLogo ?: stop(404)
            Answer(200, "", "image/png", logo)
        }
        route("GET", "library/metadata/{rk}/allLeaves") { call ->
            serverAuth(call)
            val show = items[call.params["rk"]] ?: stop(404)
            container(episodesOf(show.ratingKey))
        }
        route("GET", "library/metadata/{rk}/children") { call ->
            serverAuth(call)
            val show = items[call.params["rk"]] ?: stop(404)
            // Seasons are built on the fly with keys like 1000-s1 that no other route finds, so
            // /library/metadata on one gives 404; in Plex seasons are library items of their own
            // with numeric rating keys.
            val seasons = episodesOf(show.ratingKey).mapNotNull { it.season }.distinct().map { s ->
                JSONObject().put("ratingKey", "${show.ratingKey}-s$s").put("index", s).put("parentIndex", s)
            }
            json(200, JSONObject().put("MediaContainer", JSONObject().put("Metadata", JSONArray(seasons))))
        }
        route("GET", "library/metadata/{rk}/onDeck") { call ->
            serverAuth(call)
            val show = items[call.params["rk"]] ?: stop(404)
            val next = episodesOf(show.ratingKey).firstOrNull { !watched(it) } ?: stop(404)
            container(listOf(next))
        }
        route("GET", "library/metadata/{rk}/matches") { call ->
            serverAuth(call)
            items[call.params["rk"]] ?: stop(404)
            // Only a title of the form tmdb-<id> finds anything here, whereas Plex's matches
            // searches its agents by the title text given.
            val wanted = call.query["title"].orEmpty().removePrefix("tmdb-").toIntOrNull()
            val results = agent.filter { it.tmdbId == wanted }.map { a ->
                JSONObject().put("guid", "plex://agent/tmdb-${a.tmdbId}").put("name", a.name).put("year", a.year)
            }
            json(200, JSONObject().put("MediaContainer", JSONObject().put("SearchResult", JSONArray(results))))
        }
        route("PUT", "library/metadata/{rk}/match") { call ->
            serverAuth(call)
            val item = items[call.params["rk"]] ?: stop(404)
            val tmdb = call.query["guid"].orEmpty().substringAfter("tmdb-", "").toIntOrNull() ?: stop(400, "unknown guid")
            item.guids = (item.guids.filterNot { it.startsWith("tmdb://") } + "tmdb://$tmdb").toMutableList()
            call.query["name"]?.let { item.title = it }
            empty(200)
        }
        route("GET", "hubs/continueWatching/items") { call ->
            serverAuth(call)
            container(items.values.filter { it.type != "show" && it.viewOffset > 0 && !watched(it) })
        }
        route("GET", ":/timeline") { call ->
            serverAuth(call)
            val item = items[call.query["ratingKey"]] ?: stop(404)
            // Progress never marks an item watched in this stub, however near the end it is, and
            // only :/scrobble raises viewCount, while Plex counts an item as watched once playback
            // passes most of it.
            item.viewOffset = call.query["time"]?.toIntOrNull() ?: item.viewOffset
            item.lastViewedAt = System.currentTimeMillis() / 1000
            empty(200)
        }
        route("GET", ":/progress") { call ->
            serverAuth(call)
            val item = items[call.query["key"]] ?: stop(404)
            item.viewOffset = call.query["time"]?.toIntOrNull() ?: item.viewOffset
            item.lastViewedAt = System.currentTimeMillis() / 1000
            empty(200)
        }
        route("GET", ":/scrobble") { call ->
            serverAuth(call)
            val item = items[call.query["key"]] ?: stop(404)
            // Scrobbling a show's key only bumps the show's own count, which watched() ignores for
            // shows, so its episodes stay unwatched; Plex marks every episode of a scrobbled show
            // watched.
            item.viewCount += 1
            item.viewOffset = 0
            item.lastViewedAt = System.currentTimeMillis() / 1000
            empty(200)
        }
        route("GET", ":/unscrobble") { call ->
            serverAuth(call)
            val item = items[call.query["key"]] ?: stop(404)
            item.viewCount = 0
            empty(200)
        }
    }

    private fun episodesOf(showKey: String) =
        items.values.filter { it.parentRatingKey == showKey }.sortedWith(compareBy({ it.season }, { it.episode }))

    private fun watched(item: Item): Boolean =
        if (item.type == "show") episodesOf(item.ratingKey).any { it.viewCount > 0 } else item.viewCount > 0
}

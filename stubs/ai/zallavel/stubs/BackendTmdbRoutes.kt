/*
 * Part of the backend stand-in (BackendStub): the TMDB proxy (`v1/renamer/tmdb/...`), the ratings
 * look-up (`v1/ratings/{imdbId}`), the curated lists' preview, catalogue and look-up routes, and
 * the analytics routes. The proxy answers in TMDB v3 shapes from a small in-memory catalogue that
 * tests and the example fill through [tmdbCatalogue]; the routes really search, filter and page it.
 */
package ai.zallavel.stubs

import java.text.Normalizer
import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject

/** What the TMDB proxy knows. Rows are TMDB v3 JSON (movie and tv details, people, ...). */
class TmdbCatalogue {
    /**
     * Keeps a small TMDB v3 catalogue in the stub's state under one key and serves it through
     * proxy routes that search, filter, sort and page its rows. Its list, look-up and analytics
     * routes are installed alongside. Tests fill the catalogue through tmdbCatalogue() before
     * making requests, and the TMDB routes read that same instance. Searches fold both the title
     * and the query to lowercase without diacritics. Listing routes turn detail rows into search
     * rows and cut them into pages of 20.
     */
    val movies = LinkedHashMap<Int, JSONObject>()
    val shows = LinkedHashMap<Int, JSONObject>()
    /** Season details by "tvId/season", each with its `episodes`. */
    val seasons = HashMap<String, JSONObject>()
    /** Episode group details by group id, each with its `groups` (ordered seasons of episodes). */
    val episodeGroups = HashMap<String, JSONObject>()
    val people = LinkedHashMap<Int, JSONObject>()
    val keywords = LinkedHashMap<Int, String>()
    val companies = LinkedHashMap<Int, JSONObject>()
    val networks = LinkedHashMap<Int, JSONObject>()
    val genres = mutableMapOf("movie" to JSONArray(), "tv" to JSONArray())
    val providers = mutableMapOf("movie" to JSONArray(), "tv" to JSONArray())
    val certifications = mutableMapOf("movie" to JSONObject(), "tv" to JSONObject())
    val languages = JSONArray()
    val countries = JSONArray()
    /** Reviews by "movie/id" or "tv/id". */
    val reviews = HashMap<String, MutableList<JSONObject>>()
    /** Logo images by "movie/id" or "tv/id". */
    val logos = HashMap<String, MutableList<JSONObject>>()
    /** IMDb, Rotten Tomatoes and Metacritic scores by IMDb id. */
    val ratings = HashMap<String, JSONObject>()

    fun addMovie(movie: JSONObject) = movie.also { movies[it.getInt("id")] = it }
    fun addShow(show: JSONObject) = show.also { shows[it.getInt("id")] = it }
    fun addSeason(tvId: Int, season: JSONObject) = season.also { seasons["$tvId/${it.getInt("season_number")}"] = it }
}

fun BackendStub.tmdbCatalogue(): TmdbCatalogue = state("tmdb.catalogue") { TmdbCatalogue() }

/** Analytics batches and filename reports as received. */
fun BackendStub.analyticsEvents(): MutableList<JSONObject> = state("analytics.events") { ArrayList<JSONObject>() }
fun BackendStub.reportedFilenames(): MutableList<JSONObject> = state("analytics.filenames") { ArrayList<JSONObject>() }

private const val P = "v1/renamer/tmdb"
private const val PAGE_SIZE = 20

private fun fold(s: String): String =
    Normalizer.normalize(s, Normalizer.Form.NFD).replace(Regex("\\p{M}+"), "").lowercase()

private fun JSONArray?.objects(): List<JSONObject> = (0 until (this?.length() ?: 0)).mapNotNull { this?.optJSONObject(it) }
private fun JSONArray?.ints(): List<Int> = (0 until (this?.length() ?: 0)).mapNotNull { (this?.opt(it) as? Number)?.toInt() }

private fun titleOf(row: JSONObject) = row.optString("title").ifEmpty { row.optString("name") }
private fun dateOf(row: JSONObject) = row.optString("release_date").ifEmpty { row.optString("first_air_date") }
private fun genreIds(row: JSONObject): List<Int> =
    row.optJSONArray("genre_ids")?.ints() ?: row.optJSONArray("genres").objects().map { it.getInt("id") }

/** The search-row form of a detail row: what TMDB lists carry. */
private fun searchRow(row: JSONObject, mediaType: String?): JSONObject {
    val out = JSONObject()
    for (key in listOf("id", "title", "original_title", "name", "original_name", "release_date", "first_air_date",
        "poster_path", "backdrop_path", "overview", "vote_count", "vote_average", "popularity", "original_language", "origin_country")) {
        if (row.has(key)) out.put(key, row.get(key))
    }
    out.put("genre_ids", JSONArray(genreIds(row)))
    mediaType?.let { out.put("media_type", it) }
    return out
}

/** One TMDB page of [rows]. */
private fun page(rows: List<JSONObject>, call: BackendStub.Call): BackendStub.Reply {
    val page = call.query["page"]?.toIntOrNull()?.coerceAtLeast(1) ?: 1
    val pages = maxOf(1, (rows.size + PAGE_SIZE - 1) / PAGE_SIZE)
    return reply(200, JSONObject().put("page", page).put("total_pages", pages).put("total_results", rows.size)
        .put("results", JSONArray(rows.drop((page - 1) * PAGE_SIZE).take(PAGE_SIZE))))
}

private fun matches(row: JSONObject, query: String): Boolean {
    val q = fold(query.trim())
    return q.isNotEmpty() && listOf("title", "original_title", "name", "original_name").any { fold(row.optString(it)).contains(q) }
}

/** Rows a discover call selects: genres (all of a comma list), language, providers, vote floor, date ceiling. */
private fun discover(rows: Collection<JSONObject>, call: BackendStub.Call, dateQuery: String, dateKey: String): List<JSONObject> {
    val q = call.query
    // Only commas split the genre list here. A pipe-separated OR list such as "28|12" fails
    // toIntOrNull and is dropped, so no genre filter applies at all, whereas TMDB reads pipes as
    // OR.
    val genres = q["with_genres"]?.split(',')?.mapNotNull { it.trim().toIntOrNull() }.orEmpty()
    val providers = q["with_watch_providers"]?.split('|', ',')?.mapNotNull { it.trim().toIntOrNull() }.orEmpty()
    return rows
        .filter { r -> genreIds(r).containsAll(genres) }
        .filter { r -> q["with_original_language"]?.let { it == r.optString("original_language") } ?: true }
        .filter { r -> providers.isEmpty() || r.optJSONArray("watch_provider_ids").ints().any { it in providers } }
        .filter { r -> q["vote_count.gte"]?.toIntOrNull()?.let { r.optInt("vote_count") >= it } ?: true }
        .filter { r -> q["$dateQuery.lte"]?.let { r.optString(dateKey).isNotEmpty() && r.optString(dateKey) <= it } ?: true }
        .sortedByDescending { r -> if (q["sort_by"] == "vote_average.desc") r.optDouble("vote_average", 0.0) else r.optDouble("popularity", 0.0) }
}

fun BackendStub.installTmdbRoutes() {
    val c = tmdbCatalogue()
    fun kind(call: BackendStub.Call) = call.params.getValue("media")
    fun title(media: String, id: Int): JSONObject? = if (media == "movie") c.movies[id] else c.shows[id]
    fun id(call: BackendStub.Call, name: String = "id") = call.params.getValue(name).toIntOrNull() ?: refuse(404, "Not Found")
    fun detail(media: String, call: BackendStub.Call): BackendStub.Reply {
        val row = title(media, id(call)) ?: refuse(404, "The resource you requested could not be found.")
        val out = JSONObject(row.toString())
        if (call.query["orgo_ratings"] == "1") {
            val imdb = row.optString("imdb_id").ifEmpty { row.optJSONObject("external_ids")?.optString("imdb_id").orEmpty() }
            c.ratings[imdb]?.let { out.put("orgo_ratings", it) }
        }
        return reply(200, out)
    }

    route("GET", "$P/search/movie") { call ->
        val year = call.query["year"]
        page(c.movies.values.filter { matches(it, call.query["query"].orEmpty()) }
            .filter { year == null || it.optString("release_date").startsWith(year) }.map { searchRow(it, null) }, call)
    }
    route("GET", "$P/search/tv") { call ->
        val year = call.query["first_air_date_year"]
        page(c.shows.values.filter { matches(it, call.query["query"].orEmpty()) }
            .filter { year == null || it.optString("first_air_date").startsWith(year) }.map { searchRow(it, null) }, call)
    }
    route("GET", "$P/search/multi") { call ->
        val q = call.query["query"].orEmpty()
        page(c.movies.values.filter { matches(it, q) }.map { searchRow(it, "movie") } +
            c.shows.values.filter { matches(it, q) }.map { searchRow(it, "tv") } +
            c.people.values.filter { matches(it, q) }.map { JSONObject(it.toString()).put("media_type", "person") }, call)
    }
    route("GET", "$P/search/person") { call -> page(c.people.values.filter { matches(it, call.query["query"].orEmpty()) }, call) }
    route("GET", "$P/search/keyword") { call ->
        val q = fold(call.query["query"].orEmpty())
        page(c.keywords.filter { fold(it.value).contains(q) }.map { JSONObject().put("id", it.key).put("name", it.value) }, call)
    }
    route("GET", "$P/search/company") { call -> page(c.companies.values.filter { matches(it, call.query["query"].orEmpty()) }, call) }

    route("GET", "$P/movie/{id}") { call -> detail("movie", call) }
    route("GET", "$P/tv/{id}") { call -> detail("tv", call) }
    route("GET", "$P/tv/{id}/season/{n}") { call ->
        reply(200, c.seasons["${id(call)}/${call.params["n"]}"] ?: refuse(404, "The resource you requested could not be found."))
    }
    route("GET", "$P/tv/{id}/season/{n}/episode/{e}") { call ->
        val season = c.seasons["${id(call)}/${call.params["n"]}"] ?: refuse(404, "Not Found")
        reply(200, season.optJSONArray("episodes").objects().firstOrNull { it.optInt("episode_number").toString() == call.params["e"] }
            ?: refuse(404, "Not Found"))
    }
    route("GET", "$P/tv/{id}/episode_groups") { call ->
        val show = c.shows[id(call)] ?: refuse(404, "Not Found")
        reply(200, JSONObject().put("id", show.getInt("id")).put("results", show.optJSONObject("episode_groups")?.optJSONArray("results") ?: JSONArray()))
    }
    route("GET", "$P/tv/episode_group/{groupId}") { call ->
        reply(200, c.episodeGroups[call.params.getValue("groupId")] ?: refuse(404, "The resource you requested could not be found."))
    }
    route("GET", "$P/tv/{id}/alternative_titles") { call ->
        val show = c.shows[id(call)] ?: refuse(404, "Not Found")
        reply(200, JSONObject().put("id", show.getInt("id")).put("results", show.optJSONArray("alternative_titles") ?: JSONArray()))
    }
    route("GET", "$P/tv/{id}/external_ids") { call ->
        reply(200, c.shows[id(call)]?.optJSONObject("external_ids") ?: refuse(404, "Not Found"))
    }
    route("GET", "$P/genre/{media}/list") { call -> reply(200, JSONObject().put("genres", c.genres[kind(call)] ?: JSONArray())) }
    // The window segment (day or week) is ignored in this stub, which ranks every movie and show
    // by popularity alone; TMDB returns a different list for each window.
    route("GET", "$P/trending/{media}/{window}") { call ->
        val media = kind(call)
        val rows = (if (media != "tv") c.movies.values.map { searchRow(it, "movie") } else emptyList()) +
            (if (media != "movie") c.shows.values.map { searchRow(it, "tv") } else emptyList())
        page(rows.sortedByDescending { it.optDouble("popularity", 0.0) }, call)
    }
    route("GET", "$P/discover/movie") { call -> page(discover(c.movies.values, call, "primary_release_date", "release_date").map { searchRow(it, null) }, call) }
    route("GET", "$P/discover/tv") { call -> page(discover(c.shows.values, call, "first_air_date", "first_air_date").map { searchRow(it, null) }, call) }
    route("GET", "$P/movie/now_playing") { call ->
        val today = LocalDate.now()
        page(c.movies.values.filter { m ->
            val date = runCatching { LocalDate.parse(m.optString("release_date")) }.getOrNull()
            date != null && !date.isAfter(today) && date.isAfter(today.minusDays(NOW_PLAYING_DAYS))
        }.map { searchRow(it, null) }, call)
    }
    route("GET", "$P/tv/on_the_air") { call ->
        page(c.shows.values.filter { it.optBoolean("in_production") }.map { searchRow(it, null) }, call)
    }
    for (media in listOf("movie", "tv")) {
        route("GET", "$P/$media/{id}/recommendations") { call ->
            val base = title(media, id(call)) ?: refuse(404, "Not Found")
            val genres = genreIds(base)
            val pool = if (media == "movie") c.movies.values else c.shows.values
            page(pool.filter { it !== base && genreIds(it).any { g -> g in genres } }.map { searchRow(it, media) }, call)
        }
        route("GET", "$P/$media/{id}/reviews") { call ->
            title(media, id(call)) ?: refuse(404, "Not Found")
            page(c.reviews["$media/${id(call)}"].orEmpty(), call)
        }
        route("GET", "$P/$media/{id}/images") { call ->
            title(media, id(call)) ?: refuse(404, "Not Found")
            val wanted = call.query["include_image_language"]?.split(',')?.map { if (it == "null") "" else it }
            val logos = c.logos["$media/${id(call)}"].orEmpty()
                .filter { wanted == null || it.optString("iso_639_1") in wanted }
            // Only logos are returned, with no backdrops or posters, unlike TMDB's images
            // endpoint, which carries all three.
            reply(200, JSONObject().put("id", id(call)).put("logos", JSONArray(logos)))
        }
    }
    route("GET", "$P/collection/{id}") { call ->
        val cid = id(call)
        val parts = c.movies.values.filter { it.optJSONObject("belongs_to_collection")?.optInt("id") == cid }
        if (parts.isEmpty()) refuse(404, "Not Found")
        val info = parts.first().getJSONObject("belongs_to_collection")
        reply(200, JSONObject().put("id", cid).put("name", info.optString("name"))
            .put("parts", JSONArray(parts.map { searchRow(it, "movie") })))
    }
    route("GET", "$P/person/{id}") { call -> reply(200, c.people[id(call)] ?: refuse(404, "Not Found")) }
    route("GET", "$P/person/{id}/combined_credits") { call ->
        val pid = id(call)
        fun credits(rows: Collection<JSONObject>, media: String) = rows.mapNotNull { row ->
            row.optJSONObject("credits")?.optJSONArray("cast").objects().firstOrNull { it.optInt("id") == pid }
                ?.let { searchRow(row, media).put("character", it.optString("character")) }
        }
        // Only cast entries are built, from each title's credits.cast, with no crew list, unlike
        // TMDB's combined credits, which also return crew.
        reply(200, JSONObject().put("id", pid).put("cast", JSONArray(credits(c.movies.values, "movie") + credits(c.shows.values, "tv"))))
    }
    route("GET", "$P/find/{externalId}") { call ->
        val ext = call.params.getValue("externalId")
        val source = call.query["external_source"] ?: "imdb_id"
        fun has(row: JSONObject) = row.optString(source) == ext || row.optJSONObject("external_ids")?.optString(source) == ext ||
            row.optJSONObject("external_ids")?.optInt(source)?.toString() == ext
        // Only movie and TV matches are returned here, with no person, episode or season result
        // arrays, which TMDB's find endpoint also includes.
        reply(200, JSONObject()
            .put("movie_results", JSONArray(c.movies.values.filter(::has).map { searchRow(it, "movie") }))
            .put("tv_results", JSONArray(c.shows.values.filter(::has).map { searchRow(it, "tv") })))
    }
    route("GET", "$P/watch/providers/{media}") { call -> reply(200, JSONObject().put("results", c.providers[kind(call)] ?: JSONArray())) }
    route("GET", "$P/certification/{media}/list") { call ->
        reply(200, JSONObject().put("certifications", c.certifications[kind(call)] ?: JSONObject()))
    }
    route("GET", "$P/configuration/languages") { reply(200, c.languages) }
    route("GET", "$P/configuration/countries") { reply(200, c.countries) }
    route("GET", "$P/keyword/{id}") { call ->
        val kid = id(call)
        reply(200, JSONObject().put("id", kid).put("name", c.keywords[kid] ?: refuse(404, "Not Found")))
    }
    route("GET", "$P/company/{id}") { call -> reply(200, c.companies[id(call)] ?: refuse(404, "Not Found")) }
    route("GET", "$P/network/{id}") { call -> reply(200, c.networks[id(call)] ?: refuse(404, "Not Found")) }
    route("GET", "v1/ratings/{imdbId}") { call ->
        call.user()
        reply(200, c.ratings[call.params.getValue("imdbId")] ?: refuse(404, "No ratings"))
    }

    installListLookupRoutes()
    installAnalyticsRoutes()
}

/** The curated lists' preview, catalogue, keyword and network look-up routes. */
private fun BackendStub.installListLookupRoutes() {
    val c = tmdbCatalogue()
    route("POST", "v1/lists/preview") { call ->
        call.user()
        val body = call.json()
        val filter = body.optJSONObject("filter") ?: refuse(422, "filter is required")
        val type = filter.optString("media_type", "all")
        val include = filter.optJSONObject("genres")?.optJSONArray("include").ints()
        val exclude = filter.optJSONObject("genres")?.optJSONArray("exclude").ints()
        val ratingMin = filter.optJSONObject("rating")?.opt("min") as? Number
        val ratingMax = filter.optJSONObject("rating")?.opt("max") as? Number
        if (ratingMin != null && ratingMax != null && ratingMin.toDouble() > ratingMax.toDouble()) refuse(422, "rating.min is above rating.max")
        val rows = listCatalogue()
            .filter { type == "all" || it.optString("media_type") == type }
            .filter { r -> val g = r.optJSONArray("genre_ids").ints(); (include.isEmpty() || g.any { it in include }) && g.none { it in exclude } }
            .filter { r -> ratingMin == null || r.optDouble("vote_average", 0.0) >= ratingMin.toDouble() }
            .filter { r -> filter.optInt("votes_min", 0) <= r.optInt("vote_count", Int.MAX_VALUE) }
            .sortedByDescending { it.optDouble("vote_average", 0.0) }
        val cap = if (body.optBoolean("full")) filter.optInt("max_items", 100) else minOf(PREVIEW_ROWS, filter.optInt("max_items", 100))
        val items = rows.take(cap).mapIndexed { i, r -> JSONObject(r.toString()).put("rank", i + 1) }
        reply(200, JSONObject().put("total_results", rows.size).put("items", JSONArray(items)).put("count", minOf(rows.size, filter.optInt("max_items", 100))))
    }
    route("GET", "v1/lists/catalogue") { call ->
        call.user()
        val tags = JSONArray(listOf("anime", "biography", "holiday").map { JSONObject().put("slug", it).put("label", it.replaceFirstChar(Char::uppercase)) })
        reply(200, JSONObject().put("tag_genres", JSONObject().put("movie", tags).put("tv", tags).put("all", tags)).put("external_ratings", true))
    }
    route("POST", "v1/lists/lookup/keywords") { call ->
        call.user()
        val terms = call.json().optString("text").split(',').map { it.trim() }.filter { it.isNotEmpty() }
        reply(200, JSONObject().put("results", JSONArray(terms.map { term ->
            val hits = c.keywords.filter { fold(it.value).contains(fold(term)) }.map { JSONObject().put("id", it.key).put("name", it.value) }
            val exact = hits.firstOrNull { fold(it.getString("name")) == fold(term) }
            JSONObject().put("term", term).put("match", exact ?: JSONObject.NULL).put("options", JSONArray(if (exact == null) hits else emptyList()))
        })))
    }
    route("GET", "v1/lists/lookup/networks") { call ->
        call.user()
        val q = fold(call.query["query"].orEmpty())
        reply(200, JSONObject().put("results", JSONArray(c.networks.values.filter { fold(it.optString("name")).contains(q) }
            .map { JSONObject().put("id", it.getInt("id")).put("name", it.optString("name")).put("country", it.optString("origin_country")) })))
    }
}

/** `POST v1/analytics/batch` and `POST v1/analytics/report-filenames`. */
private fun BackendStub.installAnalyticsRoutes() {
    route("POST", "v1/analytics/batch") { call ->
        val events = call.json().optJSONArray("events") ?: refuse(422, "events is required")
        if (events.length() > ANALYTICS_BATCH_LIMIT) refuse(413, "Batch too large")
        analyticsEvents().addAll(events.objects())
        reply(200, JSONObject().put("accepted", events.length()))
    }
    route("POST", "v1/analytics/report-filenames") { call ->
        val body = call.json()
        val rows = body.optJSONArray("filenames").objects()
        if (rows.isEmpty()) refuse(422, "filenames is required")
        rows.forEach { reportedFilenames().add(JSONObject(it.toString()).put("client_id", body.optString("client_id"))) }
        reply(200, JSONObject().put("accepted", rows.size))
    }
}

private const val NOW_PLAYING_DAYS = 45L
private const val PREVIEW_ROWS = 40
private const val ANALYTICS_BATCH_LIMIT = 100

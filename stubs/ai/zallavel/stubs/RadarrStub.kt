/*
 * Stand-in for Radarr (API v3), the movie manager the app drives through arr.RadarrService: the
 * library (lookup, add, list, edit, delete), searches and grabs that put releases in the queue,
 * the queue with removal and blocklist, history, parse, file records, and the shared settings of
 * ArrStubServer. In-memory state that requests change; what TMDB knows and what the indexers offer
 * are seeded by the caller (knowMovie, offerRelease).
 */
package ai.zallavel.stubs

import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps the library, queue and history in memory; releases come only from offerRelease seeds, and
 * a download finishes only when importDownload is called, whereas Radarr asks real indexers and
 * imports from its download client.
 */
class RadarrStub(apiKey: String = "radarr-stub-key") : ArrStubServer("Radarr", apiKey, "/api/v3") {

    /** Movies TMDB knows, by TMDB id: what `movie/lookup/tmdb` finds. */
    private val catalogue = LinkedHashMap<Int, JSONObject>()
    /** Releases the indexers offer, by TMDB id. */
    private val offers = LinkedHashMap<Int, MutableList<JSONObject>>()

    val movies = Table()
    val queue = Table()
    val history = Table()
    val movieFiles = Table()
    /** Source titles Radarr will not grab again. */
    val blocklist: MutableList<String> = ArrayList()

    init {
        installCommonRoutes()
        config["naming"] = JSONObject().put("id", 1).put("renameMovies", false)
            .put("standardMovieFormat", "{Movie Title} ({Release Year})").put("movieFolderFormat", "{Movie Title} ({Release Year})")
            .put("colonReplacementFormat", "delete").put("replaceIllegalCharacters", true)
        config["mediamanagement"] = JSONObject().put("id", 1).put("autoRenameFolders", false)
        config["downloadclient"] = JSONObject().put("id", 1).put("enableCompletedDownloadHandling", true)
        installMovieRoutes()
        installQueueAndHistoryRoutes()
        start()
    }

    // ── seeding ──

    fun knowMovie(tmdbId: Int, title: String, year: Int) = synchronized(lock) {
        catalogue[tmdbId] = JSONObject().put("tmdbId", tmdbId).put("title", title).put("year", year)
            .put("titleSlug", ArrStubServer.norm(title)).put("images", JSONArray())
    }

    /** An indexer release for the movie; returns its guid. */
    fun offerRelease(
        tmdbId: Int, title: String, size: Long = 4_000_000_000L, seeders: Int = 50,
        customFormatScore: Int = 100, rejections: List<String> = emptyList(), language: String = "English",
    ): String = synchronized(lock) {
        val guid = "guid-$tmdbId-${offers.values.sumOf { it.size } + 1}"
        offers.getOrPut(tmdbId) { ArrayList() } += JSONObject()
            .put("guid", guid).put("title", title).put("indexerId", 1).put("indexer", "StubIndexer")
            .put("size", size).put("seeders", seeders).put("customFormatScore", customFormatScore)
            .put("rejections", JSONArray(rejections)).put("rejected", rejections.isNotEmpty())
            .put("languages", JSONArray().put(JSONObject().put("name", language)))
            .put("quality", JSONObject().put("quality", JSONObject().put("name", "Bluray-1080p")))
        guid
    }

    /** Finishes a queued download into [path]: the row leaves the queue, the movie has its file. */
    fun importDownload(queueId: Int, path: String) = synchronized(lock) {
        val row = queue.rows.remove(queueId) ?: error("no queue row $queueId")
        val movie = movies[row.getInt("movieId")] ?: error("no movie")
        movie.put("hasFile", true).put("sizeOnDisk", row.optLong("size"))
        movieFiles.insert(JSONObject().put("movieId", movie.getInt("id")).put("path", path))
        record("downloadFolderImported", movie, row.optString("title"), row.optString("downloadId"),
            JSONObject().put("droppedPath", row.optString("outputPath")).put("importedPath", path))
    }

    // ── movies ──

    private fun movieJson(lookup: JSONObject): JSONObject = JSONObject(lookup.toString())
        .put("hasFile", false).put("isAvailable", true).put("status", "released").put("sizeOnDisk", 0)
        .put("runtime", 120).put("originalLanguage", JSONObject().put("id", 1).put("name", "English"))

    private fun installMovieRoutes() {
        route("GET", "movie/lookup/tmdb") { c ->
            val known = catalogue[c.int("tmdbId")] ?: return@route notFound()
            val inLibrary = movies.rows.values.firstOrNull { it.optInt("tmdbId") == known.getInt("tmdbId") }
            ok(inLibrary ?: known)
        }
        route("GET", "movie") { c ->
            val tmdbId = c.int("tmdbId")
            ok(JSONArray(movies.rows.values.filter { tmdbId == null || it.optInt("tmdbId") == tmdbId }))
        }
        route("POST", "movie") { c ->
            val body = c.json()
            val tmdbId = body.optInt("tmdbId")
            if (movies.rows.values.any { it.optInt("tmdbId") == tmdbId }) {
                return@route badRequest("This movie has already been added (MovieExistsValidator)")
            }
            if (body.optString("rootFolderPath").isBlank() || !body.has("qualityProfileId")) {
                return@route badRequest("Root folder and quality profile are required")
            }
            val movie = movies.insert(movieJson(body))
            val search = body.optJSONObject("addOptions")?.optBoolean("searchForMovie") == true
            if (search && movie.optBoolean("monitored", true)) searchMovie(movie)
            created(movie)
        }
        route("GET", "movie/{id}") { c -> movies[c.id()]?.let(::ok) ?: notFound() }
        route("PUT", "movie/{id}") { c ->
            val current = movies[c.id()] ?: return@route notFound()
            val sent = c.json()
            for (key in sent.keys()) current.put(key, sent.get(key))
            Reply(202, current.toString())
        }
        route("DELETE", "movie/{id}") { c ->
            val removed = movies.rows.remove(c.id()) ?: return@route notFound()
            // Query parameters such as deleteFiles and addImportExclusion are ignored here, though
            // Radarr honours them; the movie's moviefile rows also stay.
            queue.rows.values.removeIf { it.optInt("movieId") == removed.getInt("id") }
            ok("")
        }
        route("POST", "command") { c ->
            val body = c.json()
            when (body.optString("name")) {
                "MoviesSearch" -> {
                    val ids = body.optJSONArray("movieIds") ?: JSONArray()
                    for (i in 0 until ids.length()) movies[ids.getInt(i)]?.let(::searchMovie)
                }
                "RefreshMonitoredDownloads", "RescanMovie" -> Unit
                else -> return@route badRequest("Unknown command")
            }
            // RescanMovie and RefreshMonitoredDownloads change nothing here, whereas Radarr
            // rescans the movie folder or polls the download clients; the reply always says queued
            // and carries no command id.
            created(JSONObject().put("name", body.optString("name")).put("status", "queued"))
        }
        route("GET", "moviefile") { c ->
            ok(JSONArray(movieFiles.rows.values.filter { it.optInt("movieId") == c.int("movieId") }))
        }
        route("DELETE", "moviefile/{id}") { c ->
            val file = movieFiles.rows.remove(c.id()) ?: return@route notFound()
            movies[file.getInt("movieId")]?.put("hasFile", false)
            ok("")
        }
        route("GET", "release") { c ->
            val movie = movies[c.int("movieId") ?: -1] ?: return@route notFound()
            ok(JSONArray(releasesFor(movie)))
        }
        route("POST", "release") { c ->
            val body = c.json()
            val movie = movies[body.optInt("movieId")] ?: return@route notFound()
            val release = releasesFor(movie).firstOrNull { it.optString("guid") == body.optString("guid") }
                ?: return@route notFound()
            grab(movie, release)
            ok(release)
        }
        route("GET", "parse") { c ->
            val title = c.query["title"].orEmpty()
            // Only a title followed by a 19xx or 20xx year is recognised, far narrower than
            // Radarr's parser; without a year, the text before the last dot is taken as the title.
            val match = Regex("""^(.+?)[ ._(\[]+((?:19|20)\d{2})\b""").find(title)
            val parsedTitle = match?.groupValues?.get(1)?.replace('.', ' ')?.trim() ?: title.substringBeforeLast('.')
            val year = match?.groupValues?.get(2)?.toInt()
            val movie = movies.rows.values.firstOrNull {
                ArrStubServer.norm(it.optString("title")) == ArrStubServer.norm(parsedTitle) &&
                    (year == null || it.optInt("year") == year)
            }
            val result = JSONObject().put("parsedMovieInfo", JSONObject().put("movieTitle", parsedTitle).putOpt("year", year))
            movie?.let { result.put("movie", JSONObject().put("id", it.getInt("id")).put("tmdbId", it.getInt("tmdbId")).put("title", it.getString("title"))) }
            ok(result)
        }
    }

    /** The indexers' releases for the movie, with blocklisted ones rejected. */
    private fun releasesFor(movie: JSONObject): List<JSONObject> =
        offers[movie.optInt("tmdbId")].orEmpty().map { offer ->
            if (offer.optString("title") in blocklist) JSONObject(offer.toString()).put("rejected", true)
                .put("rejections", JSONArray().put("Release is blocklisted"))
            else offer
        }

    /** A search grabs the first release that is not rejected, as Radarr's automatic search does. */
    private fun searchMovie(movie: JSONObject) {
        if (queue.rows.values.any { it.optInt("movieId") == movie.getInt("id") }) return
        // Picks the first unrejected release in the order offerRelease added them, with none of
        // the ranking by quality, custom format score or seeders that Radarr applies.
        releasesFor(movie).firstOrNull { !it.optBoolean("rejected") }?.let { grab(movie, it) }
    }

    private fun grab(movie: JSONObject, release: JSONObject) {
        // The id is derived from the guid's hash, whereas Radarr takes the download id from the
        // download client.
        val downloadId = "DL" + release.optString("guid").hashCode().toUInt().toString(16).uppercase()
        queue.insert(
            JSONObject().put("movieId", movie.getInt("id")).put("title", release.optString("title"))
                .put("status", "downloading").put("size", release.optLong("size")).put("sizeleft", release.optLong("size"))
                .put("timeleft", "01:00:00").put("downloadId", downloadId).put("trackedDownloadStatus", "ok")
                .put("trackedDownloadState", "downloading").put("statusMessages", JSONArray()).put("added", now())
                .put("downloadClientHasPostImportCategory", false)
                .put("movie", JSONObject().put("id", movie.getInt("id")).put("title", movie.optString("title"))
                    .put("year", movie.optInt("year")).put("tmdbId", movie.optInt("tmdbId"))
                    .put("monitored", movie.optBoolean("monitored", true)).put("hasFile", movie.optBoolean("hasFile"))),
        )
        record("grabbed", movie, release.optString("title"), downloadId, JSONObject())
    }

    private fun record(event: String, movie: JSONObject, sourceTitle: String, downloadId: String?, data: JSONObject) {
        history.insert(
            JSONObject().put("movieId", movie.getInt("id")).put("eventType", event).put("date", now())
                .put("sourceTitle", sourceTitle).putOpt("downloadId", downloadId).put("data", data)
                .put("movie", JSONObject().put("id", movie.getInt("id")).put("tmdbId", movie.optInt("tmdbId"))
                    .put("title", movie.optString("title")).put("year", movie.optInt("year"))),
        )
    }

    // ── queue and history ──

    private fun page(rows: List<JSONObject>, c: Call, defaultSize: Int): JSONObject {
        val page = c.int("page") ?: 1
        val size = c.int("pageSize") ?: defaultSize
        val slice = rows.drop((page - 1) * size).take(size)
        return JSONObject().put("page", page).put("pageSize", size).put("totalRecords", rows.size).put("records", JSONArray(slice))
    }

    private fun installQueueAndHistoryRoutes() {
        route("GET", "queue") { c -> ok(page(queue.rows.values.toList(), c, 20)) }
        route("DELETE", "queue/{id}") { c ->
            val row = queue.rows.remove(c.id()) ?: return@route notFound()
            if (c.bool("blocklist")) blocklist += row.optString("title")
            movies[row.optInt("movieId")]?.let { movie ->
                if (c.bool("blocklist")) record("downloadFailed", movie, row.optString("title"), row.optString("downloadId"), JSONObject())
                if (c.bool("blocklist") && !c.bool("skipRedownload")) searchMovie(movie)
            }
            ok("")
        }
        route("GET", "history") { c ->
            ok(page(history.rows.values.sortedByDescending { it.optString("date") + "%08d".format(it.getInt("id")) }, c, 20))
        }
        route("GET", "history/movie") { c ->
            ok(JSONArray(history.rows.values.filter { it.optInt("movieId") == c.int("movieId") }.reversed()))
        }
        route("POST", "history/failed/{id}") { c ->
            val rec = history[c.id()] ?: return@route notFound()
            blocklist += rec.optString("sourceTitle")
            movies[rec.optInt("movieId")]?.let { record("downloadFailed", it, rec.optString("sourceTitle"), rec.optString("downloadId"), JSONObject()) }
            ok("")
        }
    }
}

/*
 * Stand-in for Sonarr (API v3), the series manager the app drives through arr.SonarrService: series
 * lookup, add, list, edit and delete; episodes and their monitoring; episode, season and series
 * searches and grabs that put releases in the queue; the queue with removal and blocklist; history;
 * parse; episode files and the rescan that finds them on disk; release profiles; language
 * profiles; and the shared settings of ArrStubServer. In-memory state that requests change; what
 * TVDB knows and what the indexers offer are seeded by the caller (knowSeries, offerRelease).
 */
package ai.zallavel.stubs

import java.io.File
import java.time.Instant
import java.time.temporal.ChronoUnit
import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps series, episodes, files, queue and history in memory; catalogue data and releases come
 * only from knowSeries and offerRelease, and an episode gets a file only through importDownload or
 * the RescanSeries command, whereas Sonarr uses TVDB metadata, real indexers and its download
 * client.
 */
class SonarrStub(apiKey: String = "sonarr-stub-key") : ArrStubServer("Sonarr", apiKey, "/api/v3") {

    /** Series TVDB knows, by TVDB id, with their episode counts per season. */
    private val catalogue = LinkedHashMap<Int, Pair<JSONObject, Map<Int, Int>>>()
    /** Releases the indexers offer, by "tvdbId:season:episode". */
    private val offers = LinkedHashMap<String, MutableList<JSONObject>>()

    val series = Table()
    val episodes = Table()
    val episodeFiles = Table()
    val queue = Table()
    val history = Table()
    val releaseProfiles = Table()
    val languageProfiles = Table()
    val blocklist: MutableList<String> = ArrayList()

    init {
        installCommonRoutes()
        config["naming"] = JSONObject().put("id", 1).put("renameEpisodes", false)
            .put("standardEpisodeFormat", "{Series Title} - S{season:00}E{episode:00}")
            .put("seriesFolderFormat", "{Series Title}").put("seasonFolderFormat", "Season {season}")
        config["mediamanagement"] = JSONObject().put("id", 1)
        config["downloadclient"] = JSONObject().put("id", 1).put("enableCompletedDownloadHandling", true)
        languageProfiles.insert(JSONObject().put("name", "English"))
        crud("releaseprofile", releaseProfiles)
        route("GET", "languageprofile") { ok(languageProfiles.all()) }
        installSeriesRoutes()
        installEpisodeRoutes()
        installQueueAndHistoryRoutes()
        start()
    }

    // ── seeding ──

    /** A series TVDB knows; [seasons] maps season number to its episode count (all aired). */
    fun knowSeries(tvdbId: Int, tmdbId: Int, title: String, year: Int, seasons: Map<Int, Int>) = synchronized(lock) {
        catalogue[tvdbId] = JSONObject().put("tvdbId", tvdbId).put("tmdbId", tmdbId).put("title", title)
            .put("year", year).put("titleSlug", ArrStubServer.norm(title)).put("images", JSONArray())
            .put("seasons", JSONArray(seasons.keys.map { JSONObject().put("seasonNumber", it).put("monitored", true) })) to seasons
    }

    /** An indexer release for one episode; returns its guid. */
    fun offerRelease(tvdbId: Int, season: Int, episode: Int, title: String, seeders: Int = 50): String = synchronized(lock) {
        val guid = "guid-$tvdbId-$season-$episode-${offers.values.sumOf { it.size } + 1}"
        offers.getOrPut("$tvdbId:$season:$episode") { ArrayList() } += JSONObject()
            .put("guid", guid).put("title", title).put("indexerId", 1).put("indexer", "StubIndexer")
            .put("size", 1_500_000_000L).put("seeders", seeders).put("customFormatScore", 100)
            .put("rejections", JSONArray()).put("rejected", false).put("fullSeason", false).put("seasonNumber", season)
            .put("languages", JSONArray().put(JSONObject().put("name", "English")))
            .put("quality", JSONObject().put("quality", JSONObject().put("name", "WEBDL-1080p")))
        guid
    }

    /** Finishes a queued download into [path]: the row leaves the queue and the episode has its file. */
    fun importDownload(queueId: Int, path: String) = synchronized(lock) {
        val row = queue.rows.remove(queueId) ?: error("no queue row $queueId")
        val episode = episodes[row.getInt("episodeId")] ?: error("no episode")
        val file = episodeFiles.insert(JSONObject().put("seriesId", episode.getInt("seriesId")).put("path", path))
        episode.put("hasFile", true).put("episodeFileId", file.getInt("id"))
        record("downloadFolderImported", episode, row.optString("title"), row.optString("downloadId"),
            JSONObject().put("droppedPath", row.optString("outputPath")).put("importedPath", path))
    }

    // ── series ──

    private fun installSeriesRoutes() {
        route("GET", "series/lookup") { c ->
            val term = c.query["term"].orEmpty()
            val found = when {
                term.startsWith("tvdb:") -> catalogue[term.removePrefix("tvdb:").toIntOrNull()]?.first
                term.startsWith("tmdb:") -> catalogue.values.map { it.first }
                    .firstOrNull { it.optInt("tmdbId") == term.removePrefix("tmdb:").toIntOrNull() }
                else -> catalogue.values.map { it.first }.firstOrNull { ArrStubServer.norm(it.optString("title")).contains(ArrStubServer.norm(term)) }
            }
            // Returns at most one series, while Sonarr's lookup returns every candidate match for
            // a term.
            ok(JSONArray(listOfNotNull(found)))
        }
        route("GET", "series") { c ->
            val tvdbId = c.int("tvdbId")
            ok(JSONArray(series.rows.values.filter { tvdbId == null || it.optInt("tvdbId") == tvdbId }.map(::withStatistics)))
        }
        route("POST", "series") { c ->
            val body = c.json()
            val tvdbId = body.optInt("tvdbId")
            val known = catalogue[tvdbId] ?: return@route badRequest("Unknown TVDB id")
            if (series.rows.values.any { it.optInt("tvdbId") == tvdbId }) {
                return@route badRequest("This series has already been added (SeriesExistsValidator)")
            }
            if (body.optString("rootFolderPath").isBlank() || !body.has("qualityProfileId")) {
                return@route badRequest("Root folder and quality profile are required")
            }
            val added = series.insert(body.put("status", "continuing").put("genres", JSONArray()).put("sizeOnDisk", 0))
            if (!added.has("path")) added.put("path", added.getString("rootFolderPath").trimEnd('/') + "/" + added.getString("title"))
            val options = body.optJSONObject("addOptions") ?: JSONObject()
            // Only the monitor value none is told apart; Sonarr's other choices, such as future,
            // missing, existing or firstSeason, all monitor every episode here.
            val monitor = options.optString("monitor", "all") != "none" && added.optBoolean("monitored", true)
            // Every episode gets this same air date a week back and the title Episode N, unlike
            // Sonarr, which takes both from its metadata.
            val aired = Instant.now().minus(7, ChronoUnit.DAYS).toString()
            for ((season, count) in known.second) for (number in 1..count) {
                episodes.insert(
                    JSONObject().put("seriesId", added.getInt("id")).put("seasonNumber", season).put("episodeNumber", number)
                        .put("title", "Episode $number").put("airDateUtc", aired).put("hasFile", false)
                        .put("monitored", monitor).put("episodeFileId", 0),
                )
            }
            if (options.optBoolean("searchForMissingEpisodes")) {
                episodesOf(added.getInt("id")).filter { it.optBoolean("monitored") }.forEach(::searchEpisode)
            }
            created(withStatistics(added))
        }
        route("GET", "series/{id}") { c -> series[c.id()]?.let { ok(withStatistics(it)) } ?: notFound() }
        route("PUT", "series/{id}") { c ->
            val current = series[c.id()] ?: return@route notFound()
            val sent = c.json()
            for (key in sent.keys()) if (key != "statistics") current.put(key, sent.get(key))
            Reply(202, withStatistics(current).toString())
        }
        route("DELETE", "series/{id}") { c ->
            series.rows.remove(c.id()) ?: return@route notFound()
            // deleteFiles and addImportListExclusion are ignored, and the series' episode files
            // and history rows stay.
            episodes.rows.values.removeIf { it.optInt("seriesId") == c.id() }
            queue.rows.values.removeIf { it.optInt("seriesId") == c.id() }
            ok("")
        }
        route("POST", "command") { c ->
            val body = c.json()
            when (body.optString("name")) {
                "EpisodeSearch" -> {
                    val ids = body.optJSONArray("episodeIds") ?: JSONArray()
                    for (i in 0 until ids.length()) episodes[ids.getInt(i)]?.let(::searchEpisode)
                }
                "SeasonSearch" -> episodesOf(body.optInt("seriesId"))
                    .filter { it.optInt("seasonNumber") == body.optInt("seasonNumber") && it.optBoolean("monitored") }
                    .forEach(::searchEpisode)
                "SeriesSearch" -> episodesOf(body.optInt("seriesId")).filter { it.optBoolean("monitored") }.forEach(::searchEpisode)
                "RescanSeries" -> rescan(body.optInt("seriesId"))
                "RefreshMonitoredDownloads" -> Unit
                else -> return@route badRequest("Unknown command")
            }
            created(JSONObject().put("name", body.optString("name")).put("status", "queued"))
        }
        route("GET", "parse") { c ->
            val title = c.query["title"].orEmpty()
            // Only SxxEyy names are parsed; daily and absolute-numbered titles, which Sonarr
            // understands, give an empty object.
            val m = Regex("""^(.+?)[ ._-]+S(\d{1,2})E(\d{1,3})""", RegexOption.IGNORE_CASE).find(title)
                ?: return@route ok(JSONObject())
            val name = m.groupValues[1].replace('.', ' ').trim()
            val found = series.rows.values.firstOrNull { ArrStubServer.norm(it.optString("title")) == ArrStubServer.norm(name) }
            val result = JSONObject().put(
                "parsedEpisodeInfo",
                JSONObject().put("seriesTitle", name).put("seasonNumber", m.groupValues[2].toInt())
                    .put("episodeNumbers", JSONArray().put(m.groupValues[3].toInt())).put("absoluteEpisodeNumbers", JSONArray()),
            )
            found?.let { result.put("series", JSONObject().put("id", it.getInt("id")).put("tmdbId", it.optInt("tmdbId")).put("title", it.optString("title"))) }
            ok(result)
        }
    }

    /**
     * A disk scan of the series folder: files gone from disk stop being episode files, and a video
     * file named `SxxEyy` under the folder becomes its episode's file.
     */
    private fun rescan(seriesId: Int) {
        val folder = File(series[seriesId]?.optString("path") ?: return)
        for (file in episodeFiles.rows.values.filter { it.optInt("seriesId") == seriesId && !File(it.optString("path")).exists() }) {
            episodeFiles.rows.remove(file.getInt("id"))
            episodesOf(seriesId).filter { it.optInt("episodeFileId") == file.getInt("id") }.forEach { it.put("hasFile", false).put("episodeFileId", 0) }
        }
        // Only mkv, mp4 and avi count as video, a smaller set than Sonarr accepts.
        for (video in folder.walk().filter { it.isFile && it.extension in setOf("mkv", "mp4", "avi") }) {
            val (season, number) = Regex("S(\\d+)E(\\d+)", RegexOption.IGNORE_CASE).find(video.name)?.destructured ?: continue
            val episode = episodesOf(seriesId).firstOrNull {
                it.optInt("seasonNumber") == season.toInt() && it.optInt("episodeNumber") == number.toInt() && !it.optBoolean("hasFile")
            } ?: continue
            val file = episodeFiles.insert(JSONObject().put("seriesId", seriesId).put("path", video.path))
            episode.put("hasFile", true).put("episodeFileId", file.getInt("id"))
        }
    }

    private fun episodesOf(seriesId: Int): List<JSONObject> = episodes.rows.values.filter { it.optInt("seriesId") == seriesId }

    private fun withStatistics(s: JSONObject): JSONObject {
        val eps = episodesOf(s.getInt("id"))
        // sizeOnDisk is always 0, though Sonarr sums the sizes of the episode files.
        return JSONObject(s.toString()).put(
            "statistics",
            JSONObject().put("episodeFileCount", eps.count { it.optBoolean("hasFile") })
                .put("episodeCount", eps.count { it.optBoolean("monitored") }).put("totalEpisodeCount", eps.size)
                .put("sizeOnDisk", 0),
        )
    }

    // ── episodes ──

    private fun installEpisodeRoutes() {
        route("GET", "episode") { c -> ok(JSONArray(episodesOf(c.int("seriesId") ?: -1))) }
        route("GET", "episode/{id}") { c -> episodes[c.id()]?.let(::ok) ?: notFound() }
        route("PUT", "episode/monitor") { c ->
            val body = c.json()
            val ids = body.optJSONArray("episodeIds") ?: JSONArray()
            val changed = (0 until ids.length()).mapNotNull { episodes[ids.getInt(it)] }
            changed.forEach { it.put("monitored", body.optBoolean("monitored")) }
            Reply(202, JSONArray(changed).toString())
        }
        route("GET", "episodefile") { c -> ok(JSONArray(episodeFiles.rows.values.filter { it.optInt("seriesId") == c.int("seriesId") })) }
        route("DELETE", "episodefile/{id}") { c ->
            episodeFiles.rows.remove(c.id()) ?: return@route notFound()
            episodes.rows.values.filter { it.optInt("episodeFileId") == c.id() }.forEach { it.put("hasFile", false).put("episodeFileId", 0) }
            ok("")
        }
        route("GET", "release") { c ->
            val episode = episodes[c.int("episodeId") ?: -1] ?: return@route notFound()
            ok(JSONArray(releasesFor(episode)))
        }
        route("POST", "release") { c ->
            val guid = c.json().optString("guid")
            for (episode in episodes.rows.values) {
                val release = releasesFor(episode).firstOrNull { it.optString("guid") == guid } ?: continue
                grab(episode, release)
                return@route ok(release)
            }
            notFound()
        }
    }

    private fun releasesFor(episode: JSONObject): List<JSONObject> {
        val s = series[episode.optInt("seriesId")] ?: return emptyList()
        return offers["${s.optInt("tvdbId")}:${episode.optInt("seasonNumber")}:${episode.optInt("episodeNumber")}"].orEmpty()
            .map { offer ->
                if (offer.optString("title") in blocklist) JSONObject(offer.toString()).put("rejected", true)
                    .put("rejections", JSONArray().put("Release is blocklisted"))
                else offer
            }
    }

    private fun searchEpisode(episode: JSONObject) {
        if (queue.rows.values.any { it.optInt("episodeId") == episode.getInt("id") }) return
        episode.put("lastSearchTime", now())
        // Takes the first unrejected single-episode release in offer order, without Sonarr's
        // ranking by quality, score or seeders and without season packs.
        releasesFor(episode).firstOrNull { !it.optBoolean("rejected") }?.let { grab(episode, it) }
    }

    private fun grab(episode: JSONObject, release: JSONObject) {
        val s = series[episode.getInt("seriesId")] ?: return
        // The id is derived from the guid's hash, whereas Sonarr takes the download id from the
        // download client.
        val downloadId = "DL" + release.optString("guid").hashCode().toUInt().toString(16).uppercase()
        queue.insert(
            JSONObject().put("seriesId", s.getInt("id")).put("episodeId", episode.getInt("id"))
                .put("title", release.optString("title")).put("status", "downloading")
                .put("size", release.optLong("size")).put("sizeleft", release.optLong("size")).put("timeleft", "00:30:00")
                .put("downloadId", downloadId).put("trackedDownloadStatus", "ok").put("trackedDownloadState", "downloading")
                .put("statusMessages", JSONArray()).put("added", now()).put("downloadClientHasPostImportCategory", false)
                .put("episode", JSONObject().put("seasonNumber", episode.getInt("seasonNumber"))
                    .put("episodeNumber", episode.getInt("episodeNumber")).put("title", episode.optString("title")))
                .put("series", JSONObject().put("id", s.getInt("id")).put("title", s.optString("title")).put("tvdbId", s.optInt("tvdbId"))),
        )
        record("grabbed", episode, release.optString("title"), downloadId, JSONObject())
    }

    private fun record(event: String, episode: JSONObject, sourceTitle: String, downloadId: String?, data: JSONObject) {
        val s = series[episode.getInt("seriesId")]
        history.insert(
            JSONObject().put("seriesId", episode.getInt("seriesId")).put("episodeId", episode.getInt("id"))
                .put("eventType", event).put("date", now()).put("sourceTitle", sourceTitle).putOpt("downloadId", downloadId)
                .put("data", data)
                .put("series", JSONObject().put("id", episode.getInt("seriesId")).put("tvdbId", s?.optInt("tvdbId") ?: 0)
                    .put("title", s?.optString("title") ?: "").put("year", s?.optInt("year") ?: 0))
                .put("episode", JSONObject().put("id", episode.getInt("id")).put("seasonNumber", episode.getInt("seasonNumber"))
                    .put("episodeNumber", episode.getInt("episodeNumber")).put("title", episode.optString("title"))),
        )
    }

    // ── queue and history ──

    private fun page(rows: List<JSONObject>, c: Call, defaultSize: Int): JSONObject {
        val page = c.int("page") ?: 1
        val size = c.int("pageSize") ?: defaultSize
        return JSONObject().put("page", page).put("pageSize", size).put("totalRecords", rows.size)
            .put("records", JSONArray(rows.drop((page - 1) * size).take(size)))
    }

    private fun installQueueAndHistoryRoutes() {
        route("GET", "queue") { c -> ok(page(queue.rows.values.toList(), c, 20)) }
        route("DELETE", "queue/{id}") { c ->
            val row = queue.rows.remove(c.id()) ?: return@route notFound()
            // Blocklisting here starts no new search, whereas Sonarr by default searches for the
            // episode again unless skipRedownload is set.
            if (c.bool("blocklist")) {
                blocklist += row.optString("title")
                episodes[row.optInt("episodeId")]?.let { record("downloadFailed", it, row.optString("title"), row.optString("downloadId"), JSONObject()) }
            }
            ok("")
        }
        route("GET", "history") { c ->
            ok(page(history.rows.values.sortedByDescending { it.optString("date") + "%08d".format(it.getInt("id")) }, c, 20))
        }
        route("GET", "history/series") { c ->
            ok(JSONArray(history.rows.values.filter { it.optInt("seriesId") == c.int("seriesId") }.reversed()))
        }
        route("POST", "history/failed/{id}") { c ->
            val rec = history[c.id()] ?: return@route notFound()
            blocklist += rec.optString("sourceTitle")
            episodes[rec.optInt("episodeId")]?.let { record("downloadFailed", it, rec.optString("sourceTitle"), rec.optString("downloadId"), JSONObject()) }
            ok("")
        }
    }
}

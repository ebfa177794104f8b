package ai.zallavel.core.arr

import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.rename.CoordinatorSonarrConnection
import ai.zallavel.core.rename.CoordinatorSonarrServiceSeam
import ai.zallavel.core.rename.RenameSonarrConnection
import ai.zallavel.core.rename.SonarrServiceSeam
import ai.zallavel.core.secure.SecureStore
import ai.zallavel.core.settings.SettingsStore
import java.io.IOException
import java.time.Instant
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.delay
import okhttp3.Dispatcher
import okhttp3.OkHttpClient
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The app's Sonarr client (API v3): the series library, episodes and their monitoring, searches,
 * the download queue, history, and the anime tagging and dub release profile. Built like
 * [RadarrService] on [MediaServerServiceBase], which holds the API key, the HTTP helpers and the
 * TRaSH-Guides sync.
 */
class SonarrService(
    secure: SecureStore,
    client: OkHttpClient? = null,
    apiKeySource: ((String) -> String?)? = null,
    private val settings: SettingsStore? = null,
) : MediaServerServiceBase("com.orgo.sonarr", secure, client, apiKeySource), CoordinatorSonarrServiceSeam, SonarrServiceSeam {

    override val expectedAppName: String get() = "Sonarr"

    /** Whether Sonarr still holds a series: a 404 on `series/{id}` means it was deleted there. */
    enum class SeriesState { PRESENT, GONE }

    /** What the anime check ([detectAnime]) reads from TMDB about a show. */
    data class TvAnimeFacts(
        val name: String?,
        val originCountry: List<String>?,
        val genreNames: List<String>?,
        val isLikelyAnime: Boolean,
    )

    /**
     * Client for interactive searches: one request per host at a time, with the search timeout
     * (indexer searches can run for minutes). A client passed to the constructor is used as is.
     */
    private val searchSession: OkHttpClient =
        client ?: OkHttpClient.Builder()
            .dispatcher(Dispatcher().apply { maxRequestsPerHost = 1 })
            .connectTimeout(SEARCH_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .readTimeout(SEARCH_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .writeTimeout(SEARCH_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .build()

    // ── Requests ─────────────────────────────────────────────────────

    /** One authed call to `/api/v3[path]`; the response comes back whatever its status. */
    private suspend fun call(
        connection: SonarrConnection,
        path: String,
        method: String = "GET",
        query: List<Pair<String, String?>> = emptyList(),
        json: Any? = null,
        timeoutSeconds: Long? = null,
    ): ArrResponse {
        val apiKey = getAPIKey(connection.id)
        val u = url(connection.serverURL, "/api/v3$path", query) ?: throw IntegrationError.InvalidURL
        return send(request(u, apiKey, method, json, timeoutSeconds))
    }

    /** [call], but a non-2xx answer throws [IntegrationError.ConnectionFailed]. */
    private suspend fun callOk(
        connection: SonarrConnection,
        path: String,
        method: String = "GET",
        query: List<Pair<String, String?>> = emptyList(),
        json: Any? = null,
    ): ArrResponse {
        val r = call(connection, path, method, query, json)
        if (!r.isSuccess) {
            AppLogger.debug("Sonarr $method $path failed (HTTP ${r.status})")
            throw IntegrationError.ConnectionFailed
        }
        return r
    }

    private suspend fun command(connection: SonarrConnection, body: JSONObject): ArrResponse =
        call(connection, "/command", "POST", json = body)

    // ── Profiles and folders ─────────────────────────────────────────

    suspend fun fetchQualityProfiles(connection: SonarrConnection): List<QualityProfile> =
        fetchQualityProfiles(serverURL = connection.serverURL, connectionId = connection.id)

    suspend fun fetchRootFolders(connection: SonarrConnection): List<RootFolder> =
        fetchRootFolders(serverURL = connection.serverURL, connectionId = connection.id)

    /**
     * Sonarr v3's language profiles. Sonarr v4 dropped them and answers 404, which gives null
     * (no language profile to choose) rather than an error.
     */
    suspend fun fetchLanguageProfiles(connection: SonarrConnection): List<LanguageProfile>? {
        val r = call(connection, "/languageprofile")
        if (r.status == 404) return null
        if (!r.isSuccess) throw IntegrationError.ConnectionFailed
        return decoded { JSONArray(r.body).objects().map(LanguageProfile::fromJson) }
    }

    // ── Series ───────────────────────────────────────────────────────

    suspend fun fetchAllSeries(connection: SonarrConnection): List<SonarrSeries> {
        val r = callOk(connection, "/series")
        return decoded { JSONArray(r.body).objects().map(SonarrSeries::fromJson) }
    }

    suspend fun fetchSeries(seriesId: Int, connection: SonarrConnection): SonarrSeries {
        val r = callOk(connection, "/series/$seriesId")
        return decoded { SonarrSeries.fromJson(JSONObject(r.body)) }
    }

    /** [SeriesState.GONE] only on a 404; any other failure throws, so an outage is not read as a deletion. */
    suspend fun seriesState(seriesId: Int, connection: SonarrConnection): SeriesState {
        val r = call(connection, "/series/$seriesId")
        return when {
            r.status == 404 -> SeriesState.GONE
            r.isSuccess -> SeriesState.PRESENT
            else -> throw IntegrationError.ConnectionFailed
        }
    }

    /** The Sonarr id of the series with this TMDB id, or null when Sonarr does not hold it. */
    suspend fun findSeriesId(tmdbId: Int, connection: SonarrConnection): Int? =
        fetchAllSeries(connection).firstOrNull { it.tmdbId == tmdbId }?.id

    /** The TVDB id Sonarr's lookup gives for a TMDB id (Sonarr adds series by TVDB id). */
    suspend fun lookupTvdbId(tmdbId: Int, connection: SonarrConnection): Int? {
        val r = callOk(connection, "/series/lookup", query = listOf("term" to "tmdb:$tmdbId"))
        return decoded { JSONArray(r.body).objects() }
            .firstNotNullOfOrNull { it.optIntOrNull("tvdbId")?.takeIf { id -> id > 0 } }
    }

    /** The library state of the series with this TVDB id; null when Sonarr does not hold it. */
    suspend fun fetchSeriesStatus(tvdbId: Int, connection: SonarrConnection): SonarrSeriesStatus? {
        val r = callOk(connection, "/series", query = listOf("tvdbId" to tvdbId.toString()))
        val raw = decoded { JSONArray(r.body).objects() }
            .firstOrNull { it.optIntOrNull("tvdbId") == tvdbId } ?: return null
        val series = decoded { SonarrSeries.fromJson(raw) }
        // Sonarr v3 keeps the counts under "statistics"; older answers carry them at the top.
        val stats = raw.optJSONObject("statistics")
        fun count(key: String, top: Int?): Int = stats?.optIntOrNull(key) ?: top ?: 0
        return SonarrSeriesStatus(
            sonarrId = series.id,
            tvdbId = series.tvdbId,
            title = series.title,
            episodeFileCount = count("episodeFileCount", series.episodeFileCount),
            episodeCount = count("episodeCount", series.episodeCount),
            totalEpisodeCount = count("totalEpisodeCount", series.totalEpisodeCount),
            monitored = series.monitored,
            status = series.status ?: "unknown",
            sizeOnDisk = stats?.optLongOrNull("sizeOnDisk") ?: series.sizeOnDisk,
        )
    }

    /**
     * Adds a series to Sonarr and returns its Sonarr id.
     *
     * @param setMonitored whether the series itself is monitored.
     * @param expectedTitle the title the app knows; a lookup that resolves a clearly different
     *   series throws [IntegrationError.TitleMismatch] instead of adding the wrong show.
     * @param animePreference for anime, the "dubbed"/"subbed" tag the series gets.
     * @param monitorNone add the series with no episode monitored and no search, so the app can
     *   pick the episodes itself.
     */
    suspend fun addSeries(
        tmdbId: Int,
        tvdbId: Int,
        connection: SonarrConnection,
        isAnime: Boolean,
        setMonitored: Boolean = true,
        expectedTitle: String? = null,
        animePreference: String? = null,
        monitorNone: Boolean = false,
    ): Int? {
        val profileId = connection.defaultQualityProfileId
        val rootPath = connection.defaultRootPath
        if (profileId == null || rootPath == null) throw IntegrationError.MissingConfiguration

        val lookupResponse = callOk(connection, "/series/lookup", query = listOf("term" to "tvdb:$tvdbId"))
        val lookup = decoded {
            JSONArray(lookupResponse.body).objects().map(SonarrSeriesLookup::fromJson)
        }.firstOrNull { it.tvdbId == tvdbId } ?: throw IntegrationError.TvdbIdNotFound
        if (expectedTitle != null && !titlesAgree(expectedTitle, lookup)) {
            AppLogger.warning("Sonarr: TVDB $tvdbId resolved '${lookup.title}', expected '$expectedTitle'")
            throw IntegrationError.TitleMismatch(expectedTitle, lookup.title)
        }

        // Sonarr's registered roots; a failed fetch does not block the add.
        val roots = try {
            fetchRootFolders(connection).map { it.path }
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            emptyList()
        }
        val s = settings
        val placement = s?.let {
            SonarrSeriesPath.library(
                title = lookup.title,
                isAnime = isAnime,
                destination = if (isAnime) it.animeTargetFolder else it.seriesTargetFolder,
                filesIntoShowFolders = if (isAnime) it.autoMoveAnime && it.createSeriesSubfolderForAnime
                    else it.autoMoveSeries && it.createSeriesSubfolderForTV,
                sonarrRoots = roots,
                otherDestination = if (isAnime) it.seriesTargetFolder else it.animeTargetFolder,
            )
        }
        val root = placement?.root ?: SonarrSeriesPath.fallbackRoot(
            rootPath, isAnime, if (isAnime) s?.seriesTargetFolder else s?.animeTargetFolder, roots,
        ) ?: rootPath
        val seasonFolder = s?.let { if (isAnime) it.createSeasonSubfolderForAnime else it.createSeasonSubfolderForTV } ?: true

        val tags = (lookup.tags ?: emptyList()).toMutableList()
        if (isAnime && animePreference != null) {
            try {
                tags += getOrCreateTag(animePreference, connection.serverURL, connection.id)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                AppLogger.warning("Sonarr: could not tag '${lookup.title}' as $animePreference: ${e.describe()}")
            }
        }
        val monitorEpisodes = setMonitored && !monitorNone
        val body = lookup.copy(
            tmdbId = lookup.tmdbId ?: tmdbId,
            rootFolderPath = root,
            path = placement?.path,
            qualityProfileId = profileId,
            languageProfileId = connection.defaultLanguageProfileId ?: lookup.languageProfileId ?: 1,
            monitored = setMonitored,
            seriesType = if (isAnime) "anime" else "standard",
            seasonFolder = seasonFolder,
            tags = tags.distinct(),
            addOptions = SonarrAddOptions(
                searchForMissingEpisodes = monitorEpisodes && (connection.searchOnAdd ?: true),
                monitor = if (monitorEpisodes) connection.monitorType ?: "all" else "none",
            ),
        )
        val response = call(connection, "/series", "POST", json = body.toJson())
        handleAddResponse(response, serviceName = "Sonarr")
        val id = response.jsonObject()?.optIntOrNull("id")
        AppLogger.info("Added '${lookup.title}' (TVDB $tvdbId) to Sonarr as ${id ?: "nil"}")
        return id
    }

    /** Removes the series; 404 means it is already gone. The import-list exclusion stays off. */
    suspend fun deleteSeries(seriesId: Int, connection: SonarrConnection, deleteFiles: Boolean = false) {
        val r = call(
            connection, "/series/$seriesId", "DELETE",
            query = listOf("deleteFiles" to deleteFiles.toString(), "addImportListExclusion" to "false"),
        )
        if (r.status == 404) return
        if (!r.isSuccess) {
            AppLogger.error("Sonarr DELETE failed (HTTP ${r.status}): ${r.body.ifEmpty { "no body" }}")
            throw IntegrationError.DeleteFailed(r.status)
        }
    }

    /** Monitors the series and every season of it (the episodes follow with [remonitorAllEpisodes]). */
    suspend fun enableSeriesMonitoring(seriesId: Int, connection: SonarrConnection) {
        val raw = callOk(connection, "/series/$seriesId").jsonObject() ?: throw IntegrationError.ConnectionFailed
        raw.put("monitored", true)
        raw.optJSONArray("seasons").objects().forEach { it.put("monitored", true) }
        callOk(connection, "/series/$seriesId", "PUT", json = raw)
        AppLogger.info("Monitored '${raw.optStringOrNull("title") ?: seriesId}' in Sonarr")
    }

    /** Monitors every episode of the series. */
    suspend fun remonitorAllEpisodes(seriesId: Int, connection: SonarrConnection) {
        batchMonitorEpisodes(fetchEpisodes(seriesId, connection).map { it.id }, connection)
    }

    // ── Episodes ─────────────────────────────────────────────────────

    suspend fun fetchEpisodes(seriesId: Int, connection: SonarrConnection): List<SonarrFullEpisode> {
        val r = callOk(connection, "/episode", query = listOf("seriesId" to seriesId.toString()))
        return decoded { JSONArray(r.body).objects().map(SonarrFullEpisode::fromJson) }
    }

    suspend fun fetchEpisode(episodeId: Int, connection: SonarrConnection): SonarrFullEpisode {
        val r = callOk(connection, "/episode/$episodeId")
        return decoded { SonarrFullEpisode.fromJson(JSONObject(r.body)) }
    }

    /** The season's aired episodes that have no file, monitored or not. */
    suspend fun missingEpisodes(seriesId: Int, season: Int, connection: SonarrConnection): List<SonarrFullEpisode> {
        val now = Instant.now()
        return fetchEpisodes(seriesId, connection).filter { e ->
            e.seasonNumber == season && e.hasFile != true &&
                ArrTimestamp.date(e.airDateUtc)?.let { !it.isAfter(now) } == true
        }
    }

    private suspend fun setEpisodesMonitored(ids: List<Int>, monitored: Boolean, connection: SonarrConnection) {
        if (ids.isEmpty()) return
        callOk(
            connection, "/episode/monitor", "PUT",
            json = JSONObject().put("episodeIds", JSONArray(ids.distinct())).put("monitored", monitored),
        )
    }

    suspend fun batchMonitorEpisodes(episodeIds: List<Int>, connection: SonarrConnection) =
        setEpisodesMonitored(episodeIds, true, connection)

    suspend fun unmonitorEpisodeById(episodeId: Int, connection: SonarrConnection) =
        setEpisodesMonitored(listOf(episodeId), false, connection)

    /** Unmonitors one episode by its numbers; an episode Sonarr does not list is skipped. */
    suspend fun unmonitorEpisode(seriesId: Int, season: Int, episode: Int, connection: SonarrConnection) =
        unmonitorEpisodes(seriesId, listOf(season to episode), connection)

    /** Unmonitors the episodes named by (season, episode) pairs in one request. */
    suspend fun unmonitorEpisodes(seriesId: Int, numbers: List<Pair<Int, Int>>, connection: SonarrConnection) {
        if (numbers.isEmpty()) return
        val wanted = numbers.toSet()
        val ids = fetchEpisodes(seriesId, connection)
            .filter { (it.seasonNumber to it.episodeNumber) in wanted }.map { it.id }
        if (ids.isEmpty()) {
            AppLogger.debug("Sonarr: none of ${numbers.size} episode(s) found to unmonitor in series $seriesId")
            return
        }
        setEpisodesMonitored(ids, false, connection)
        AppLogger.info("Unmonitored ${ids.size} episode(s) in Sonarr series $seriesId")
    }

    private suspend fun findEpisode(seriesId: Int, season: Int, episode: Int, connection: SonarrConnection) =
        fetchEpisodes(seriesId, connection).firstOrNull { it.seasonNumber == season && it.episodeNumber == episode }

    /**
     * Forgets the episode's file record (after the app removed a rejected file) and monitors the
     * episode again so Sonarr searches for a replacement.
     */
    suspend fun clearEpisodeFileRecord(seriesId: Int, season: Int, episode: Int, connection: SonarrConnection) {
        val found = findEpisode(seriesId, season, episode, connection) ?: return
        val fileId = found.episodeFileId?.takeIf { it > 0 }
        if (fileId != null) {
            val r = call(connection, "/episodefile/$fileId", "DELETE")
            if (!r.isSuccess && r.status != 404) throw IntegrationError.ConnectionFailed
            AppLogger.info("Cleared Sonarr file record $fileId for series $seriesId S${season}E$episode")
        }
        setEpisodesMonitored(listOf(found.id), true, connection)
    }

    // ── Searches and grabs ───────────────────────────────────────────

    /** Searches one episode; false when Sonarr does not list it or refuses the command. */
    suspend fun triggerEpisodeSearch(seriesId: Int, season: Int, episode: Int, connection: SonarrConnection): Boolean {
        val found = findEpisode(seriesId, season, episode, connection) ?: run {
            AppLogger.debug("Sonarr: S${season}E$episode of series $seriesId not found; no episode search")
            return false
        }
        val r = command(connection, JSONObject().put("name", "EpisodeSearch").put("episodeIds", JSONArray().put(found.id)))
        if (!r.isSuccess) AppLogger.warning("Sonarr episode search refused (HTTP ${r.status}): ${r.body}")
        return r.isSuccess
    }

    suspend fun triggerSeriesSearch(seriesId: Int, connection: SonarrConnection) {
        val r = command(connection, JSONObject().put("name", "SeriesSearch").put("seriesId", seriesId))
        if (!r.isSuccess) throw IntegrationError.GrabFailed(r.status, r.body)
        AppLogger.info("Triggered Sonarr series search for series $seriesId")
    }

    suspend fun triggerSeasonSearch(seriesId: Int, season: Int, connection: SonarrConnection) {
        val r = command(
            connection,
            JSONObject().put("name", "SeasonSearch").put("seriesId", seriesId).put("seasonNumber", season),
        )
        if (!r.isSuccess) throw IntegrationError.GrabFailed(r.status, r.body)
    }

    suspend fun triggerBatchEpisodeSearch(episodeIds: List<Int>, connection: SonarrConnection) {
        if (episodeIds.isEmpty()) return
        val r = command(connection, JSONObject().put("name", "EpisodeSearch").put("episodeIds", JSONArray(episodeIds)))
        if (!r.isSuccess) throw IntegrationError.GrabFailed(r.status, r.body)
    }

    /** Interactive search for one episode on the search client (indexer searches are slow). */
    suspend fun fetchInteractiveReleasesByEpisode(episodeId: Int, connection: SonarrConnection): List<SonarrRelease> {
        val apiKey = getAPIKey(connection.id)
        val u = url(connection.serverURL, "/api/v3/release", listOf("episodeId" to episodeId.toString()))
            ?: throw IntegrationError.InvalidURL
        val r = send(request(u, apiKey, timeoutSeconds = SEARCH_TIMEOUT_SECONDS), searchSession)
        if (!r.isSuccess) throw IntegrationError.ConnectionFailed
        val json = r.jsonArray() ?: throw IntegrationError.ConnectionFailed
        return json.objects().map(SonarrRelease::fromJson)
    }

    /**
     * Asks Sonarr to download one release. As for Radarr, a failed attempt is repeated only when
     * the request provably never reached the server, so a release is never grabbed twice.
     */
    suspend fun grabRelease(guid: String, indexerId: Int, connection: SonarrConnection) {
        val body = JSONObject().put("guid", guid).put("indexerId", indexerId)
        var lastNetworkError: IOException? = null
        for (attempt in 1..GRAB_ATTEMPTS) {
            try {
                val r = call(connection, "/release", "POST", json = body)
                if (r.isSuccess) return
                AppLogger.error("Sonarr grab release failed (HTTP ${r.status}): ${r.body.take(300).ifEmpty { "no body" }}")
                throw IntegrationError.GrabFailed(r.status, r.body)
            } catch (e: IOException) {
                if (!grabWasNeverDelivered(e)) throw e
                lastNetworkError = e
                if (attempt < GRAB_ATTEMPTS) delay(500)
            }
        }
        throw lastNetworkError ?: IntegrationError.ConnectionFailed
    }

    /** Whether Sonarr's history shows a grab of this episode at or after [notBefore]. */
    suspend fun hasGrab(seriesId: Int, episodeId: Int, notBefore: Instant, connection: SonarrConnection): Boolean =
        fetchSeriesHistory(seriesId, connection).any { record ->
            record.eventType == "grabbed" && record.episodeId == episodeId &&
                ArrTimestamp.date(record.date)?.let { !it.isBefore(notBefore) } == true
        }

    // ── Queue ────────────────────────────────────────────────────────

    /** The whole queue, paged like Radarr's; see [RadarrService.fetchQueueSnapshot]. */
    suspend fun fetchQueueSnapshot(connection: SonarrConnection): ArrQueueSnapshot<SonarrQueueItem> {
        val records = mutableListOf<SonarrQueueItem>()
        var page = 1
        var totalRecords = 0
        while (true) {
            val r = callOk(
                connection, "/queue",
                query = listOf(
                    "page" to page.toString(), "pageSize" to ArrQueuePaging.PAGE_SIZE.toString(),
                    "includeSeries" to "true", "includeEpisode" to "true",
                ),
            )
            val body = decoded { SonarrQueueResponse.fromJson(JSONObject(r.body)) }
            records.addAll(body.records)
            totalRecords = body.totalRecords
            page = ArrQueuePaging.nextPage(page, records.size, body.records.size, totalRecords) ?: break
        }
        val isComplete = records.size >= totalRecords
        if (!isComplete) {
            AppLogger.warningOnce(
                key = "sonarr-queue-truncated",
                message = "Sonarr queue: read ${records.size} of $totalRecords rows. Removals that could " +
                    "untrack a shared download will be refused until the whole queue can be read.",
            )
        }
        return ArrQueueSnapshot(records, isComplete)
    }

    suspend fun fetchQueue(connection: SonarrConnection): List<SonarrQueueItem> =
        fetchQueueSnapshot(connection).items

    /**
     * Removes a queue row with the same safety rules as [RadarrService.deleteQueueItem]: an import
     * in flight is left alone (unless the download is a disguised executable), and a download
     * shared with other episodes is removed only as [sharedDownload] allows.
     *
     * @return true if the removal was performed, false if a safety check refused it.
     */
    suspend fun deleteQueueItem(
        item: SonarrQueueItem,
        connection: SonarrConnection,
        blocklist: Boolean = true,
        sharedDownload: SharedDownloadRemoval = SharedDownloadRemoval.REFUSE,
        skipRedownload: Boolean = false,
    ): Boolean {
        val label = item.title ?: "#${item.id}"
        val fakeFile = FakeRelease.inspect(item.outputPath)
        if (item.isImportInFlight && fakeFile == null) {
            AppLogger.warningOnce(
                key = "sonarr-refuse-importing-${item.id}",
                message = "Sonarr queue: refusing to remove '$label', because Sonarr is importing it " +
                    "(state: ${item.trackedDownloadState ?: "nil"}, status: ${item.status ?: "nil"}).",
            )
            return false
        }
        val refusal: String? = when (sharedDownload) {
            // The caller has seen every sibling imported already, as Radarr's removal assumes.
            SharedDownloadRemoval.EVERY_SIBLING_ALREADY_IMPORTED -> null
            SharedDownloadRemoval.REFUSE -> fetchQueueSnapshot(connection)
                .takeIf { it.downloadIsShared(with = item) }
                ?.let { "its download carries other episodes, and untracking it aborts theirs" }
            SharedDownloadRemoval.EVERY_SIBLING_HOLDS_NO_DATA -> fetchQueueSnapshot(connection)
                .takeIf { it.downloadIsShared(with = item) && !it.downloadHoldsNothing(with = item) }
                ?.let { "its download carries other episodes and at least one holds data or is importing" }
            SharedDownloadRemoval.EVERY_SIBLING_UNIMPORTABLE -> fetchQueueSnapshot(connection)
                .takeIf { !it.downloadIsUnimportable(with = item) }
                ?.let { "its download carries other episodes and at least one is not reported unimportable" }
        }
        if (refusal != null) {
            AppLogger.warningOnce(
                key = "sonarr-refuse-shared-${item.downloadId ?: item.id}",
                message = "Sonarr queue: refusing to remove '$label', because $refusal.",
            )
            return false
        }
        val removeFromClient = item.holdsNoDownloadedData || fakeFile != null
        val query = mutableListOf("removeFromClient" to removeFromClient.toString(), "blocklist" to blocklist.toString())
        if (skipRedownload) query.add("skipRedownload" to "true")
        if (item.canChangeCategory) query.add("changeCategory" to "true")
        if (fakeFile != null) {
            AppLogger.warning("Sonarr queue: removing '$label' from the download client as well, because it holds '$fakeFile'")
        }
        val r = call(connection, "/queue/${item.id}", "DELETE", query = query)
        if (!r.isSuccess && r.status != 404) throw IntegrationError.ConnectionFailed
        return true
    }

    // ── History ──────────────────────────────────────────────────────

    /** History newest first, paged until [since] (or the window's limit) is reached. */
    suspend fun fetchHistory(connection: SonarrConnection, since: Instant? = null): List<SonarrHistoryRecord> {
        val collected = mutableListOf<SonarrHistoryRecord>()
        var page = 1
        while (true) {
            val r = callOk(
                connection, "/history",
                query = listOf(
                    "page" to page.toString(), "pageSize" to "100", "sortKey" to "date",
                    "sortDirection" to "descending", "includeSeries" to "true", "includeEpisode" to "true",
                ),
            )
            val decodedPage = decoded {
                ArrHistoryResponse.fromJson(JSONObject(r.body)) {
                    SonarrHistoryRecord.fromJson(it) ?: throw JSONException("history record")
                }
            }
            collected += decodedPage.records
            val more = ArrHistoryWindow.needsAnotherPage(
                ArrTimestamp.date(collected.lastOrNull()?.date), since, page,
                decodedPage.records.size, collected.size, decodedPage.totalRecords,
            )
            if (!more) return collected
            page++
        }
    }

    /** One series' history (Sonarr answers it as a plain array). */
    private suspend fun fetchSeriesHistory(seriesId: Int, connection: SonarrConnection): List<SonarrHistoryRecord> {
        val r = callOk(
            connection, "/history/series",
            query = listOf("seriesId" to seriesId.toString(), "includeEpisode" to "true"),
        )
        return decoded { JSONArray(r.body).objects().mapNotNull(SonarrHistoryRecord::fromJson) }
    }

    /** The files Sonarr imported since [since], as (import time, imported path); see [RadarrService.importHistory]. */
    suspend fun importHistory(connection: SonarrConnection, since: Instant): List<Pair<Instant, String>> =
        fetchHistory(connection, since).mapNotNull { record ->
            if (record.eventType != "downloadFolderImported") return@mapNotNull null
            val date = ArrTimestamp.date(record.date)?.takeIf { !it.isBefore(since) } ?: return@mapNotNull null
            val path = record.data?.importedPath ?: return@mapNotNull null
            date to path
        }

    /** Sonarr's reading of a release or file name; null when Sonarr recognises nothing in it. */
    suspend fun parseTitle(filename: String, connection: SonarrConnection): SonarrParseResult? {
        val r = call(connection, "/parse", query = listOf("title" to filename), timeoutSeconds = 10)
        if (!r.isSuccess) return null
        val raw = r.jsonObject() ?: return null
        val info = raw.optJSONObject("parsedEpisodeInfo")
        val series = raw.optJSONObject("series")
        if (info == null && series == null) return null
        val episodes = info?.optIntListOrNull("episodeNumbers").orEmpty()
        val absolute = info?.optIntListOrNull("absoluteEpisodeNumbers").orEmpty()
        return SonarrParseResult(
            seriesId = series?.optIntOrNull("id"),
            seriesTmdbId = series?.optIntOrNull("tmdbId"),
            seriesTitle = series?.optStringOrNull("title") ?: info?.optStringOrNull("seriesTitle"),
            seasonNumber = info?.optIntOrNull("seasonNumber"),
            episodeNumbers = episodes,
            absoluteEpisodeNumbers = absolute,
            isAbsoluteNumbering = episodes.isEmpty() && absolute.isNotEmpty(),
        )
    }

    /** The episode whose grab in this series' history was the release [filename] came from. */
    suspend fun findEpisodeInHistory(filename: String, seriesId: Int, connection: SonarrConnection): SonarrHistoryEpisodeMatch? =
        fetchSeriesHistory(seriesId, connection)
            .filter { it.seriesId == seriesId && it.eventType == "grabbed" }
            .firstOrNull { PlacementWitness.isSameRelease(it.sourceTitle, filename) && it.episode != null }
            ?.let { rec ->
                val e = rec.episode!!
                SonarrHistoryEpisodeMatch(e.seasonNumber, e.episodeNumber, e.title, rec.downloadId)
            }

    /**
     * Blocklists the episode's current release (its queue row, else its newest grab in history)
     * and searches again. Returns true when a release was blocklisted.
     */
    suspend fun blocklistAndSearchEpisode(seriesId: Int, season: Int, episode: Int, connection: SonarrConnection): Boolean {
        val found = findEpisode(seriesId, season, episode, connection) ?: run {
            AppLogger.warning("Sonarr blocklist: S${season}E$episode of series $seriesId not found")
            return false
        }
        var blocklisted = false
        try {
            val row = fetchQueue(connection).firstOrNull { it.episodeId == found.id }
            if (row != null && deleteQueueItem(row, connection, blocklist = true)) blocklisted = true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            AppLogger.debug("Sonarr blocklist: queue check failed for series $seriesId: ${e.describe()}")
        }
        if (!blocklisted) blocklisted = markHistoryFailed(seriesId, found.id, connection)
        try {
            clearEpisodeFileRecord(seriesId, season, episode, connection)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            AppLogger.warning("Sonarr: clearing the file record of series $seriesId S${season}E$episode failed: ${e.describe()}")
        }
        try {
            triggerEpisodeSearch(seriesId, season, episode, connection)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            AppLogger.error("Sonarr: failed to search again for series $seriesId S${season}E$episode: ${e.describe()}")
        }
        return blocklisted
    }

    /** Marks the episode's newest grab or import in history as failed, which blocklists that release. */
    private suspend fun markHistoryFailed(seriesId: Int, episodeId: Int, connection: SonarrConnection): Boolean = try {
        val record = fetchSeriesHistory(seriesId, connection)
            .filter { it.episodeId == episodeId && it.eventType in setOf("grabbed", "downloadFolderImported") }
            .maxByOrNull { ArrTimestamp.date(it.date) ?: Instant.MIN }
        if (record == null) {
            false
        } else {
            val r = call(connection, "/history/failed/${record.id}", "POST")
            if (r.isSuccess) AppLogger.info("Sonarr: marked history ${record.id} as failed, release blocklisted")
            r.isSuccess
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        AppLogger.debug("Sonarr blocklist: history/failed fallback error: ${e.describe()}")
        false
    }

    // ── The renamer's seam: its connections are the app's Sonarr connections ──

    override suspend fun findSeriesId(tmdbId: Int, connection: CoordinatorSonarrConnection): Int? =
        findSeriesId(tmdbId, connection.asSonarr())

    override suspend fun unmonitorEpisode(sonarrId: Int, season: Int, episode: Int, connection: CoordinatorSonarrConnection) =
        unmonitorEpisode(sonarrId, season, episode, connection.asSonarr())

    override suspend fun blocklistAndSearchEpisode(sonarrId: Int, season: Int, episode: Int, connection: CoordinatorSonarrConnection): Boolean =
        blocklistAndSearchEpisode(sonarrId, season, episode, connection.asSonarr())

    private fun CoordinatorSonarrConnection.asSonarr(): SonarrConnection =
        this as? SonarrConnection ?: throw IntegrationError.SonarrNotEnabled

    override suspend fun parseTitle(filename: String, connection: RenameSonarrConnection): SonarrParseResult? =
        parseTitle(filename, connection.asSonarr())

    override suspend fun findEpisodeInHistory(filename: String, seriesId: Int, connection: RenameSonarrConnection): SonarrHistoryEpisodeMatch? =
        findEpisodeInHistory(filename, seriesId, connection.asSonarr())

    override suspend fun fetchEpisodes(seriesId: Int, connection: RenameSonarrConnection): List<SonarrFullEpisode> =
        fetchEpisodes(seriesId, connection.asSonarr())

    override suspend fun fetchHistory(connection: RenameSonarrConnection, since: Instant?): List<SonarrHistoryRecord> =
        fetchHistory(connection.asSonarr(), since)

    private fun RenameSonarrConnection.asSonarr(): SonarrConnection =
        this as? SonarrConnection ?: throw IntegrationError.SonarrNotEnabled

    // ── Anime preference ─────────────────────────────────────────────

    /**
     * Gives every anime series the tag of the current dub/sub [preference] and takes the other
     * preference tags off, so the dub release profile (tagged the same way) applies to exactly
     * the anime series.
     */
    suspend fun tagAllAnimeSeriesForPreference(connection: SonarrConnection, preference: String) {
        val preferenceTagId = getOrCreateTag(preference, connection.serverURL, connection.id)
        val allPreferenceTagIds = AnimePreferenceTags.labels.mapNotNull {
            if (it == preference) preferenceTagId else existingTagId(it, connection.serverURL, connection.id)
        }.toSet()
        val series = decoded { JSONArray(callOk(connection, "/series").body).objects() }
        var changed = 0
        for (raw in series) {
            if (raw.optStringOrNull("seriesType") != "anime") continue
            val current = raw.optIntListOrNull("tags").orEmpty()
            val wanted = AnimePreferenceTags.tags(current, preferenceTagId, allPreferenceTagIds)
            if (wanted == current) continue
            raw.put("tags", JSONArray(wanted))
            callOk(connection, "/series/${raw.optInt("id")}", "PUT", json = raw)
            changed++
        }
        if (changed > 0) AppLogger.info("Sonarr: tagged $changed anime series as $preference")
    }

    /**
     * Keeps the app's anime dub release profile in line with the preference: for "dubbed" it
     * requires the dub terms of [preferredAudioLanguage] on series tagged "dubbed"; for any other
     * preference the profile is disabled. Nothing is written when the profile already matches.
     */
    suspend fun syncAnimeReleaseProfileIfStale(
        connection: SonarrConnection,
        preference: String,
        preferredAudioLanguage: String,
    ) {
        val dubbed = preference == AnimePreference.DUBBED.raw
        val profiles = decoded { JSONArray(callOk(connection, "/releaseprofile").body).objects() }
        val existing = profiles.firstOrNull { it.optStringOrNull("name") == ANIME_DUB_PROFILE_NAME }
        if (existing == null && !dubbed) return
        val terms = DubReleaseTitle.sonarrRequiredTerms(preferredAudioLanguage)
        val tagId = if (dubbed) getOrCreateTag(AnimePreference.DUBBED.raw, connection.serverURL, connection.id) else null
        val wanted = (existing ?: JSONObject().put("name", ANIME_DUB_PROFILE_NAME).put("ignored", JSONArray()).put("indexerId", 0))
        val stale = existing == null ||
            existing.optBoolean("enabled", true) != dubbed ||
            (dubbed && termsOf(existing.opt("required")) != terms) ||
            (dubbed && existing.optIntListOrNull("tags").orEmpty() != listOf(tagId))
        if (!stale) return
        wanted.put("enabled", dubbed)
        if (dubbed) wanted.put("required", JSONArray(terms)).put("tags", JSONArray().put(tagId))
        if (existing == null) {
            callOk(connection, "/releaseprofile", "POST", json = wanted)
        } else {
            callOk(connection, "/releaseprofile/${existing.optInt("id")}", "PUT", json = wanted)
        }
        AppLogger.info("Sonarr: anime dub release profile ${if (dubbed) "set for $preferredAudioLanguage" else "disabled"}")
    }

    /** Sonarr v4 keeps required terms as an array, v3 as one comma-separated string. */
    private fun termsOf(value: Any?): List<String> = when (value) {
        is JSONArray -> (0 until value.length()).mapNotNull { value.opt(it) as? String }
        is String -> value.split(',').map { it.trim() }.filter { it.isNotEmpty() }
        else -> emptyList()
    }

    companion object {
        /** Name of the release profile the app manages for dub-only anime. */
        const val ANIME_DUB_PROFILE_NAME = "Orgo: Anime Dub Only"

        private const val SEARCH_TIMEOUT_SECONDS = 900L
        private const val GRAB_ATTEMPTS = 2

        /**
         * Whether the show is anime, from its TMDB facts (read in English): TMDB's own anime
         * judgement, or an animated show from Japan. A failed read counts as not anime.
         */
        suspend fun detectAnime(tmdbId: Int, facts: suspend (Int, String) -> TvAnimeFacts): Boolean {
            val f = try {
                facts(tmdbId, "en-US")
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                AppLogger.debug("Anime check for TMDB $tmdbId failed: ${e.describe()}")
                return false
            }
            if (f.isLikelyAnime) return true
            val animated = f.genreNames.orEmpty().any { it.equals("Animation", ignoreCase = true) }
            val japanese = f.originCountry.orEmpty().any { it.equals("JP", ignoreCase = true) }
            return animated && japanese
        }

        /**
         * Lowercase keywords a release title carries when it is dubbed into [language] (a
         * two-letter code): the language's names from [DubReleaseTitle.dubLanguageNames] followed
         * by "dub", spaced, dotted, dashed or joined.
         */
        fun dubIndicators(language: String): List<String> =
            DubReleaseTitle.dubLanguageNames[language.lowercase(Locale.ROOT)].orEmpty().flatMap { name ->
                listOf("$name dub", "$name.dub", "$name-dub", "${name}dub")
            }

        /** Normalised for comparing titles: lowercase letters and digits only. */
        private fun norm(s: String): String = s.lowercase(Locale.ROOT).filter { it.isLetterOrDigit() }

        /** The lookup names the expected show when its title or an alternate title agrees. */
        private fun titlesAgree(expected: String, lookup: SonarrSeriesLookup): Boolean {
            val want = norm(expected)
            if (want.isEmpty()) return true
            val names = listOf(lookup.title) + lookup.alternateTitles.orEmpty().mapNotNull { it.title }
            return names.map(::norm).any { it == want || (it.isNotEmpty() && (it.contains(want) || want.contains(it))) }
        }

        private inline fun <T> decoded(block: () -> T): T = try {
            block()
        } catch (_: JSONException) {
            throw IntegrationError.Unknown("The data couldn't be read because it isn't in the correct format.")
        } catch (_: IllegalArgumentException) {
            throw IntegrationError.Unknown("The data couldn't be read because it isn't in the correct format.")
        }

        private fun Throwable.describe(): String = message ?: toString()
    }
}

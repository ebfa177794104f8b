package ai.zallavel.core.media.plex

import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.media.MediaHttpResponse
import ai.zallavel.core.media.jellyfin.JellyfinLibraryService
import ai.zallavel.core.rename.PlexServiceSeam
import ai.zallavel.core.rename.RenamePlexEpisodeLookup
import ai.zallavel.core.rename.RenamePlexMatchOutcome
import ai.zallavel.core.rename.RenamePlexMovieLookup
import ai.zallavel.core.viewmodels.PlexEpisodeIndexFetcher
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import org.json.JSONArray
import org.json.JSONObject

/**
 * The signed-in Plex account and its media server: which server is selected, which libraries it
 * has, and the library reads the pipeline, the renamer and the watch-history sync make against it.
 *
 * Every request goes through [transport], so nothing here reaches Plex unless Plex is the
 * household's active media server. The account token is read at call time from [accountToken]
 * (the token sync owns it); the server is the one whose machine id [linkedMachineId] names, else
 * the first owned server the account lists.
 *
 * @param plexTvBaseUrl plex.tv's address; a setting so the start can point it elsewhere.
 */
class PlexService(
    private val transport: PlexTransport,
    private val clientIdentifier: PlexClientIdentifier,
    private val scope: CoroutineScope,
    private val accountToken: () -> String?,
    private val linkedMachineId: () -> String? = { null },
    private val plexTvBaseUrl: String = "https://plex.tv",
    /** Pause between the read-backs after a match is corrected; a setting so tests stay quick. */
    private val correctMatchPauseMs: Long = 2_000,
) : PlexServiceSeam, PlexEpisodeIndexFetcher {

    /**
     * One title the account has watched, from a library's watched listing. [tmdbId] is filled in
     * later from a TMDB `/find` when Plex only knew the IMDb or TVDB id.
     */
    data class PlexWatchedItem(
        val ratingKey: String?,
        var tmdbId: Int?,
        val imdbId: String?,
        val tvdbId: Int?,
        val libraryType: String,
        val title: String,
        val lastViewedAt: Double,
        val viewCount: Int,
    )

    /** An episode look-up with Plex's own episode type, for callers that cache the list. */
    data class EpisodeLookup(
        val found: Boolean,
        val ratingKey: String?,
        val episodes: List<PlexEpisodeInfo>?,
        val unreachable: Boolean = false,
    )

    private val _connectionState = MutableStateFlow<PlexConnectionState>(PlexConnectionState.Disconnected)
    val connectionState: StateFlow<PlexConnectionState> = _connectionState.asStateFlow()

    private val _libraries = MutableStateFlow<List<PlexLibrary>>(emptyList())
    val libraries: StateFlow<List<PlexLibrary>> = _libraries.asStateFlow()

    private val _servers = MutableStateFlow<List<PlexServer>>(emptyList())
    val servers: StateFlow<List<PlexServer>> = _servers.asStateFlow()

    private val _selectedServer = MutableStateFlow<PlexServer?>(null)
    val selectedServer: StateFlow<PlexServer?> = _selectedServer.asStateFlow()

    private val _user = MutableStateFlow<PlexUser?>(null)
    val user: StateFlow<PlexUser?> = _user.asStateFlow()

    private var restoreJob: Job? = null

    /** The plex.tv account token, read fresh so a sign-in or sign-out shows at once. */
    val currentAuthToken: String? get() = accountToken()?.takeIf { it.isNotEmpty() }

    /** Connected, a server chosen and its libraries listed: library reads can go out. */
    val canReadLibraries: Boolean
        get() = _connectionState.value.isConnected && _selectedServer.value != null &&
            _libraries.value.isNotEmpty() && transport.isActive

    /** The integration counts as connected once signed in with a server chosen. */
    val isIntegrationConnected: Boolean
        get() = _connectionState.value.isConnected && _selectedServer.value != null

    // For the seam, connected means signed in with a server chosen, even before any library is
    // listed.
    override fun isConnected(): Boolean = isIntegrationConnected

    // --- Account and server ------------------------------------------------

    /**
     * Restore the signed-in session at launch: one attempt now, then retries on the
     * [PlexLaunchRestore] curve while the failure is a network blip. Without a token it stays
     * disconnected.
     */
    suspend fun restoreIfSignedIn() {
        if (currentAuthToken == null) {
            _connectionState.value = PlexConnectionState.Disconnected
            return
        }
        // This cancels a retry loop left by an earlier call, so only one loop runs.
        restoreJob?.cancel()
        // The first attempt runs in the caller's coroutine. Only a network blip moves the retries
        // into scope.
        if (restoreOnce(attempt = 1)) return
        restoreJob = scope.launch {
            var attempt = 1
            while (true) {
                // The curve gives seconds, and 1.5 becomes 1500 ms. The loop ends only when an
                // attempt is done or the job is cancelled.
                delay((PlexLaunchRestore.delay(attempt) * 1000).toLong())
                attempt += 1
                if (restoreOnce(attempt)) return@launch
            }
        }
    }

    /** Stops the launch-restore retries (the household switched away from Plex). */
    fun stopLaunchRestore() {
        restoreJob?.cancel()
        restoreJob = null
    }

    /** Forget the session: state, servers and libraries (sign-out). */
    fun disconnect() {
        stopLaunchRestore()
        _connectionState.value = PlexConnectionState.Disconnected
        _servers.value = emptyList()
        _selectedServer.value = null
        _libraries.value = emptyList()
        _user.value = null
    }

    /** True when done (connected, or failed for a reason retrying won't fix). */
    private suspend fun restoreOnce(attempt: Int): Boolean {
        // A session that is already connected keeps Connected while it is checked again.
        if (!_connectionState.value.isConnected) _connectionState.value = PlexConnectionState.Authenticating
        return try {
            // The order matters: fetchLibraries reads from the server that fetchServers selects.
            restoreUserInfo()
            restoreServers()
            fetchLibraries()
            _connectionState.value = PlexConnectionState.Connected
            true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // TokenExpired is tested first, so it ends the retries even if isNetworkBlip would
            // count it as a blip.
            if (e is PlexError.TokenExpired || !PlexLaunchRestore.isNetworkBlip(e)) {
                AppLogger.warning("[Plex] Restore failed: ${e.message}")
                _connectionState.value = PlexConnectionState.Error(e.message ?: "Plex restore failed")
                return true
            }
            AppLogger.info("[Plex] Restore attempt $attempt hit a network blip: ${e.message}")
            // Before REPORT_AFTER attempts, a blip leaves the state as it was. From then on, each
            // blip shows ServerUnavailable while the retries go on.
            if (attempt >= PlexLaunchRestore.REPORT_AFTER) {
                _connectionState.value = PlexConnectionState.Error(PlexError.ServerUnavailable.message ?: "")
            }
            false
        }
    }

    /** Restores the server list by fetching it again. */
    private suspend fun restoreServers() {
        fetchServers()
    }

    /** Restores user info by fetching it again. */
    private suspend fun restoreUserInfo() {
        fetchUserInfo()
    }

    /** The plex.tv account (`GET /api/v2/user`). */
    suspend fun fetchUserInfo(): PlexUser {
        val token = currentAuthToken ?: throw PlexError.NotAuthenticated
        val response = transport.get("$plexTvBaseUrl/api/v2/user", headers(token), timeoutSeconds = 15.0)
        checkAuth(response)
        val json = response.jsonObject() ?: throw PlexError.InvalidResponse
        // username falls back to "title", then to "". An empty email or thumb becomes null, and
        // the id is kept only when it is a number.
        val user = PlexUser(
            username = json.optString("username", json.optString("title", "")),
            email = json.optString("email", "").ifEmpty { null },
            thumb = json.optString("thumb", "").ifEmpty { null },
            plexAccountId = (json.opt("id") as? Number)?.toInt(),
        )
        _user.value = user
        return user
    }

    /**
     * The servers the account can reach (`GET /api/v2/resources`), and the selected one: the
     * household's linked machine id when listed, else the current choice, else the first owned.
     */
    suspend fun fetchServers(): List<PlexServer> {
        val token = currentAuthToken ?: throw PlexError.NotAuthenticated
        // These flags make plex.tv list https and relay connections too. server() ranks them.
        val url = "$plexTvBaseUrl/api/v2/resources?includeHttps=1&includeRelay=1"
        val response = transport.get(url, headers(token), timeoutSeconds = 15.0)
        checkAuth(response)
        val array = response.jsonArray() ?: throw PlexError.InvalidResponse
        val servers = (0 until array.length()).mapNotNull { array.optJSONObject(it)?.let(::server) }
        _servers.value = servers
        // The linked machine id wins over the current choice. With no servers listed, the
        // selection becomes null.
        val linked = linkedMachineId()
        val current = _selectedServer.value?.id
        _selectedServer.value = servers.firstOrNull { it.id == linked }
            ?: servers.firstOrNull { it.id == current }
            ?: servers.firstOrNull { it.owned }
            ?: servers.firstOrNull()
        return servers
    }

    /** The selected server's library sections (`GET /library/sections`). */
    suspend fun fetchLibraries(): List<PlexLibrary> {
        // pms gives null when no server is selected, or on a non-success or unparseable answer. A
        // 401 throws TokenExpired instead.
        val answer = pms("library/sections") ?: throw PlexError.ServerUnavailable
        val libraries = (answer.objects("Directory") ?: emptyList()).mapNotNull { d ->
            val key = d.str("key") ?: intOf(d["key"])?.toString() ?: return@mapNotNull null
            PlexLibrary(
                id = d.str("uuid") ?: key,
                key = key,
                type = d.str("type") ?: "",
                title = d.str("title") ?: "",
                locations = (d.objects("Location") ?: emptyList()).mapNotNull { it.str("path") },
            )
        }
        _libraries.value = libraries
        return libraries
    }

    // --- Library reads ------------------------------------------------------

    /** Every item of one library section, with its TMDB id from the `tmdb://` guid. */
    suspend fun fetchAllLibraryItems(library: PlexLibrary): List<PlexLibraryItem> {
        // includeGuids=1 makes Plex return the Guid array that tmdbId(m) reads.
        val answer = pms("library/sections/${library.key}/all", listOf("includeGuids" to "1"))
            ?: throw PlexError.ServerUnavailable
        return metadata(answer).mapNotNull { m ->
            val title = m.str("title") ?: return@mapNotNull null
            PlexLibraryItem(title, intOf(m["year"]), tmdbId(m), m.str("ratingKey"))
        }
    }

    /** Every episode of a show (`allLeaves`). */
    suspend fun fetchEpisodes(showRatingKey: String): List<PlexEpisodeInfo> {
        val answer = pms("library/metadata/$showRatingKey/allLeaves") ?: throw PlexError.ServerUnavailable
        return metadata(answer).mapNotNull { m ->
            PlexEpisodeInfo(
                seasonNumber = intOf(m["parentIndex"]) ?: return@mapNotNull null,
                episodeNumber = intOf(m["index"]) ?: return@mapNotNull null,
                title = m.str("title"),
                ratingKey = m.str("ratingKey"),
                viewCount = intOf(m["viewCount"]) ?: 0,
                addedAt = (m["addedAt"] as? Number)?.toDouble(),
                filePath = firstFile(m),
            )
        }
    }

    /** Is a title with this name (and year, when both sides know it) already in [library]? */
    suspend fun checkForDuplicate(title: String, year: Int?, library: PlexLibrary): PlexDuplicateCheck {
        // The year check allows one year either way and is skipped when either side lacks a year.
        val hit = search(library, title).firstOrNull { m -> sameTitle(m, title, year) }
        return PlexDuplicateCheck(title, year, existsInPlex = hit != null, plexItemId = hit?.str("ratingKey"))
    }

    /** The seam's form: no cached show. */
    override suspend fun isEpisodeInPlex(
        title: String,
        year: Int?,
        tmdbId: Int,
        season: Int,
        episode: Int,
    ): RenamePlexEpisodeLookup {
        // Passing null always searches Plex afresh.
        val lookup = isEpisodeInPlex(title, year, tmdbId, season, episode, null)
        return RenamePlexEpisodeLookup(lookup.found, lookup.ratingKey, lookup.episodes, lookup.unreachable)
    }

    /**
     * Is this episode in Plex? A [cachedShowResult] (show rating key and its episodes) skips the
     * show search and the episode read. A failed read marks the answer unreachable rather than
     * absent.
     */
    suspend fun isEpisodeInPlex(
        showTitle: String,
        showYear: Int?,
        tmdbId: Int,
        season: Int,
        episode: Int,
        cachedShowResult: Pair<String, List<PlexEpisodeInfo>>?,
    ): EpisodeLookup {
        // The cached path sends no request and never reports unreachable.
        if (cachedShowResult != null) {
            val (key, episodes) = cachedShowResult
            return EpisodeLookup(episodes.any { it.matches(season, episode) }, key, episodes)
        }
        // The probe notes whether a read failed, so "not found" can be told from "couldn't ask".
        val probe = PlexPresenceProbe()
        val showKey = findTitle(probe, "show", showTitle, showYear, tmdbId)
            ?: return EpisodeLookup(false, null, null, probe.unreachable)
        val episodes = probe.read { fetchEpisodes(showKey) }
        val found = episodes?.any { it.matches(season, episode) } ?: false
        return EpisodeLookup(found, showKey, episodes, probe.unreachable)
    }

    /**
     * A season screen's episode index: every episode of the show, keyed `S01E02`. The show is
     * found by its TMDB id or title, else through an episode's rating key from [episodeRatingKeyHints].
     * Null when the server can't be read; empty when the show isn't there.
     */
    override suspend fun fetchEpisodeIndex(
        seriesId: Int,
        seriesTitle: String,
        episodeRatingKeyHints: List<String>,
    ): Map<String, String>? {
        val probe = PlexPresenceProbe()
        // The year is passed as null, so the title fallback ignores years.
        val showKey = findTitle(probe, "show", seriesTitle, null, seriesId)
            ?: episodeRatingKeyHints.firstNotNullOfOrNull { hint ->
                probe.read { pms("library/metadata/$hint") }?.let { metadata(it) }?.firstOrNull()?.str("grandparentRatingKey")
            }
            ?: return if (probe.unreachable) null else emptyMap()
        val episodes = probe.read { fetchEpisodes(showKey) } ?: return null
        // Episodes without a rating key are dropped. Season 1, episode 2 gives "S01E02", and
        // episode 123 gives "S01E123". Locale.US keeps the digits ASCII. On a repeated key, the
        // later episode wins.
        return episodes.mapNotNull { e ->
            e.ratingKey?.let { "S%02dE%02d".format(Locale.US, e.seasonNumber, e.episodeNumber) to it }
        }.toMap()
    }

    /**
     * Is this movie in Plex? Matches the TMDB guid, then the file name, then title and year.
     */
    override suspend fun isMovieInPlex(title: String, year: Int?, tmdbId: Int, fileName: String?): RenamePlexMovieLookup {
        val probe = PlexPresenceProbe()
        val key = findTitle(probe, "movie", title, year, tmdbId, fileName)
        // A title found in one library counts as found even if a read of another library failed.
        return RenamePlexMovieLookup(found = key != null, ratingKey = key, unreachable = key == null && probe.unreachable)
    }

    /** Ask Plex to scan the library whose folder holds [filePath] (`GET .../refresh?path=`). */
    override suspend fun scanLibraryContaining(filePath: String) {
        // The deepest library folder holding the file wins. With /media and /media/tv,
        // /media/tv/Show/a.mkv picks /media/tv. The added "/" keeps /media/tv from matching
        // /media/tv2.
        val library = _libraries.value
            .flatMap { lib -> lib.locations.map { lib to it } }
            .filter { (_, location) -> filePath.startsWith(location.trimEnd('/') + "/") }
            .maxByOrNull { (_, location) -> location.length }
            ?.first
            ?: run {
                AppLogger.info("[Plex] No library holds $filePath, nothing to scan")
                return
            }
        // Only the file's folder is scanned, not the whole library.
        val folder = deletingLastPathComponent(filePath)
        val response = pmsResponse("library/sections/${library.key}/refresh", listOf("path" to folder))
        // No selected server or no buildable URL also counts as a failed scan.
        if (response == null || !response.isSuccess) throw PlexError.ScanFailed
        AppLogger.info("[Plex] Scan requested for ${library.title}: $folder")
    }

    /** Re-pin a title to [tmdbId] when Plex matched it to something else (see [PlexMatchCheck]). */
    override suspend fun correctMatch(ratingKey: String, tmdbId: Int, year: Int?): RenamePlexMatchOutcome {
        // readGuids gives null when the title can't be read. The match PUT sends year only when
        // the candidate has one.
        val outcome = PlexMatchCheck.correct(
            tmdbId = tmdbId,
            year = year,
            readGuids = {
                pms("library/metadata/$ratingKey", listOf("includeGuids" to "1"))?.let { answer ->
                    metadata(answer).firstOrNull()?.objects("Guid")?.mapNotNull { it.str("id") } ?: emptyList()
                }
            },
            candidates = { query ->
                pms("library/metadata/$ratingKey/matches", listOf("manual" to "1", "title" to query))?.let { answer ->
                    (answer.objects("SearchResult") ?: emptyList()).mapNotNull { r ->
                        PlexMatchCheck.Candidate(r.str("guid") ?: return@mapNotNull null, r.str("name") ?: "", intOf(r["year"]))
                    }
                }
            },
            apply = { candidate ->
                val query = listOf("guid" to candidate.guid, "name" to candidate.name) +
                    listOfNotNull(candidate.year?.let { "year" to it.toString() })
                pmsResponse("library/metadata/$ratingKey/match", query, method = "PUT")?.isSuccess == true
            },
            readBackAttempts = 3,
            pause = { correctMatchDelay() },
        )
        return when (outcome) {
            is PlexMatchCheck.Outcome.Corrected -> RenamePlexMatchOutcome.Corrected(outcome.guid)
            PlexMatchCheck.Outcome.AlreadyCorrect -> RenamePlexMatchOutcome.AlreadyCorrect
            is PlexMatchCheck.Outcome.Refused -> RenamePlexMatchOutcome.Refused(outcome.reason)
            is PlexMatchCheck.Outcome.Unverified -> RenamePlexMatchOutcome.Unverified(outcome.guid)
            PlexMatchCheck.Outcome.Unreachable -> RenamePlexMatchOutcome.Unreachable
        }
    }

    /** Waits before reading a corrected match back, so Plex has applied it. */
    private suspend fun correctMatchDelay() = delay(correctMatchPauseMs)

    /** Every watched movie and show across the movie and show libraries. */
    suspend fun fetchWatchedItems(): List<PlexWatchedItem> {
        val out = mutableListOf<PlexWatchedItem>()
        // Only movie and show libraries are read. One unreadable library throws, and what earlier
        // libraries gave is discarded.
        for (library in _libraries.value.filter { it.type == "movie" || it.type == "show" }) {
            val answer = pms(
                "library/sections/${library.key}/all",
                listOf("includeGuids" to "1", "unwatched" to "0"),
            ) ?: throw PlexError.ServerUnavailable
            for (m in metadata(answer)) {
                // A show counts once any episode is watched (viewedLeafCount); a movie by viewCount.
                val views = intOf(m["viewCount"]) ?: intOf(m["viewedLeafCount"]) ?: 0
                if (views <= 0) continue
                val ids = PlexContinueWatchingMirror.externalIds(m.objects("Guid") ?: emptyList())
                // A title-less item is skipped by the continue inside the arguments. A missing
                // lastViewedAt becomes 0.0.
                out += PlexWatchedItem(
                    ratingKey = m.str("ratingKey"),
                    tmdbId = ids.tmdb,
                    imdbId = ids.imdb,
                    tvdbId = ids.tvdb,
                    libraryType = library.type,
                    title = m.str("title") ?: continue,
                    lastViewedAt = (m["lastViewedAt"] as? Number)?.toDouble() ?: 0.0,
                    viewCount = views,
                )
            }
        }
        return out
    }

    /** Plex's Continue Watching row (`GET /hubs/continueWatching/items`). */
    suspend fun fetchContinueWatching(): List<PlexContinueWatchingMirror.Item> {
        val answer = pms("hubs/continueWatching/items", listOf("includeGuids" to "1"))
            ?: throw PlexError.ServerUnavailable
        return PlexContinueWatchingMirror.items(metadata(answer))
    }

    /** The TMDB/IMDb/TVDB ids Plex holds for one title. */
    suspend fun fetchExternalIds(ratingKey: String): PlexContinueWatchingMirror.ExternalIds {
        val answer = pms("library/metadata/$ratingKey", listOf("includeGuids" to "1"))
            ?: throw PlexError.ServerUnavailable
        return PlexContinueWatchingMirror.externalIds(metadata(answer).firstOrNull()?.objects("Guid") ?: emptyList())
    }

    /**
     * After a series is added to Sonarr, stop Sonarr monitoring the episodes the household's
     * library (Plex when it is the active server, else Jellyfin's index) already holds. The two
     * settings gate it the way [PostImportMonitoring.shouldUnmonitor] gates every unmonitor.
     */
    suspend fun unmonitorEpisodesAlreadyInLibrary(
        title: String,
        year: Int?,
        tmdbId: Int,
        sonarrId: Int,
        sweep: PlexSonarrSweep,
        unmonitorWhenAbsentFromPlex: Boolean?,
        unmonitorWhenLibraryOnly: Boolean?,
        jellyfinLibrary: JellyfinLibraryService,
    ) {
        // The settings gate runs first, so a switched-off sweep makes no Sonarr or library call.
        if (!PostImportMonitoring.shouldUnmonitor(unmonitorWhenAbsentFromPlex, unmonitorWhenLibraryOnly)) return
        val series = fetchSweepSeries(sweep, sonarrId) ?: return
        // With Plex active, any unconnected state, missing show or failed read returns without
        // unmonitoring anything. A partial list is never used.
        val present: List<Pair<Int, Int>> = if (transport.isActive) {
            if (!isIntegrationConnected) return
            val probe = PlexPresenceProbe()
            // Sonarr's TMDB id is preferred over the one passed in.
            val showKey = findTitle(probe, "show", title, year, series.tmdbId ?: tmdbId) ?: return
            val episodes = probe.read { fetchEpisodes(showKey) } ?: return
            episodes.map { it.seasonNumber to it.episodeNumber }
        } else {
            jellyfinLibrary.episodeNumbers(series.path, series.tvdbId, series.tmdbId ?: tmdbId)
                ?.map { it.season to it.episode } ?: return
        }
        if (present.isEmpty()) return
        // Pairs are deduplicated and sorted by season, then episode: [(2,1),(1,3),(1,3)] becomes
        // [(1,3),(2,1)].
        sweep.unmonitorEpisodes(sonarrId, present.distinct().sortedWith(compareBy({ it.first }, { it.second })))
        AppLogger.info("[Plex] Unmonitored ${present.size} episode(s) of $title already in the library")
    }

    /** Returns null when Sonarr gives no series for the id. */
    private suspend fun fetchSweepSeries(sonarr: PlexSonarrSweep, sonarrId: Int): PlexSweepSeries? =
        sonarr.fetchSeries(sonarrId)

    // --- Helpers -------------------------------------------------------------

    /** The rating key of a title in the libraries of [type], or null. */
    private suspend fun findTitle(
        probe: PlexPresenceProbe,
        type: String,
        title: String,
        year: Int?,
        tmdbId: Int,
        fileName: String? = null,
    ): String? {
        // Libraries are searched in order, and the first hit returns. The match order is TMDB
        // guid, then file name, then title and year.
        for (library in _libraries.value.filter { it.type == type }) {
            // A null read, which the probe records, moves on to the next library.
            val hits = probe.read { search(library, title) } ?: continue
            hits.firstOrNull { tmdbId(it) == tmdbId }?.str("ratingKey")?.let { return it }
            fileName?.let { PlexFileLookup.ratingKey(hits, it) }?.let { return it }
            hits.firstOrNull { sameTitle(it, title, year) }?.str("ratingKey")?.let { return it }
        }
        return null
    }

    private suspend fun search(library: PlexLibrary, title: String): List<Map<String, Any?>> {
        // includeGuids is added so hits can be matched on their TMDB guid.
        val query = PlexSectionSearch.queryItems(title, library.type) + ("includeGuids" to "1")
        val answer = pms("library/sections/${library.key}/search", query) ?: throw PlexError.ServerUnavailable
        return metadata(answer)
    }

    private fun sameTitle(m: Map<String, Any?>, title: String, year: Int?): Boolean {
        // Titles are compared trimmed and ignoring case. A year of 2019 matches 2020, but 2018
        // does not.
        if (m.str("title")?.trim()?.equals(title.trim(), ignoreCase = true) != true) return false
        val itemYear = intOf(m["year"])
        return year == null || itemYear == null || abs(itemYear - year) <= 1
    }

    private fun PlexEpisodeInfo.matches(season: Int, episode: Int) =
        seasonNumber == season && episodeNumber == episode

    private fun tmdbId(m: Map<String, Any?>): Int? =
        PlexContinueWatchingMirror.externalIds(m.objects("Guid") ?: emptyList()).tmdb

    private fun firstFile(m: Map<String, Any?>): String? =
        m.objects("Media")?.firstNotNullOfOrNull { media -> media.objects("Part")?.firstNotNullOfOrNull { it.str("file") } }

    private fun metadata(container: Map<String, Any?>): List<Map<String, Any?>> =
        container.objects("Metadata") ?: emptyList()

    /** A parsed MediaContainer from the selected server, or null when it can't be read. */
    private suspend fun pms(path: String, query: List<Pair<String, String>> = emptyList()): Map<String, Any?>? {
        val response = pmsResponse(path, query) ?: return null
        // A 401 is thrown rather than mapped to null, so an expired token can't pass for a missing
        // title.
        if (response.status == 401) throw PlexError.TokenExpired
        if (!response.isSuccess) return null
        // An unparseable body is treated like an unreadable server.
        return runCatching { PlexMediaContainer.parse(response.bytes) }.getOrNull()
    }

    private suspend fun pmsResponse(
        path: String,
        query: List<Pair<String, String>>,
        method: String = "GET",
    ): MediaHttpResponse? {
        val server = _selectedServer.value ?: return null
        // The server's own access token is preferred over the account token.
        val token = server.accessToken ?: currentAuthToken ?: throw PlexError.NotAuthenticated
        val url = server.url(path, query) ?: return null
        return transport.send(method, url, headers(token))
    }

    // On plex.tv calls, every non-success answer other than 401 becomes ServerUnavailable.
    private fun checkAuth(response: MediaHttpResponse) {
        if (response.status == 401) throw PlexError.TokenExpired
        if (!response.isSuccess) throw PlexError.ServerUnavailable
    }

    private fun headers(token: String): Map<String, String> = mapOf(
        "X-Plex-Token" to token,
        "Accept" to "application/json",
        "X-Plex-Client-Identifier" to clientIdentifier.value(),
        "X-Plex-Product" to "ZallaVel",
        "X-Plex-Version" to "1.0",
    )

    /**
     * One `provides=server` resource. The connection is the first direct local one, else direct
     * remote, else relay.
     */
    private fun server(json: JSONObject): PlexServer? {
        // provides is comma-separated, for example "client,server".
        if (!json.optString("provides").split(",").contains("server")) return null
        val id = json.optString("clientIdentifier").ifEmpty { return null }
        val connections = json.optJSONArray("connections") ?: JSONArray()
        val all = (0 until connections.length()).mapNotNull { connections.optJSONObject(it) }
        // Local ranks 0, remote 1, relay 2. Relay is tested first, so a relay flagged local still
        // ranks 2. sortedBy is stable, so plex.tv's order decides ties.
        val chosen = all.sortedBy { c ->
            when {
                c.optBoolean("relay") -> 2
                c.optBoolean("local") -> 0
                else -> 1
            }
        }.firstOrNull() ?: return null
        // A server whose chosen connection has no valid URI is dropped entirely.
        val uri = chosen.optString("uri").toHttpUrlOrNull() ?: return null
        return PlexServer(
            id = id,
            name = json.optString("name"),
            host = uri.host,
            port = uri.port,
            localAddresses = all.filter { it.optBoolean("local") }.mapNotNull { it.optString("address").ifEmpty { null } }
                .joinToString(","),
            scheme = uri.scheme,
            owned = json.optBoolean("owned"),
            accessToken = json.optString("accessToken").ifEmpty { null },
        )
    }
}

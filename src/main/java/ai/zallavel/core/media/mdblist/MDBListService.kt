package ai.zallavel.core.media.mdblist

import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.media.ListSyncArr
import ai.zallavel.core.media.MediaHttp
import ai.zallavel.core.media.MediaHttpResponse
import ai.zallavel.core.media.SyncAddFailureMemory
import ai.zallavel.core.media.SyncDismissals
import ai.zallavel.core.media.TmdbSeriesMatcher
import ai.zallavel.core.media.localizedDescriptionText
import ai.zallavel.core.secure.ApiKeyStore
import ai.zallavel.core.settings.SettingsStore
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * MDBList: the user's lists, their items sent on to Radarr and Sonarr, and a title taken off every
 * list once it is done with.
 *
 * The API key is kept in the [ApiKeyStore] with the other household keys, under [API_KEY_ACCOUNT].
 * A 429 from MDBList opens a circuit that stops removal calls for [rateLimitCooldownSeconds], so
 * a burst of removals doesn't keep the account rate-limited.
 *
 * @param baseUrl MDBList's API address; a setting so the start can point it elsewhere.
 * @param settings Where the connection is saved; a sync records its date and totals there, and the
 *   background sync waits out the connection's interval from that date.
 */
class MDBListService(
    private val http: MediaHttp,
    private val keys: ApiKeyStore,
    private val addFailures: SyncAddFailureMemory,
    private val scope: CoroutineScope,
    private val dismissals: () -> SyncDismissals? = { null },
    private val baseUrl: String = "https://api.mdblist.com",
    private val rateLimitCooldownSeconds: Double = 15.0 * 60,
    private val settings: SettingsStore? = null,
) {
    /** Open while MDBList has answered 429 and the cooldown hasn't run out: removals wait. */
    @Volatile
    var rateLimitCircuitOpen: Boolean = false
        internal set

    /** The circuit's state for the UI. */
    val isRateLimitedFlow: MutableStateFlow<Boolean> = MutableStateFlow(false)

    /** When the circuit opened, or null while closed. */
    @Volatile
    var circuitOpenedAt: Instant? = null
        internal set

    /** MDBList answered with a rate limit. */
    class RateLimited : Exception("MDBList rate limit reached")

    /** MDBList refused or failed a request. */
    class Failure(val code: Int) : Exception("MDBList answered $code")

    /** The key is missing: MDBList is not set up. */
    class MissingKey : Exception("No MDBList API key is saved")

    // --- Lists ---------------------------------------------------------------

    /** The account's own lists (`GET /lists/user`). */
    suspend fun fetchUserLists(): List<MDBListUserList> {
        /**
         * Failure(0) marks an answer that succeeded but didn't parse as a JSON array. Entries that
         * aren't objects are skipped.
         */
        val array = send("GET", "lists/user").jsonArray() ?: throw Failure(0)
        return (0 until array.length()).mapNotNull { array.optJSONObject(it)?.let(MDBListUserList::fromJson) }
    }

    /** One list's movies and shows (`GET /lists/{id}/items`). */
    suspend fun fetchListItems(listId: Int): MDBListItemsResponse {
        val json = send("GET", "lists/$listId/items").jsonObject() ?: throw Failure(0)
        // A missing "movies" or "shows" key gives null, not an empty list, so callers apply
        // orEmpty().
        fun items(key: String) = json.optJSONArray(key)?.let { a ->
            (0 until a.length()).mapNotNull { a.optJSONObject(it)?.let(MDBListItem::fromJson) }
        }
        return MDBListItemsResponse(movies = items("movies"), shows = items("shows"))
    }

    /** The lists a sync covers: the selection, or every list when nothing is selected. */
    suspend fun listsToSync(conn: MDBListConnection): List<Int> {
        // A saved selection is returned as it is, with no `lists/user` request. Only an empty
        // selection costs that extra call.
        if (conn.selectedListIds.isNotEmpty()) return conn.selectedListIds
        return MDBListSelection.listsToSync(conn.selectedListIds, fetchUserLists().map { it.id })
    }

    // --- Removal -------------------------------------------------------------

    /**
     * Take a title off every synced list that holds it; returns how many lists it left. Nothing is
     * sent while the rate-limit circuit is open, and a 429 opens it and ends the pass.
     */
    suspend fun removeItemFromAllLists(mdbConn: MDBListConnection, tmdbId: Int, mediaType: String): Int {
        // Nothing is sent when not connected or while the circuit is open. The caller gets 0
        // either way, the same as for a title no list holds.
        if (!mdbConn.isConnected || rateLimitCircuitOpen) return 0
        val isMovie = mediaType == "movie"
        var removed = 0
        try {
            for (listId in listsToSync(mdbConn)) {
                val items = fetchListItems(listId)
                // Only the entries of the title's own kind are checked. Any mediaType other than
                // "movie" is treated as a show.
                val holds = (if (isMovie) items.movies else items.shows).orEmpty().any { it.tmdbId == tmdbId }
                if (!holds) continue
                // For a movie with TMDB id 123 the body is {"movies":[{"tmdb":123}]}.
                val entry = JSONArray().put(JSONObject().put("tmdb", tmdbId))
                val body = JSONObject().put(if (isMovie) "movies" else "shows", entry)
                send("POST", "lists/$listId/items/remove", body)
                removed += 1
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: RateLimited) {
            openCircuit()
        } catch (e: Exception) {
            AppLogger.warning("MDBList removal of TMDB $tmdbId failed: ${e.localizedDescriptionText()}")
        }
        return removed
    }

    // The flag, the flow and the timestamp are all set before the cooldown job is launched. A
    // removal starting in the meantime therefore already sees the circuit open.
    private fun openCircuit() {
        rateLimitCircuitOpen = true
        isRateLimitedFlow.value = true
        circuitOpenedAt = Instant.now()
        AppLogger.warning("MDBList rate limit hit: remove calls paused for ${rateLimitCooldownSeconds.toInt()}s")
        scope.launch { tripCircuitBreaker(rateLimitCooldownSeconds) }
    }

    // --- Sync to Radarr and Sonarr ------------------------------------------

    /**
     * Send every title on the synced lists to Radarr (movies) and Sonarr (shows): titles already
     * there are skipped, dismissed ones left alone, and a show that failed on a title mismatch
     * waits out [SyncAddFailureMemory]'s interval.
     */
    suspend fun syncListsToArr(conn: MDBListConnection, arr: ListSyncArr, matcher: TmdbSeriesMatcher?): MDBListSyncResult {
        val result = MDBListSyncResult()
        // This map is keyed by TMDB id. A movie on several lists keeps the first list's item, and
        // adds follow list order. Movies without a TMDB id are dropped.
        val movies = LinkedHashMap<Int, MDBListItem>()
        val shows = mutableListOf<MDBListItem>()
        for (listId in listsToSync(conn)) {
            try {
                val items = fetchListItems(listId)
                items.movies.orEmpty().forEach { m -> m.tmdbId?.let { movies.putIfAbsent(it, m) } }
                // Shows are deduplicated on the (tvdbId, tmdbId) pair. Two rows with the same TVDb
                // id, where only one has a TMDB id, are both kept.
                items.shows.orEmpty().forEach { s -> if (shows.none { it.tvdbId == s.tvdbId && it.tmdbId == s.tmdbId }) shows += s }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A list that can't be read is recorded as an error. The sync still sends what the
                // other lists gave.
                result.errors += "List $listId: ${e.localizedDescriptionText()}"
            }
        }
        // These totals count unique titles across lists, before anything is skipped, dismissed or
        // fails.
        result.totalMovies = movies.size
        result.totalShows = shows.size
        // Each side runs only when it has titles and its Arr reports ready. Otherwise its counters
        // keep their starting values.
        if (movies.isNotEmpty() && arr.radarrReady()) syncMovies(movies, arr, result)
        if (shows.isNotEmpty() && arr.sonarrReady()) syncShows(shows, arr, matcher, result)
        AppLogger.info("MDBList sync: ${result.summary}")
        // Read back rather than taken from [conn], so a change saved while the sync ran is kept.
        settings?.let { store ->
            MDBListConnection.fromJson(store.mdblistConnectionJson)?.let { saved ->
                store.mdblistConnectionJson = saved.copy(
                    lastSyncDate = Instant.now(), lastSyncTotalMovies = result.totalMovies, lastSyncTotalShows = result.totalShows,
                ).toJson()
            }
        }
        return result
    }

    private suspend fun syncMovies(movies: Map<Int, MDBListItem>, arr: ListSyncArr, result: MDBListSyncResult) {
        // Nothing here catches a failure to read Radarr's ids. It ends the whole sync before the
        // settings are written.
        val existing = arr.fetchAllMovieTmdbIds()
        for ((tmdbId, movie) in movies) {
            if (tmdbId in existing) {
                result.moviesSkipped += 1
                continue
            }
            // A dismissed title is neither added nor counted as skipped.
            if (dismissals()?.isSyncItemDismissed(tmdbId, "movie") == true) continue
            try {
                arr.addMovie(tmdbId)
                result.moviesAdded += 1
                // Attribution is recorded only after a successful add. If recording it throws, the
                // add stays counted and an error is added as well.
                dismissals()?.recordSourceAttribution(tmdbId, "movie", SOURCE)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                result.errors += "${movie.title ?: "TMDB $tmdbId"}: ${e.localizedDescriptionText()}"
            }
        }
    }

    private suspend fun syncShows(
        shows: List<MDBListItem>,
        arr: ListSyncArr,
        matcher: TmdbSeriesMatcher?,
        result: MDBListSyncResult,
    ) {
        // A failure to read Sonarr's ids is not caught here. It ends the whole sync before the
        // settings are written.
        val existing = arr.fetchAllSeriesTvdbIds()
        for (show in shows) {
            val title = show.title ?: "Untitled"
            val tvdbId = show.tvdbId
            // A row without a TVDb id is reported before any TMDB match lookup is spent on it.
            if (tvdbId == null) {
                result.errors += "$title: no TVDb id, so Sonarr can't add it"
                continue
            }
            if (tvdbId in existing) {
                result.showsSkipped += 1
                continue
            }
            // A list row without a TMDB id is matched by title and year.
            val tmdbId = show.tmdbId ?: matcher?.bestSeriesMatchId(title, show.year)
            // The dismissal check uses the TMDB id when one is known, else the TVDb id.
            val dismissed = if (tmdbId != null) dismissals()?.isSyncItemDismissed(tmdbId, "show") else
                dismissals()?.isSyncItemDismissedByTvdb(tvdbId, "show")
            // Dismissed shows and shows still inside their failure interval are dropped silently,
            // before the no-match error, so they add nothing to errors.
            if (dismissed == true || addFailures.shouldSkip(tvdbId)) continue
            if (tmdbId == null) {
                result.errors += "$title (TVDb $tvdbId): no TMDB match"
                continue
            }
            try {
                // A null from detectAnime counts as not anime.
                val isAnime = arr.detectAnime(tmdbId) ?: false
                arr.addSeries(tmdbId, tvdbId, isAnime, show.title)
                result.showsAdded += 1
                // A success clears any failure remembered for this TVDb id.
                addFailures.clear(tvdbId)
                dismissals()?.recordSourceAttribution(tmdbId, "show", SOURCE)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // SyncAddFailureMemory decides from the exception whether it is reported. A null
                // keeps it out of the result's errors.
                addFailures.errorToReport(e, tvdbId, title)?.let { result.errors += it }
            }
        }
    }

    // --- HTTP ----------------------------------------------------------------

    private suspend fun send(method: String, path: String, body: JSONObject? = null): MediaHttpResponse {
        // The key is read on every request, so a newly saved key applies to the next call. With no
        // key, nothing goes out and MissingKey is thrown.
        val key = keys.read(API_KEY_ACCOUNT) ?: throw MissingKey()
        // trimEnd keeps a baseUrl with a trailing slash from producing "//lists". The key travels
        // as the apikey query parameter.
        val url = http.url("${baseUrl.trimEnd('/')}/$path", listOf("apikey" to key))
        val response = http.send(method, url, mapOf("Accept" to "application/json"), json = body, timeoutSeconds = 30.0)
        // 429 is tested before isSuccess, so it surfaces as RateLimited rather than Failure(429).
        if (response.status == 429) throw RateLimited()
        if (!response.isSuccess) throw Failure(response.status)
        return response
    }

    companion object {
        /** The [ApiKeyStore] account the MDBList key is saved under. */
        const val API_KEY_ACCOUNT = "mdblistApiKey"

        /** The source name recorded for titles a list sync added. */
        const val SOURCE = "mdblist"
    }
}

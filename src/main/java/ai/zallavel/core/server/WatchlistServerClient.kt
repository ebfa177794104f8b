package ai.zallavel.core.server

import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.net.HttpResponse
import ai.zallavel.core.net.ServerTransport
import ai.zallavel.core.net.serverPath
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Client for the watchlist server endpoints (`v1/watchlist` and the related
 * heartbeat, Plex library-index, household-settings, Plex-config and
 * notification-dedup endpoints), over the [ServerTransport].
 *
 * Items travel with upper-cased uuids; fetches skip malformed rows instead
 * of failing the whole page; non-success responses always throw.
 */
class WatchlistServerClient(
    private val transport: ServerTransport,
    private val buildKind: String,
) {

    /** Non-success responses throw: a rate-limit refusal as itself,
     *  anything else as [WatchlistServerException]. */
    private fun check(response: HttpResponse) {
        if (response.isSuccess) return
        // A rate-limit refusal is checked first so callers can tell backoff-worthy failures from
        // others; parse returning null falls through to the generic exception.
        RequestLimitRefusal.parse(response)?.let { throw it }
        throw WatchlistServerException(response.status)
    }

    private suspend fun call(
        method: String,
        path: String,
        label: String = LABEL,
        query: List<Pair<String, String>> = emptyList(),
        body: String? = null,
        headers: Map<String, String> = emptyMap(),
    ): HttpResponse {
        // Every request gets one re-authorization retry from the transport, so an expired session
        // doesn't surface as a failure here.
        val response = transport.perform(
            method = method,
            path = path,
            query = query,
            jsonBody = body,
            label = label,
            headers = headers,
        )
        check(response)
        return response
    }

    // --- Save / delete -------------------------------------------------------

    suspend fun save(item: WatchlistRecord) {
        // The fixture check runs before any JSON is built or sent, so a refused item never
        // produces a request.
        refuseDemoFixture(item, "watchlist/save")
        call(method = "POST", path = "v1/watchlist", label = "watchlist/save",
            body = itemJson(item).toString())
    }

    /**
     * Sync-save: the same body as [save], posted to `v1/watchlist/sync`
     * under its own request label.
     */
    suspend fun saveSync(item: WatchlistRecord) {
        // Same fixture guard as save, under this endpoint's own label so the log shows which path
        // refused.
        refuseDemoFixture(item, "watchlist/sync-save")
        call(method = "POST", path = "v1/watchlist/sync", label = "watchlist/sync-save",
            body = itemJson(item).toString())
    }

    /**
     * Demo fixtures must never be written to the server: a fixture is
     * logged and refused with a [DemoFixtureRefusal].
     */
    private fun refuseDemoFixture(item: WatchlistRecord, path: String) {
        if (!DemoFixtureRefusal.isDemoFixture(item.id)) return
        AppLogger.warning(
            "$path: refused demo fixture '${item.title}' (${item.id}): " +
                "demo data must never reach the server"
        )
        throw DemoFixtureRefusal(path, "demo fixture '${item.title}'")
    }

    /**
     * Batch upsert: `{"items": [...]}`. Demo fixtures are dropped from the
     * batch; if every item was a fixture the call throws [DemoFixtureRefusal].
     * The rest is sent in chunks of 500; returns the number of items sent.
     */
    suspend fun saveAll(items: List<WatchlistRecord>): Int {
        // Fixtures are split out before chunking, so they never take a slot in a 500-item request.
        // For a mixed batch the sent count excludes them: 3 fixtures plus 1000 real items gives
        // two requests and returns 1000.
        val blocked = items.filter { DemoFixtureRefusal.isDemoFixture(it.id) }
        val real = items.filterNot { DemoFixtureRefusal.isDemoFixture(it.id) }
        if (blocked.isNotEmpty()) {
            AppLogger.warning(
                "watchlist/batch: dropped ${blocked.size} demo fixture(s) from " +
                    "the batch: demo data must never reach the server"
            )
            // Items were offered but ALL demo fixtures: that's the
            // fixture-collection case — refuse loudly.
            if (real.isEmpty()) throw DemoFixtureRefusal(
                "watchlist/batch", "${blocked.size} demo fixture(s)"
            )
        }
        // An empty input list reaches here with nothing blocked and returns 0 without a request;
        // only the all-fixture case throws.
        if (real.isEmpty()) return 0
        var sent = 0
        // At most 500 items per request.
        for (chunk in real.chunked(SERVER_MAX_BATCH_SIZE)) {
            // Each request body is `{"items": [...]}`; chunks are sent in order and a failure in
            // one throws, leaving earlier chunks already saved and later ones unsent.
            val body = JSONObject()
                .put("items", JSONArray(chunk.map(::itemJson)))
                .toString()
            call(method = "POST", path = "v1/watchlist/batch", body = body)
            sent += chunk.size
        }
        return sent
    }

    // --- Fetch ---------------------------------------------------------------

    /**
     * One page of the given users' rows changed since [since]; the caller
     * drives paging. Rows that can't be parsed are skipped and logged; a
     * page where every row fails to parse throws
     * [InvalidServerResponseException].
     */
    suspend fun fetchAll(
        userIds: List<String>,
        since: Double = 0.0,
        limit: Int = DEFAULT_LIMIT,
        offset: Int = 0,
    ): List<WatchlistRecord> {
        if (userIds.isEmpty()) return emptyList()
        val query = mutableListOf(
            "user_ids" to userIds.joinToString(","),
            "since" to swiftDouble(since),
            "limit" to limit.toString(),
        )
        // Offset is sent only when positive, so the first page carries no offset key.
        if (offset > 0) query += "offset" to offset.toString()
        val rows = Json.objects(
            call(method = "GET", path = "v1/watchlist", query = query).requiredArray("items", "v1/watchlist")
        )
        val parsed = rows.mapNotNull(::parseItem)
        // A partial page is still returned so one bad row can't block sync. A page where every row
        // failed is treated as a broken response, but only when rows existed: an empty `items`
        // array returns an empty list.
        if (parsed.size < rows.size) {
            AppLogger.warning("Watchlist fetch: ${rows.size - parsed.size} of ${rows.size} row(s) could not be parsed")
            if (parsed.isEmpty()) {
                throw InvalidServerResponseException("v1/watchlist")
            }
        }
        return parsed
    }

    /** One row; null when the response carries no parseable `item`. */
    suspend fun fetch(id: String): WatchlistRecord? {
        val response = call(method = "GET", path = serverPath("v1/watchlist", id.uppercase()))
        // A missing or non-object `item` yields null rather than an exception; a non-success
        // status has already thrown in call().
        val item = response.body?.optJSONObject("item") ?: return null
        return parseItem(item)
    }

    /**
     * The given users' rows in one status (`GET /v1/watchlist/status/{status}`).
     * Unparseable rows are skipped, as in [fetchAll].
     */
    suspend fun fetchByStatus(
        status: String,
        userIds: List<String>,
        limit: Int = DEFAULT_LIMIT,
    ): List<WatchlistRecord> {
        if (userIds.isEmpty()) return emptyList()
        val query = listOf(
            "user_ids" to userIds.joinToString(","),
            "limit" to limit.toString(),
        )
        // Unlike fetchAll, a page of only unparseable rows returns an empty list here instead of
        // throwing.
        val body = call(method = "GET", path = serverPath("v1/watchlist/status", status), query = query).body
        // A response with no decodable item array is treated as
        // no rows — distinct from a transport failure, which already threw in call().
        return body?.let { Json.objects(it, "items") }?.mapNotNull(::parseItem) ?: emptyList()
    }

    suspend fun delete(id: String) {
        call(method = "DELETE", path = serverPath("v1/watchlist", id.uppercase()))
    }

    /**
     * Batch delete: `{"ids": […]}` with upper-cased ids, in chunks of 500
     * like [saveAll].
     */
    suspend fun deleteBatch(ids: List<String>) {
        if (ids.isEmpty()) return
        // Ids are upper-cased to match the wire form used by itemJson. Chunks go out in order; a
        // failure stops the remaining chunks, and earlier ones stay deleted.
        for (chunk in ids.chunked(SERVER_MAX_BATCH_SIZE)) {
            val body = JSONObject()
                .put("ids", JSONArray(chunk.map(String::uppercase)))
                .toString()
            call(method = "POST", path = "v1/watchlist/delete-batch", body = body)
        }
    }

    /**
     * Server-side duplicate cleanup over [userIds]; returns the `removed`
     * count, or 0 when the response has none.
     */
    suspend fun cleanupDuplicates(userIds: List<String>): Int {
        // An empty userIds list is still sent as `[]`; there is no early return here.
        val body = JSONObject().put("user_ids", JSONArray(userIds)).toString()
        val data = call(
            method = "POST", path = "v1/watchlist/cleanup-duplicates", body = body,
        ).body
        return data?.let { Json.int(it, "removed") } ?: 0
    }

    // --- Device presence -----------------------------------------------------

    /**
     * Heartbeat PUT `/v1/heartbeat/{user_id}`: marks the device alive. The
     * body is the *arr connection's JSON when [arr] is given, otherwise
     * empty; the build kind rides in the [HEADER_BUILD_KIND] header.
     */
    suspend fun sendHeartbeat(userId: String, arr: CuratedArrConnection? = null) {
        // With no connection the body is null, so the PUT carries no body.
        val body = arr?.toJson()?.toString()
        call(
            method = "PUT",
            path = serverPath("v1/heartbeat", userId),
            label = "heartbeat",
            body = body,
            headers = mapOf(HEADER_BUILD_KIND to buildKind),
        )
    }

    /**
     * GET `/v1/heartbeat/{user_id}` — the `last_seen` value, or null when
     * the response has none.
     */
    suspend fun fetchLastHeartbeat(userId: String): Double? {
        val data = call(method = "GET", path = serverPath("v1/heartbeat", userId)).body
        return data?.let { Json.double(it, "last_seen") }
    }

    // --- Plex library-index sync --------------------------------

    /**
     * Per-library index upsert PUT `/v1/plex-library/{user_id}/{library_key}`.
     * The tmdb ids and titles are sent as JSON-array strings.
     */
    suspend fun savePlexLibraryIndex(
        userId: String,
        libraryKey: String,
        libraryType: String,
        tmdbIds: List<Int>,
        titles: List<String>,
        totalItemCount: Int,
    ) {
        // The tmdb ids and titles are nested as JSON-text strings, not as arrays. For example, ids
        // [1, 2] go out as "[1,2]". The title count comes from totalItemCount, not titles.size.
        val body = JSONObject()
            .put("library_type", libraryType)
            .put("tmdb_ids", JSONArray(tmdbIds).toString())
            .put("titles", JSONArray(titles).toString())
            .put("title_count", totalItemCount)
            .toString()
        call(
            method = "PUT",
            path = serverPath("v1/plex-library", userId, libraryKey),
            body = body,
        )
    }

    /** User-scoped index fetch GET `/v1/plex-library?user_ids=…` returning
     *  the raw `indexes` objects; parsing is left to the caller. */
    suspend fun fetchPlexLibraryIndexes(userIds: List<String>): List<JSONObject> {
        if (userIds.isEmpty()) return emptyList()
        val data = call(
            method = "GET",
            path = "v1/plex-library",
            query = listOf("user_ids" to userIds.joinToString(",")),
        ).body
        // An absent array reads as no indexes, not a failure.
        return data?.let { Json.objects(it, "indexes") } ?: emptyList()
    }

    // --- Household policy PUT ----------------------------------

    /** Household settings PUT: max age, member re-grab permission and the
     *  daily highlight schedule in one body. */
    suspend fun saveHouseholdSettings(
        userId: String,
        householdMaxAge: Int,
        reGrabAllowedForMembers: Boolean,
        dailyHighlightHour: Int,
        dailyHighlightMinute: Int,
        highlightUpdatedAt: Double,
    ) {
        val body = JSONObject()
            .put("household_max_age", householdMaxAge)
            .put("regrab_allowed_for_members", reGrabAllowedForMembers)
            .put("daily_highlight_hour", dailyHighlightHour)
            .put("daily_highlight_minute", dailyHighlightMinute)
            .put("highlight_updated_at", highlightUpdatedAt)
            .toString()
        call(method = "PUT", path = serverPath("v1/household-settings", userId), body = body)
    }

    /** The first settings row for [userIds], or null when there is none or
     *  it has no `household_max_age`. */
    suspend fun fetchHouseholdSettings(userIds: List<String>): HouseholdSettingsResponse? {
        if (userIds.isEmpty()) return null
        val data = call(
            method = "GET",
            path = "v1/household-settings",
            query = listOf("user_ids" to userIds.joinToString(",")),
        ).body
        // Only the first row is used when several user ids match. A missing `household_max_age`
        // makes the whole result null, while the other fields fall back to defaults.
        val first = data?.let { Json.objects(it, "settings") }?.firstOrNull() ?: return null
        return HouseholdSettingsResponse(
            householdMaxAge = Json.int(first, "household_max_age") ?: return null,
            reGrabAllowedForMembers = Json.bool(first, "regrab_allowed_for_members") ?: false,
            dailyHighlightHour = Json.int(first, "daily_highlight_hour") ?: DEFAULT_HIGHLIGHT_HOUR,
            dailyHighlightMinute = Json.int(first, "daily_highlight_minute") ?: 0,
            highlightUpdatedAt = Json.double(first, "highlight_updated_at") ?: 0.0,
        )
    }

    // --- Owner Plex direct-access PUT/GET ----------------------

    /** Owner-only Plex direct-access config. A null base URL or access
     *  token is left out of the body. */
    suspend fun saveOwnerPlexConfig(
        userId: String,
        machineId: String,
        serverName: String,
        serverBaseUrl: String?,
        serverAccessToken: String?,
        ratingKeyIndex: Map<Int, String>,
        librarySectionIds: List<Int> = emptyList(),
    ) {
        val ratingKeys = JSONObject()
        // JSON object keys must be strings, so tmdb ids are stringified. For example, 603 → "603".
        // The map is then sent as a JSON-text string.
        for ((tmdb, key) in ratingKeyIndex) ratingKeys.put(tmdb.toString(), key)
        val body = JSONObject()
            .put("machine_id", machineId)
            .put("server_name", serverName)
            .put("rating_key_index", ratingKeys.toString())
            .put("library_section_ids", JSONArray(librarySectionIds).toString())
        // Nulls are skipped instead of written, so the server never receives explicit null values
        // for these keys.
        serverBaseUrl?.let { body.put("server_base_url", it) }
        serverAccessToken?.let { body.put("server_access_token", it) }
        call(
            method = "PUT",
            path = serverPath("v1/plex-config", userId),
            body = body.toString(),
        )
    }

    /** The owner's Plex config as the raw `data` object; null when the
     *  response has none. */
    suspend fun fetchOwnerPlexConfig(ownerId: String): JSONObject? =
        call(method = "GET", path = serverPath("v1/plex-config", ownerId)).body?.optJSONObject("data")

    /**
     * Resets the server-side notification dedup record for one watchlist item.
     */
    suspend fun resetNotificationDedup(watchlistItemId: String) {
        val body = JSONObject().put("watchlist_item_id", watchlistItemId).toString()
        call(method = "POST", path = "v1/pipeline/events/reset-dedup", body = body)
    }

    companion object {
        /** Header carrying the build kind on heartbeats. */
        const val HEADER_BUILD_KIND = "X-Orgo-Build-Kind"

        private const val LABEL = "watchlist"
        /**
         * Default page size, matching the 500-item request chunk size.
         */
        private const val DEFAULT_LIMIT = 500
        // 6pm: highlight hour used when the settings row has none.
        private const val DEFAULT_HIGHLIGHT_HOUR = 18

        /** Wire spelling of a since-cursor timestamp. */
        internal fun swiftDouble(value: Double): String = value.toString()

        /**
         * The server item JSON: snake_case keys, upper-cased id,
         * `last_modified` stamped with the current epoch seconds,
         * `added_by_user_id` sent as "" when null; the other optional
         * fields are omitted when absent.
         */
        fun itemJson(item: WatchlistRecord): JSONObject {
            // `last_modified` is stamped at serialization time, not taken from the item. Every
            // save therefore marks the row as changed now.
            val json = JSONObject()
                .put("id", item.id.uppercase()) // uppercase wire
                .put("tmdb_id", item.tmdbId)
                .put("title", item.title)
                .put("media_type", item.mediaType)
                .put("status", item.status)
                .put("date_added", item.dateAdded)
                .put("date_status_changed", item.dateStatusChanged)
                .put("is_downloaded_in_plex", if (item.isDownloadedInPlex) 1 else 0)
                .put("is_arr_unmonitored", if (item.isArrUnmonitored) 1 else 0)
                .put("genres", JSONArray(item.genres).toString())
                .put("alternate_titles", JSONArray(item.alternateTitles).toString())
                .put("last_modified", nowEpochSeconds())
                .put("added_by_user_id", item.addedByUserId ?: "") // null → ""
            // Optional fields are omitted when null rather than sent as JSON null.
            item.imdbId?.let { json.put("imdb_id", it) }
            item.tvdbId?.let { json.put("tvdb_id", it) }
            item.year?.let { json.put("year", it) }
            item.posterPath?.let { json.put("poster_path", it) }
            item.radarrId?.let { json.put("radarr_id", it) }
            item.sonarrId?.let { json.put("sonarr_id", it) }
            item.qualityProfileId?.let { json.put("quality_profile_id", it) }
            item.destinationPath?.let { json.put("destination_path", it) }
            item.errorMessage?.let { json.put("error_message", it) }
            item.episodeTag?.let { json.put("episode_tag", it) }
            item.episodeTitle?.let { json.put("episode_title", it) }
            item.addedByDisplayName?.let { json.put("added_by_display_name", it) }
            item.sourceLabel?.let { json.put("source_label", it) }
            item.originalLanguage?.let { json.put("original_language", it) }
            item.reGrabRequestedAt?.let { json.put("regrab_requested_at", it) }
            return json
        }

        /**
         * One wire row → item, or null for an unusable row (missing or
         * invalid id, tmdb id, title, media type or status). Optional keys
         * may be absent; the status goes through
         * [WatchlistStatusWire.canonical].
         */
        fun parseItem(dict: JSONObject): WatchlistRecord? {
            // The id is kept only after it parses as a UUID, and is then stored upper-cased, so a
            // lower-case server id and a local upper-case one compare equal.
            val id = Json.string(dict, "id") ?: return null
            // Rows whose id isn't a UUID are skipped.
            runCatching { UUID.fromString(id) }.getOrNull() ?: return null
            val tmdbId = Json.int(dict, "tmdb_id") ?: return null
            val title = Json.string(dict, "title") ?: return null
            // Only media types listed in WatchlistStatusWire.mediaTypes are accepted; any other
            // value drops the row.
            val mediaType = Json.string(dict, "media_type")
                ?.takeIf { it in WatchlistStatusWire.mediaTypes } ?: return null
            // The raw status is only required to exist; canonical() maps its spelling, so the row
            // isn't rejected on status value.
            val rawStatus = Json.string(dict, "status") ?: return null
            return WatchlistRecord(
                id = id.uppercase(),
                tmdbId = tmdbId,
                title = title,
                mediaType = mediaType,
                status = WatchlistStatusWire.canonical(rawStatus),
                dateAdded = Json.double(dict, "date_added") ?: 0.0,
                dateStatusChanged = Json.double(dict, "date_status_changed") ?: 0.0,
                year = Json.int(dict, "year"),
                posterPath = Json.string(dict, "poster_path"),
                genres = Json.stringListIn(Json.string(dict, "genres")),
                imdbId = Json.string(dict, "imdb_id"),
                tvdbId = Json.int(dict, "tvdb_id"),
                radarrId = Json.int(dict, "radarr_id"),
                sonarrId = Json.int(dict, "sonarr_id"),
                qualityProfileId = Json.int(dict, "quality_profile_id"),
                destinationPath = Json.string(dict, "destination_path"),
                errorMessage = Json.string(dict, "error_message"),
                isDownloadedInPlex = (Json.int(dict, "is_downloaded_in_plex") ?: 0) != 0,
                // Absent → false.
                isArrUnmonitored = (Json.int(dict, "is_arr_unmonitored") ?: 0) != 0,
                episodeTag = Json.string(dict, "episode_tag"),
                episodeTitle = Json.string(dict, "episode_title"),
                addedByUserId = Json.string(dict, "added_by_user_id"),
                addedByDisplayName = Json.string(dict, "added_by_display_name"),
                sourceLabel = Json.string(dict, "source_label"),
                alternateTitles = Json.stringListIn(Json.string(dict, "alternate_titles")),
                originalLanguage = Json.string(dict, "original_language"),
                reGrabRequestedAt = Json.double(dict, "regrab_requested_at"),
            )
        }
    }
}

package ai.zallavel.core.arr

import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.rename.CoordinatorRadarrConnection
import ai.zallavel.core.rename.CoordinatorRadarrServiceSeam
import ai.zallavel.core.rename.RadarrServiceSeam
import ai.zallavel.core.rename.RenameRadarrConnection
import ai.zallavel.core.secure.SecureStore
import ai.zallavel.core.settings.SettingsStore
import java.io.IOException
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.UnknownHostException
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import okhttp3.Dispatcher
import okhttp3.OkHttpClient
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** Whether a grab failed before the request plausibly reached Radarr. */
fun grabWasNeverDelivered(error: IOException): Boolean = error is ConnectException ||
    error is UnknownHostException || error is NoRouteToHostException

class RadarrService(
    secure: SecureStore,
    client: OkHttpClient? = null,
    apiKeySource: ((String) -> String?)? = null,
    private val settings: SettingsStore? = null,
) : MediaServerServiceBase("com.orgo.radarr", secure, client, apiKeySource), CoordinatorRadarrServiceSeam, RadarrServiceSeam {

    override val expectedAppName: String get() = "Radarr"

    /**
     * Client for search commands: one request per host at a time, with the longest search timeout.
     * A client passed to the constructor is used as is.
     */
    private val searchSession: OkHttpClient =
        client ?: OkHttpClient.Builder()
            .dispatcher(
                Dispatcher().apply { maxRequestsPerHost = 1 },
            )
            .connectTimeout(SEARCH_TIMEOUT_TIERS.last(), java.util.concurrent.TimeUnit.SECONDS)
            .readTimeout(SEARCH_TIMEOUT_TIERS.last(), java.util.concurrent.TimeUnit.SECONDS)
            .writeTimeout(SEARCH_TIMEOUT_TIERS.last(), java.util.concurrent.TimeUnit.SECONDS)
            .build()

    /**
     * Fetches the available quality profiles from Radarr.
     */
    suspend fun fetchQualityProfiles(connection: RadarrConnection): List<QualityProfile> =
        fetchQualityProfiles(serverURL = connection.serverURL, connectionId = connection.id)

    /**
     * Fetches the available root folders from Radarr.
     */
    suspend fun fetchRootFolders(connection: RadarrConnection): List<RootFolder> =
        fetchRootFolders(serverURL = connection.serverURL, connectionId = connection.id)

    /**
     * Adds a movie to Radarr.
     *
     * @param tmdbId The TMDb ID of the movie to add
     * @param connection The Radarr connection to use
     * @param monitored Whether to monitor the movie for new releases (default: true)
     * @return The Radarr ID of the added movie
     */
    suspend fun addMovie(
        tmdbId: Int,
        connection: RadarrConnection,
        monitored: Boolean = true,
    ): Int? {
        val apiKey = getAPIKey(connection.id)

        // Fail before any request if the connection lacks a quality profile or a root path.
        val profileId = connection.defaultQualityProfileId
        val rootPath = connection.defaultRootPath
        // Both values are required by the add body; checking them first means a misconfigured
        // connection sends no lookup request at all.
        if (profileId == null || rootPath == null) throw IntegrationError.MissingConfiguration

        // Lookup reads the movie's title and year.
        val lookupURL = url(
            serverURL = connection.serverURL,
            path = "/api/v3/movie/lookup/tmdb",
            query = listOf("tmdbId" to tmdbId.toString()),
        ) ?: throw IntegrationError.InvalidURL
        val lookupResponse = send(request(url = lookupURL, apiKey = apiKey))
        // Any non-success status stops the add here, before the body is decoded.
        if (!lookupResponse.isSuccess) throw IntegrationError.ConnectionFailed

        // A malformed or mismatched lookup body surfaces as IntegrationError.Unknown with the
        // generic message, not as a JSON exception.
        val movie = decoded { RadarrMovieLookup.fromJson(JSONObject(lookupResponse.body)) }

        // The root folders Radarr has registered, passed to the placement. A failed fetch does not
        // block the add; it goes on with no registered roots.
        val registeredRoots =
            try {
                fetchRootFolders(connection).map { it.path }
            } catch (e: CancellationException) {
                // A cancelled coroutine must keep unwinding; the generic catch below would
                // otherwise swallow the cancellation and carry on with the add.
                throw e
            } catch (_: Exception) {
                // With no registered roots the placement works only from the app's movie folder
                // and the connection's default root path.
                emptyList()
            }

        // Picks the root folder and the movie's path from its title and year. A title that yields
        // no folder name fails here with a message the caller reports.
        val placement = RadarrMoviePath.placement(
            title = movie.title,
            year = movie.year,
            appDestination = settings?.moviesTargetFolder,
            defaultRoot = rootPath,
            radarrRoots = registeredRoots,
        ) ?: throw IntegrationError.Unknown("'${movie.title}' has no title the app can name a folder after")

        movie.rootFolderPath = placement.root
        movie.path = placement.path
        // The movie goes to this path even when it is not under the app's movie folder, so the
        // deviation is logged here.
        if (!placement.isAppDestination) {
            AppLogger.warning(
                "Radarr: adding '${movie.title}' at ${placement.path}; the app's movie folder is not " +
                    "one of Radarr's root folders, so the Library health card counts it under another root",
            )
        }
        movie.qualityProfileId = profileId
        // A connection without its own minimum availability falls back to "released".
        movie.minimumAvailability = connection.defaultMinimumAvailability ?: "released"
        movie.monitored = monitored
        // The same flag goes on the movie and its add options, so the monitoring choice is
        // consistent in the POST body.
        movie.addOptions = RadarrAddOptions(monitored = monitored)

        val addURL = url(serverURL = connection.serverURL, path = "/api/v3/movie")
            ?: throw IntegrationError.InvalidURL
        val response = send(request(url = addURL, apiKey = apiKey, method = "POST", json = movie.toJson()))
        // This runs before the id is read, so a rejected add does not go on to parse an id from an
        // error body.
        handleAddResponse(response, serviceName = "Radarr")

        // A successful response without a numeric "id" gives null rather than an error; the log
        // line then shows "nil".
        val result = response.jsonObject()?.optIntOrNull("id")
        AppLogger.info(
            "Successfully added movie (TMDb ID: $tmdbId, Radarr ID: ${result?.toString() ?: "nil"}) to Radarr",
        )
        return result
    }

    // MARK: - Movie Search

    /**
     * Triggers a movie-scoped MoviesSearch command so Radarr queries its configured indexers for
     * that movie.
     *
     * ⚠️ This fires a real indexer search on the Radarr instance.
     */
    suspend fun triggerMovieSearch(radarrId: Int, connection: RadarrConnection) {
        val apiKey = getAPIKey(connection.id)

        val searchURL = url(serverURL = connection.serverURL, path = "/api/v3/command")
            ?: throw IntegrationError.InvalidURL

        // The command body carries a single id, so only this movie is searched rather than the
        // whole library.
        val body = JSONObject()
            .put("name", "MoviesSearch")
            .put("movieIds", JSONArray().put(radarrId))

        // HTTP errors don't throw from OkHttp; a rejected command must not read as a successful grab.
        val searchResponse = send(
            request(url = searchURL, apiKey = apiKey, method = "POST", json = body),
        )
        // The body is logged and carried in the error so the caller can show why Radarr rejected
        // the command.
        if (!searchResponse.isSuccess) {
            AppLogger.error("Radarr grab release failed (HTTP ${searchResponse.status}): ${searchResponse.body}")
            throw IntegrationError.GrabFailed(searchResponse.status, searchResponse.body)
        }

        AppLogger.info("Triggered Radarr movie search for Radarr ID $radarrId")
    }


    suspend fun clearMovieFileRecord(radarrId: Int, connection: RadarrConnection) {
        val apiKey = getAPIKey(connection.id)

        // Fetch the movie's existing file records.
        val listUrl = url(
            connection.serverURL,
            "/api/v3/moviefile",
            listOf("movieId" to radarrId.toString())
        ) ?: throw IntegrationError.InvalidURL
        val listResponse = send(request(listUrl, apiKey))
        if (!listResponse.isSuccess) throw IntegrationError.ConnectionFailed

        // Only integer "id" values above zero are kept; a missing, non-integer or zero id is
        // dropped silently, so an empty list means nothing is deleted.
        val fileIds = listResponse.jsonArray().objects()
            .mapNotNull { it.opt("id") as? Int }
            .filter { it > 0 }

        // Deletes run one at a time and the first failure throws, leaving earlier records already
        // removed and the re-monitor step skipped.
        for (fileId in fileIds) {
            val deleteUrl = url(connection.serverURL, "/api/v3/moviefile/$fileId")
                ?: throw IntegrationError.InvalidURL
            val deleteResponse = send(request(deleteUrl, apiKey, method = "DELETE"))
            if (!deleteResponse.isSuccess) throw IntegrationError.ConnectionFailed
        }

        // Deleting the file records does not set the monitored flag, so re-enable
        // monitoring afterwards so Radarr searches for a replacement. Best-effort:
        // a failure here is only logged.
        try {
            monitorMovie(radarrId, connection)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            AppLogger.warning(
                "Radarr: could not re-monitor movie $radarrId after clearing its file record " +
                    "(${error.describe()}); it may stay unmonitored and never be searched"
            )
        }

        // The summary comes after re-monitoring so it is logged even when that step failed.
        if (fileIds.isEmpty()) {
            AppLogger.debug("Radarr held no file record for movie $radarrId")
        } else {
            AppLogger.info("Cleared ${fileIds.size} Radarr file record(s) for movie $radarrId after removing the rejected file")
        }
    }

    /**
     * Ask Radarr to refresh its download client state by sending a
     * `RefreshMonitoredDownloads` command. An unsuccessful response is ignored.
     */
    suspend fun refreshMonitoredDownloads(connection: RadarrConnection) {
        val apiKey = getAPIKey(connection.id)
        val endpoint = url(connection.serverURL, "/api/v3/command")
            ?: throw IntegrationError.InvalidURL
        val body = JSONObject().put("name", "RefreshMonitoredDownloads")
        val response = send(request(endpoint, apiKey, method = "POST", json = body))
        // A failed refresh is not an error for callers; it only skips the debug log.
        if (!response.isSuccess) return
        AppLogger.debug("Radarr: triggered download client refresh")
    }

    suspend fun unmonitorMovie(radarrId: Int, connection: RadarrConnection) {
        val apiKey = getAPIKey(connection.id)

        // Get the movie
        val getUrl = url(connection.serverURL, "/api/v3/movie/$radarrId")
            ?: throw IntegrationError.InvalidURL
        val getResponse = send(request(getUrl, apiKey))

        if (!getResponse.isSuccess) throw IntegrationError.ConnectionFailed
        // A successful response without a JSON object body counts as a connection failure, so the
        // PUT is never sent.
        val movieJson = getResponse.jsonObject() ?: throw IntegrationError.ConnectionFailed

        // Set monitored to false
        movieJson.put("monitored", false)

        // Update the movie
        val putResponse = send(request(getUrl, apiKey, method = "PUT", json = movieJson))

        if (!putResponse.isSuccess) throw IntegrationError.ConnectionFailed

        // A missing title falls back to "Unknown" only in the log text.
        val title = movieJson.optStringOrNull("title") ?: "Unknown"
        AppLogger.info("Unmonitored '$title' in Radarr (ID: $radarrId) after successful rename")
    }

    // -- Movie Actions --------------------------------------------------------

    suspend fun monitorMovie(radarrId: Int, connection: RadarrConnection) {
        val apiKey = getAPIKey(connection.id)

        // 1. GET the current movie JSON
        val getURL = url(connection.serverURL, "/api/v3/movie/$radarrId")
            ?: throw IntegrationError.InvalidURL
        val getRequest = request(getURL, apiKey)
        val getResponse = send(getRequest)

        if (!getResponse.isSuccess) {
            throw IntegrationError.ConnectionFailed
        }

        // A successful response whose body is not a JSON object is treated as a connection
        // failure, not as a format error.
        val movieJSON = getResponse.jsonObject()
            ?: throw IntegrationError.ConnectionFailed

        // 2. Check if already monitored
        if (movieJSON.optBoolOrNull("monitored") == true) {
            AppLogger.info("Radarr movie $radarrId already monitored, skipping re-monitor")
            return
        }

        // 3. Set monitored to true
        movieJSON.put("monitored", true)

        // 4. PUT the modified movie back
        val putRequest = request(getURL, apiKey, method = "PUT", json = movieJSON)
        val putResponse = send(putRequest)

        if (!putResponse.isSuccess) {
            throw IntegrationError.ConnectionFailed
        }

        val title = movieJSON.optStringOrNull("title") ?: "Unknown"
        AppLogger.info("Re-monitored '$title' in Radarr (ID: $radarrId)")
    }

    suspend fun deleteMovie(
        radarrId: Int,
        connection: RadarrConnection,
        deleteFiles: Boolean = false,
    ) {
        val apiKey = getAPIKey(connection.id)
        // The import exclusion is always off, so a deleted movie can be added again later; files
        // are kept unless deleteFiles is true.
        val url = url(
            connection.serverURL,
            "/api/v3/movie/$radarrId",
            listOf(
                "deleteFiles" to deleteFiles.toString(),
                "addImportExclusion" to "false",
            ),
        ) ?: throw IntegrationError.InvalidURL

        val request = request(url, apiKey, method = "DELETE")
        val response = send(request)

        // 404: already removed (idempotent).
        if (response.status == 404) {
            AppLogger.info("Radarr movie $radarrId already removed (404)")
            return
        }

        // Detect the race where Radarr returns 500 because the row vanished mid-operation.
        if (response.status == 500) {
            // Matches the server's error text literally, so a change in that wording turns this
            // case into a DeleteFailed(500).
            if (response.body.contains("Expected query to return 1 rows but returned 0")) {
                AppLogger.info("Radarr movie $radarrId already removed (server returned 500, row not found)")
                return
            }
            AppLogger.error("Radarr DELETE failed (HTTP 500): ${response.body}")
            throw IntegrationError.DeleteFailed(500)
        }

        if (!response.isSuccess) {
            // An empty error body is logged as "no body" so the log line is never left blank.
            val body = response.body.takeIf { it.isNotEmpty() } ?: "no body"
            AppLogger.error("Radarr DELETE failed (HTTP ${response.status}): $body")
            throw IntegrationError.DeleteFailed(response.status)
        }
    }

    /**
     * Fetch every movie from Radarr in a single call.
     */
    suspend fun fetchAllMovies(connection: RadarrConnection): List<RadarrMovie> {
        val apiKey = getAPIKey(connection.id)

        val url = url(connection.serverURL, "/api/v3/movie")
            ?: throw IntegrationError.InvalidURL
        val request = request(url, apiKey)
        val response = send(request)

        if (!response.isSuccess) {
            throw IntegrationError.ConnectionFailed
        }
        // Reading the array and mapping each movie share one decoded block, so one bad entry fails
        // the whole list.
        return decoded {
            JSONArray(response.body).objects().map { RadarrMovie.fromJson(it) }
        }
    }

    suspend fun ensureCustomFormats(connection: RadarrConnection): Boolean {
        val sent = ensureTRaSHCustomFormats(
            connection.serverURL,
            connection.id,
            "radarr",
        )

        // Additional blocking custom formats; their results are not reported.
        ensureBlockHashReleasesFormat(
            connection.serverURL,
            connection.id,
        )
        ensureBlockAudioDescriptionFormat(
            connection.serverURL,
            connection.id,
        )
        ensureBlockExecutableFormat(
            connection.serverURL,
            connection.id,
        )

        return sent
    }


    /**
     * The anime flag only selects which quality-size set is applied; the application is always
     * "radarr".
     */
    suspend fun applyTRaSHQualitySizes(
        connection: RadarrConnection,
        anime: Boolean = false,
    ): Boolean = applyTRaSHQualitySizes(
        connection.serverURL,
        connection.id,
        "radarr",
        if (anime) "anime" else "movie",
    )

    suspend fun applyTRaSHQualityProfile(
        connection: RadarrConnection,
        profileFile: String,
        upgradeAllowed: Boolean = true,
    ): Int? = applyTRaSHQualityProfile(
        connection.serverURL,
        connection.id,
        "radarr",
        profileFile,
        upgradeAllowed = upgradeAllowed,
    )

    suspend fun fetchMovieStatus(tmdbId: Int, connection: RadarrConnection): RadarrMovieStatus? {
        val apiKey = getAPIKey(connection.id)
        val url = url(connection.serverURL, "/api/v3/movie", listOf("tmdbId" to tmdbId.toString()))
            ?: throw IntegrationError.InvalidURL
        val response = send(request(url, apiKey))
        if (!response.isSuccess) throw IntegrationError.ConnectionFailed
        val movies = decoded { JSONArray(response.body).objects().map(RadarrMovie::fromJson) }
        // Only the first match is used; an empty array gives null rather than an error.
        return movies.firstOrNull()?.let { RadarrMovieStatus(it.id, it.tmdbId, it.title, it.hasFile, it.isAvailable, it.monitored, it.status, it.sizeOnDisk, it.runtime) }
    }

    suspend fun fetchMovieHistory(movieId: Int, connection: RadarrConnection): List<RadarrHistoryRecord> {
        val apiKey = getAPIKey(connection.id)
        val url = url(
            connection.serverURL,
            "/api/v3/history/movie",
            listOf("movieId" to movieId.toString(), "includeMovie" to "true"),
        ) ?: throw IntegrationError.InvalidURL
        val response = send(request(url, apiKey, timeoutSeconds = 10))
        if (!response.isSuccess) throw IntegrationError.ConnectionFailed
        return decoded {
            JSONArray(response.body).objects().map {
                // A record that fails to parse is turned into a JSONException so that decoded
                // reports it as a format error, as with any other malformed body.
                RadarrHistoryRecord.fromJson(it) ?: throw JSONException("history record")
            }
        }
    }

    suspend fun fetchHistory(connection: RadarrConnection, since: Instant? = null): List<RadarrHistoryRecord> {
        val apiKey = getAPIKey(connection.id)
        val collected = mutableListOf<RadarrHistoryRecord>()
        var page = 1
        var totalRecords = 0
        // Pages through the history newest first until the window reports that enough has been collected.
        while (true) {
            val url = url(
                connection.serverURL,
                "/api/v3/history",
                listOf(
                    "page" to page.toString(),
                    "pageSize" to "100",
                    "sortKey" to "date",
                    "sortDirection" to "descending",
                    "includeMovie" to "true",
                ),
            ) ?: throw IntegrationError.InvalidURL
            val response = send(request(url, apiKey))
            if (!response.isSuccess) throw IntegrationError.ConnectionFailed
            // Any malformed page aborts the whole fetch; records collected from earlier pages are
            // discarded rather than returned partially.
            val decodedResponse = decoded {
                ArrHistoryResponse.fromJson(JSONObject(response.body)) {
                    // A single record that fails to parse fails the whole page instead of being
                    // skipped.
                    RadarrHistoryRecord.fromJson(it) ?: throw JSONException("history record")
                }
            }
            collected += decodedResponse.records
            // The total is overwritten on every page, so the latest server count is the one used
            // to decide whether more pages exist.
            totalRecords = decodedResponse.totalRecords
            // The oldest record so far is the last one collected, because every page is requested
            // sorted by date descending; an empty result gives a null date.
            val oldestDate = ArrTimestamp.date(collected.lastOrNull()?.date)
            val shouldContinue = ArrHistoryWindow.needsAnotherPage(
                oldestDate,
                since,
                page,
                decodedResponse.records.size,
                collected.size,
                totalRecords,
            )
            if (!shouldContinue) return collected
            page++
        }
    }

    suspend fun fetchQueue(connection: RadarrConnection): List<RadarrQueueItem> =
        fetchQueueSnapshot(connection).items

    // ------------------------------------------------------------------
    // Queue
    // ------------------------------------------------------------------

    /**
     * Read the whole Radarr download queue, page by page.
     *
     * The paging rules live in [ArrQueuePaging]. A read that stops before the server's advertised
     * total is reported as incomplete in the returned [ArrQueueSnapshot] rather than as a whole queue.
     */
    suspend fun fetchQueueSnapshot(connection: RadarrConnection): ArrQueueSnapshot<RadarrQueueItem> {
        val apiKey = getAPIKey(connection.id)
        val records = mutableListOf<RadarrQueueItem>()
        var page = 1
        var totalRecords = 0
        do {
            val url = url(
                connection.serverURL,
                "/api/v3/queue",
                listOf("page" to page.toString(), "pageSize" to "200", "includeMovie" to "true"),
            ) ?: throw IntegrationError.InvalidURL
            val response = send(request(url, apiKey))
            if (!response.isSuccess) throw IntegrationError.ConnectionFailed
            val body = decoded {
                RadarrQueueResponse.fromJson(JSONObject(response.body))
            }
            records.addAll(body.records)
            totalRecords = body.totalRecords
            // A null from nextPage ends the loop. The rows and total from the last page read are
            // kept as they are.
            page = ArrQueuePaging.nextPage(
                pagesFetched = page,
                rowsFetched = records.size,
                received = body.records.size,
                totalRecords = totalRecords,
            ) ?: break
        } while (true)
        // A total of zero counts as complete even with no rows read. When paging stops early, the
        // rows read fall short of the total and the snapshot is marked incomplete.
        val isComplete = records.size >= totalRecords
        // Logged once; removals of shared downloads are refused while the queue is incomplete.
        if (!isComplete) {
            AppLogger.warningOnce(
                key = "radarr-queue-truncated",
                message = "Radarr queue: read ${records.size} of $totalRecords rows. " +
                    "Removals that could untrack a shared download will be refused " +
                    "until the whole queue can be read.",
            )
        }
        return ArrQueueSnapshot(records, isComplete)
    }


    /**
     * Remove an item from the Radarr queue.
     *
     * @param blocklist Tell Radarr never to grab this release again.
     * @param sharedDownload See [SharedDownloadRemoval]. The default is [SharedDownloadRemoval.REFUSE].
     * @param skipRedownload Tell Radarr not to search for a replacement.
     * @return true if the removal was performed, false if a safety check refused it.
     */
    suspend fun deleteQueueItem(
        item: RadarrQueueItem,
        connection: RadarrConnection,
        blocklist: Boolean = true,
        sharedDownload: SharedDownloadRemoval =
            SharedDownloadRemoval.REFUSE,
        skipRedownload: Boolean = false,
    ): Boolean {
        // This is inspected before the import check. A fake executable is removed even while an
        // import is in flight.
        val fakeFile = FakeRelease.inspect(item.outputPath)
        val importInFlight = item.isImportInFlight
        // An item being imported is left alone, unless it turned out to be an executable.
        if (importInFlight && fakeFile == null) {
            AppLogger.warningOnce(
                key = "radarr-refuse-importing-${item.id}",
                message = "Radarr queue: refusing to remove '${item.title ?: "#${item.id}"}', " +
                    "because Radarr is importing it " +
                    "(state: ${item.trackedDownloadState ?: "nil"}, " +
                    "status: ${item.status ?: "nil"}). " +
                    "Interrupting an import loses the file.",
            )
            return false
        }
        // The three modes are separate enum values, so at most one of these blocks runs. Each one
        // fetches a fresh snapshot, at the cost of one full paged queue read per removal.
        if (sharedDownload == SharedDownloadRemoval.REFUSE) {
            val snapshot = fetchQueueSnapshot(connection)
            if (snapshot.downloadIsShared(with = item)) {
                AppLogger.warningOnce(
                    key = "radarr-refuse-shared-${item.downloadId ?: item.id}",
                    message = "Radarr queue: refusing to remove '${item.title ?: "#${item.id}"}', " +
                        "because its download carries other films, and untracking it aborts theirs.",
                )
                return false
            }
        }
        // Here a shared download is removed only when the download holds nothing. A download that
        // is not shared passes this check without further conditions.
        if (sharedDownload == SharedDownloadRemoval.EVERY_SIBLING_HOLDS_NO_DATA) {
            val snapshot = fetchQueueSnapshot(connection)
            if (snapshot.downloadIsShared(with = item) &&
                !snapshot.downloadHoldsNothing(with = item)
            ) {
                AppLogger.warningOnce(
                    key = "radarr-refuse-shared-${item.downloadId ?: item.id}",
                    message = "Radarr queue: refusing to remove '${item.title ?: "#${item.id}"}', " +
                        "because its download carries other films and at least one holds data or is importing.",
                )
                return false
            }
        }
        // Unlike the two checks above, this one does not test whether the download is shared. The
        // removal depends only on the whole download being unimportable.
        if (sharedDownload == SharedDownloadRemoval.EVERY_SIBLING_UNIMPORTABLE) {
            // Untracking the download takes all its films with it, so every one must be unimportable.
            val snapshot = fetchQueueSnapshot(connection)
            if (!snapshot.downloadIsUnimportable(with = item)) {
                AppLogger.warningOnce(
                    key = "radarr-refuse-unimportable-shared-${item.downloadId ?: item.id}",
                    message = "Radarr queue: refusing to remove '${item.title ?: "#${item.id}"}', " +
                        "because its download carries other films and at least one is not reported unimportable.",
                )
                return false
            }
        }

        val apiKey = getAPIKey(connection.id)
        // Data is deleted from the download client only when the item holds none, or when it is a
        // fake executable. A real partial download is only untracked, and its data stays in the
        // client.
        val removeFromClient = item.holdsNoDownloadedData || fakeFile != null
        val query = mutableListOf(
            "removeFromClient" to removeFromClient.toString(),
            "blocklist" to blocklist.toString(),
        )
        // skipRedownload is sent only when it is true. When false the parameter is left out, so
        // the server's default applies.
        if (skipRedownload) {
            query.add("skipRedownload" to "true")
        }
        // Downloads without data and fake executables are removed from the download client too.
        if (removeFromClient) {
            if (fakeFile != null) {
                AppLogger.warning(
                    "Radarr queue: removing '${item.title ?: "#${item.id}"}' " +
                        "from the download client as well, because it is not a video " +
                        "but an executable ('$fakeFile')",
                )
            } else {
                AppLogger.info(
                    "Radarr queue: removing '${item.title ?: "#${item.id}"}' " +
                        "from the download client as well, because it never received any data",
                )
            }
        }
        // changeCategory is only sent when the download client reports a post-import category.
        if (item.canChangeCategory) {
            query.add("changeCategory" to "true")
        } else {
            AppLogger.infoOnce(
                key = "radarr-no-post-import-category",
                message = "Radarr queue: download client reports no post-import category, " +
                    "so untracked torrents stay in Radarr's category and may be rediscovered. " +
                    "Set one in Radarr → Download Clients to make removals stick.",
            )
        }

        val url = url(connection.serverURL, "/api/v3/queue/${item.id}", query = query)
            ?: throw IntegrationError.InvalidURL
        val response = send(request(url, apiKey, method = "DELETE"))
        // 404 means already gone - for the goal that is success.
        if (!response.isSuccess && response.status != 404) throw IntegrationError.ConnectionFailed
        return true
    }


    /**
     * Blocklist the movie's current release and trigger a re-search.
     *
     * Returns true when the release was blocklisted, either by removing
     * its queue item or by marking its History entry as failed.
     */
    suspend fun blocklistAndSearch(tmdbId: Int, connection: RadarrConnection): Boolean {
        // A movie Radarr does not track yields false with no blocklist, file clearing or search.
        val movie = fetchMovieStatus(tmdbId, connection)
        if (movie == null) {
            AppLogger.warning("Radarr blocklist: movie not found in Radarr (TMDB ID: $tmdbId)")
            return false
        }
        val radarrId = movie.radarrId

        var blocklisted = false
        try {
            // Only the first queue entry for this movie is removed; any other entries for the same
            // movie stay queued.
            val queueItem = fetchQueue(connection).firstOrNull { it.movieId == radarrId }
            if (queueItem != null) {
                if (deleteQueueItem(queueItem, connection, blocklist = true)) {
                    AppLogger.info("Radarr: removed queue item and blocklisted release for '${movie.title}' (queue ID ${queueItem.id})")
                    blocklisted = true
                }
            }
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation is never swallowed by the generic Exception
            // handler below; each try block here repeats this for the same reason.
            throw e
        } catch (e: Exception) {
            AppLogger.debug("Radarr blocklist: queue check failed for '${movie.title}': ${e.describe()}")
        }

        // No queue item (or queue removal failed): mark the
        // release failed in History instead.
        if (!blocklisted) {
            // Runs when no queue item matched, the delete returned false, or the queue check
            // threw, so the return value reflects whichever path succeeded.
            blocklisted = markHistoryFailed(radarrId, movie.title, connection)
        }

        // Forget the file record before asking Radarr to re-grab.
        // Best-effort.
        try {
            clearMovieFileRecord(radarrId, connection)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            AppLogger.warning("Radarr: clearing the file record after removing '${movie.title}' failed (${e.describe()}); Radarr may still think the film is in hand")
        }

        try {
            // The search runs even when nothing was blocklisted; its failure only logs and never
            // changes the returned value.
            triggerMovieSearch(radarrId, connection)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            AppLogger.error("Radarr: failed to trigger re-search for '${movie.title}': ${e.describe()}")
        }
        return blocklisted
    }

    /** Marks the newest grabbed/imported history entry as failed so Radarr blocklists the release. */
    private suspend fun markHistoryFailed(
        radarrId: Int,
        title: String,
        connection: RadarrConnection,
    ): Boolean {
        // Every failure path returns false instead of throwing, so callers can treat this as a
        // best-effort fallback.
        return try {
            val apiKey = getAPIKey(connection.id)
            val historyURL = url(
                connection.serverURL,
                "/api/v3/history/movie",
                listOf("movieId" to radarrId.toString(), "includeMovie" to "false"),
            ) ?: return false
            val historyResp = send(request(historyURL, apiKey))
            if (!historyResp.isSuccess) return false
            val historyArray = historyResp.jsonArray()?.objects() ?: return false

            val blocklistableEvents = listOf("grabbed", "downloadFolderImported")
            // Dates are compared as strings, so ordering relies on a sortable timestamp format;
            // records with no date sort last.
            val newestFirst = historyArray.sortedByDescending { it.optStringOrNull("date") }
            val history = newestFirst.firstOrNull { rec ->
                rec.optStringOrNull("eventType")?.let { blocklistableEvents.contains(it) } == true
            }
            // Only an integer id is accepted; a missing or non-integer id means nothing can be
            // marked failed, so the call reports false.
            val historyId = history?.opt("id") as? Int ?: run {
                AppLogger.debug("Radarr blocklist: no history to mark as failed for '$title'")
                return false
            }

            val failedURL = url(connection.serverURL, "/api/v3/history/failed/$historyId")
                ?: return false
            val failedResp = send(request(failedURL, apiKey, "POST"))
            if (!failedResp.isSuccess) return false
            AppLogger.info("Radarr: marked history as failed for '$title' (history $historyId), release blocklisted")
            true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            AppLogger.debug("Radarr blocklist: history/failed fallback error for '$title': ${e.describe()}")
            false
        }
    }

    suspend fun fetchInteractiveReleases(movieId: Int, connection: RadarrConnection): List<RadarrRelease> {
        val apiKey = getAPIKey(connection.id)
        val url = url(
            connection.serverURL,
            "/api/v3/release",
            listOf("movieId" to movieId.toString()),
        ) ?: throw IntegrationError.InvalidURL

        var lastTimeout: Exception? = null
        for (timeout in SEARCH_TIMEOUT_TIERS) {
            val response = try {
                send(request(url, apiKey, timeoutSeconds = timeout), searchSession)
            } catch (e: InterruptedIOException) {
                lastTimeout = e
                // Escalation needs a strictly larger tier later in the list, so tiers are expected
                // in ascending order; with the single 900-second tier there is no next tier and
                // the loop ends.
                val next = SEARCH_TIMEOUT_TIERS.firstOrNull { it > timeout }
                if (next != null) {
                    AppLogger.info(
                        "Search timed out, escalating timeout: Radarr interactive search for movieId=$movieId " +
                            "timed out at ${timeout}s, retrying with ${next}s",
                        "RD.3",
                    )
                }
                continue
            }
            // Non-timeout failures are not retried; only timeouts move to the next tier.
            if (!response.isSuccess) throw IntegrationError.ConnectionFailed

            val json = response.jsonArray() ?: run {
                AppLogger.error("RadarrRelease: response is not a JSON array")
                throw IntegrationError.ConnectionFailed
            }
            // The success message is logged only when an escalated tier, not the first, produced
            // the result.
            if (timeout > SEARCH_TIMEOUT_TIERS.first()) {
                AppLogger.info(
                    "Interactive search succeeded at elevated timeout: Radarr interactive search for movieId=$movieId " +
                        "succeeded at ${timeout}s timeout",
                    "RD.2",
                )
            }
            return json.objects().map { RadarrRelease.fromJson(it) }
        }
        // Reached only when every tier timed out; rethrows the last timeout so callers see the
        // real cause rather than a generic failure.
        throw lastTimeout ?: IntegrationError.ConnectionFailed
    }


    /**
     * Ask Radarr to download a specific release (by its GUID and indexer ID).
     * POST /api/v3/release
     */
    suspend fun grabRelease(guid: String, indexerId: Int, movieId: Int, connection: RadarrConnection) {
        val apiKey = getAPIKey(connection.id)
        val endpoint = url(connection.serverURL, "/api/v3/release") ?: throw IntegrationError.InvalidURL
        val body = JSONObject()
            .put("guid", guid)
            .put("indexerId", indexerId)
            .put("movieId", movieId)

        // Retry only attempts that provably never reached the server.
        val maxAttempts = 3
        var lastNetworkError: IOException? = null
        for (attempt in 1 until maxAttempts) {
            try {
                val r = send(request(endpoint, apiKey, "POST", body))
                if (r.isSuccess) return
                val responseText = r.body
                // Bodies over 300 chars are cut to their first line, at most 300 chars, plus the
                // total length. For example, a 1,000-char HTML page logs only its first line and
                // "1000 chars total". The exception below still carries the full body.
                val truncatedBody = if (responseText.length > 300) {
                    val firstLine = responseText.takeWhile { it != '\n' && it != '\r' }
                    "${firstLine.take(300)} [truncated, ${responseText.length} chars total]"
                } else responseText
                AppLogger.error("Radarr grab release failed (HTTP ${r.status}, movieId: $movieId): ${truncatedBody.ifEmpty { "no body" }}")
                throw IntegrationError.GrabFailed(r.status, responseText)
            } catch (e: IOException) {
                // Errors that may have reached the server are rethrown at once, because repeating
                // the POST could grab the release twice.
                if (!grabWasNeverDelivered(e)) throw e
                lastNetworkError = e
                // No delay follows the final pass, since the loop ends there.
                if (attempt < maxAttempts - 1) {
                    AppLogger.debug(
                        "Radarr grab release: network error on attempt $attempt, retrying: ${e.describe()}"
                    )
                    delay(500)
                }
            }
        }
        // ConnectionFailed is used only when no pass recorded a network error.
        throw lastNetworkError ?: IntegrationError.ConnectionFailed
    }

    /**
     * Parse a release title to get movie information.
     * GET /api/v3/parse?title={title}
     */
    suspend fun parseTitle(filename: String, connection: RadarrConnection): RadarrParseResult? {
        val apiKey = getAPIKey(connection.id)
        val endpoint = url(connection.serverURL, "/api/v3/parse", listOf("title" to filename))
            ?: throw IntegrationError.InvalidURL
        val response = send(request(endpoint, apiKey, timeoutSeconds = 10L))
        if (!response.isSuccess) return null
        val raw = response.jsonObject() ?: return null

        // Prefer the `movie` object's title if present; fall back to `parsedMovieInfo`.
        val pmi = raw.optJSONObject("parsedMovieInfo") ?: return null
        val titleFromParsed = pmi.opt("movieTitle") as? String
        // Values that are not a String or an Int become null here rather than failing the parse.
        val yearFromParsed = pmi.opt("year") as? Int

        var radarrMovieId: Int? = null
        var tmdbId: Int? = null
        var titleFromMovie: String? = null
        raw.optJSONObject("movie")?.let { movie ->
            radarrMovieId = movie.opt("id") as? Int
            tmdbId = movie.opt("tmdbId") as? Int
            titleFromMovie = movie.opt("title") as? String
        }

        // A result needs at least a parsed title or a Radarr movie id. A year or TMDB id alone is
        // not enough.
        if (titleFromParsed == null && radarrMovieId == null) return null

        return RadarrParseResult(
            movieId = radarrMovieId,
            tmdbId = tmdbId,
            movieTitle = titleFromMovie ?: titleFromParsed,
            year = yearFromParsed,
        )
    }

    /**
     * Check if a filename exists in a specific movie's history.
     * Reuses [fetchMovieHistory] and checks if any grabbed record's [sourceTitle] matches the filename.
     */
    suspend fun findMovieInHistory(
        filename: String,
        movieId: Int,
        connection: RadarrConnection
    ): RadarrHistoryMovieMatch? {
        val records = fetchMovieHistory(movieId, connection)
        // Only grabbed events for this movie count, even if the history holds records for other
        // movies.
        for (rec in records.filter { (it.movieId == movieId) && (it.eventType == "grabbed") }) {
            if (PlacementWitness.isSameRelease(rec.sourceTitle, filename)) {
                // A matching record without a movie object is skipped, and the search moves on to
                // later records.
                val movie = rec.movie ?: continue
                return RadarrHistoryMovieMatch(movie.tmdbId, movie.title, movie.year, rec.downloadId)
            }
        }
        return null
    }

    // MARK: - Parsing

    private fun parseHistoryRecord(it: JSONObject): RadarrHistoryRecord =
        RadarrHistoryRecord.fromJson(it) ?: throw JSONException("history record")

    // The renamer's seam: its connections are the app's Radarr connections.
    override suspend fun holdsMovie(tmdbId: Int, connection: CoordinatorRadarrConnection): Boolean =
        holdsMovie(tmdbId, connection.asRadarr())

    override suspend fun unmonitorMovie(radarrId: Int, connection: CoordinatorRadarrConnection) =
        unmonitorMovie(radarrId, connection.asRadarr())

    override suspend fun blocklistAndSearch(tmdbId: Int, connection: CoordinatorRadarrConnection): Boolean =
        blocklistAndSearch(tmdbId, connection.asRadarr())

    private fun CoordinatorRadarrConnection.asRadarr(): RadarrConnection =
        this as? RadarrConnection ?: throw IntegrationError.RadarrNotEnabled

    override suspend fun parseTitle(filename: String, connection: RenameRadarrConnection): RadarrParseResult? =
        parseTitle(filename, connection.asRadarr())

    override suspend fun fetchHistory(connection: RenameRadarrConnection, since: Instant?): List<RadarrHistoryRecord> =
        fetchHistory(connection.asRadarr(), since)

    override suspend fun findMovieInHistory(filename: String, movieId: Int, connection: RenameRadarrConnection): RadarrHistoryMovieMatch? =
        findMovieInHistory(filename, movieId, connection.asRadarr())

    private fun RenameRadarrConnection.asRadarr(): RadarrConnection =
        this as? RadarrConnection ?: throw IntegrationError.RadarrNotEnabled

    /** Whether Radarr's library holds the movie with this TMDB id (the renamer's library check). */
    suspend fun holdsMovie(tmdbId: Int, connection: RadarrConnection): Boolean =
        fetchMovieStatus(tmdbId, connection) != null

    /**
     * The files Radarr imported since [since], newest first, as (import time, imported path): the
     * library-health card renames these new imports. Records without a readable date or an
     * imported path are left out.
     */
    suspend fun importHistory(connection: RadarrConnection, since: Instant): List<Pair<Instant, String>> =
        fetchHistory(connection, since).mapNotNull { record ->
            if (record.eventType != "downloadFolderImported") return@mapNotNull null
            val date = ArrTimestamp.date(record.date) ?: return@mapNotNull null
            if (date.isBefore(since)) return@mapNotNull null
            val path = record.data?.importedPath ?: return@mapNotNull null
            date to path
        }

    companion object {
        /**
         * One fixed message for every decode failure, so the caller never sees raw JSON parser
         * text.
         */
        private const val UNREADABLE =
            "The data couldn't be read because it isn't in the correct format."

        // Timeouts in seconds for the search client; the last one is used.
        private val SEARCH_TIMEOUT_TIERS = listOf(900L)

        /**
         * Runs a decode and turns a JSON or argument failure into IntegrationError.Unknown with a
         * generic message.
         */
        private inline fun <T> decoded(block: () -> T): T {
            // Only JSON and argument failures are mapped; any other exception from the block
            // passes through unchanged.
            return try {
                block()
            } catch (_: org.json.JSONException) {
                throw IntegrationError.Unknown(UNREADABLE)
            } catch (_: IllegalArgumentException) {
                throw IntegrationError.Unknown(UNREADABLE)
            }
        }

        /**
         * The description the app shows for a failure that has no better one of its own.
         */
        private fun Throwable.describe(): String = message ?: toString()
    }
}

package ai.zallavel.core.arr

import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.secure.SecureStore
import ai.zallavel.core.settings.SettingsStore
import java.util.concurrent.CancellationException
import okhttp3.Dispatcher
import okhttp3.OkHttpClient
import org.json.JSONArray
import org.json.JSONObject

class RadarrService(
    secure: SecureStore,
    client: OkHttpClient? = null,
    apiKeySource: ((String) -> String?)? = null,
    private val settings: SettingsStore? = null,
) : MediaServerServiceBase("com.orgo.radarr", secure, client, apiKeySource) {

    override fun getExpectedAppName(): String = "Radarr"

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
        fetchQualityProfiles(baseURL = connection.serverURL, connectionId = connection.id)

    /**
     * Fetches the available root folders from Radarr.
     */
    suspend fun fetchRootFolders(connection: RadarrConnection): List<RootFolder> =
        fetchRootFolders(baseURL = connection.serverURL, connectionId = connection.id)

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
            baseURL = connection.serverURL,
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
            destination = settings?.getMoviesTargetFolder(),
            fallbackRoot = rootPath,
            registeredRoots = registeredRoots,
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

        val addURL = url(baseURL = connection.serverURL, path = "/api/v3/movie")
            ?: throw IntegrationError.InvalidURL
        val response = send(request(url = addURL, apiKey = apiKey, method = "POST", body = movie.toJson()))
        // This runs before the id is read, so a rejected add does not go on to parse an id from an
        // error body.
        handleAddResponse(response, appName = "Radarr")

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

        val searchURL = url(baseURL = connection.serverURL, path = "/api/v3/command")
            ?: throw IntegrationError.InvalidURL

        // The command body carries a single id, so only this movie is searched rather than the
        // whole library.
        val body = JSONObject()
            .put("name", "MoviesSearch")
            .put("movieIds", JSONArray().put(radarrId))

        // HTTP errors don't throw from OkHttp; a rejected command must not read as a successful grab.
        val searchResponse = send(
            request(url = searchURL, apiKey = apiKey, method = "POST", body = body),
        )
        // The body is logged and carried in the error so the caller can show why Radarr rejected
        // the command.
        if (!searchResponse.isSuccess) {
            AppLogger.error("Radarr grab release failed (HTTP ${searchResponse.status}): ${searchResponse.body}")
            throw IntegrationError.GrabFailed(searchResponse.status, searchResponse.body)
        }

        AppLogger.info("Triggered Radarr movie search for Radarr ID $radarrId")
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

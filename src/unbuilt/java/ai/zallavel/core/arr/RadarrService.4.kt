package ai.zallavel.core.arr

import ai.zallavel.core.logging.AppLogger
import javax.inject.Inject
import javax.inject.Singleton
import okhttp3.OkHttpClient
import org.json.JSONArray
import org.json.JSONException

@Singleton
class RadarrService @Inject constructor(
    override val client: OkHttpClient,
    override val keychainReader: KeychainReader,
) : MediaServerServiceBase() {

    companion object {
        /**
         * Returns the throwable's message, falling back to its string form
         * when there is no message.
         */
        private fun describe(throwable: Throwable): String =
            throwable.message ?: throwable.toString()

        /**
         * Decode JSON via [block], translating parse failures into typed
         * integration errors.
         */
        private inline fun <T> decoded(block: () -> T): T = try {
            block()
        } catch (e: JSONException) {
            throw IntegrationError.Unknown(
                "The data couldn't be read because it isn't in the correct format."
            )
        } catch (e: IllegalArgumentException) {
            // IllegalArgumentException gets the same format error as JSONException, so bad values
            // raised inside the parsed models surface alike.
            throw IntegrationError.Unknown(
                "The data couldn't be read because it isn't in the correct format."
            )
        }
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
        val putRequest = request(getURL, apiKey, method = "PUT", body = movieJSON)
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

}

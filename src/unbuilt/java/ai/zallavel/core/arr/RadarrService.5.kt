package ai.zallavel.core.arr

import java.time.Instant
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class RadarrService(override val http: IntegrationHttp) : MediaServerServiceBase() {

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
    ): Int = applyTRaSHQualityProfile(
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

    companion object {
        /**
         * Maps JSON and argument parsing failures to one format error, so callers see
         * IntegrationError rather than parser exceptions.
         */
        private inline fun <T> decoded(block: () -> T): T = try {
            block()
        } catch (e: JSONException) {
            throw IntegrationError.Unknown("The data couldn't be read because it isn't in the correct format.")
        } catch (e: IllegalArgumentException) {
            throw IntegrationError.Unknown("The data couldn't be read because it isn't in the correct format.")
        }

        private fun Throwable.describe(): String = message ?: toString()
    }
}

package ai.zallavel.core.arr

import ai.zallavel.core.logging.AppLogger
import org.json.JSONObject
import java.util.concurrent.CancellationException

class RadarrService : MediaServerServiceBase() {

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
                    "(${describe(error)}); it may stay unmonitored and never be searched"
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
        val response = send(request(endpoint, apiKey, method = "POST", jsonBody = body))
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
        val putResponse = send(request(getUrl, apiKey, method = "PUT", jsonBody = movieJson))

        if (!putResponse.isSuccess) throw IntegrationError.ConnectionFailed

        // A missing title falls back to "Unknown" only in the log text.
        val title = movieJson.optStringOrNull("title") ?: "Unknown"
        AppLogger.info("Unmonitored '$title' in Radarr (ID: $radarrId) after successful rename")
    }

}

package ai.zallavel.core.arr

import ai.zallavel.core.logging.AppLogger
import java.io.IOException
import kotlinx.coroutines.delay
import org.json.JSONException
import org.json.JSONObject

class RadarrService : MediaServerServiceBase() {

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
                val obj = r.body
                // Bodies over 300 chars are cut to their first line, at most 300 chars, plus the
                // total length. For example, a 1,000-char HTML page logs only its first line and
                // "1000 chars total". The exception below still carries the full body.
                val truncatedBody = if (obj.length > 300) {
                    val firstLine = obj.takeWhile { it != '\n' && it != '\r' }
                    "${firstLine.take(300)} [truncated, ${obj.length} chars total]"
                } else obj
                AppLogger.error("Radarr grab release failed (HTTP ${r.status}, movieId: $movieId): ${truncatedBody.ifEmpty { "no body" }}")
                throw IntegrationError.GrabFailed(r.status, obj)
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
            movieYear = yearFromParsed,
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

    companion object {
        // Maps parse failures (JSONException, IllegalArgumentException) to a domain error.
        private inline fun <T> decoded(block: () -> T): T = try {
            block()
        } catch (e: JSONException) {
            throw IntegrationError.Unknown("The data couldn't be read because it isn't in the correct format.")
        } catch (e: IllegalArgumentException) {
            throw IntegrationError.Unknown("The data couldn't be read because it isn't in the correct format.")
        }

        // Falls back to toString() because many IOExceptions carry no message.
        private fun Throwable.describe(): String = message ?: toString()
    }
}

package ai.zallavel.core.arr

import ai.zallavel.core.logging.AppLogger
import android.content.Context
import java.io.InterruptedIOException
import java.util.concurrent.CancellationException
import okhttp3.OkHttpClient
import org.json.JSONException

class RadarrService private constructor(context: Context) : MediaServerServiceBase() {

    /** Session used for interactive release searches. */
    private val searchSession: OkHttpClient =
        buildSearchSession(ConfigProvider.radarr(context).refreshToken.orEmpty())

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

    companion object {
        /**
         * Tiers in seconds, tried in order, each one longer than the last.
         */
        private val SEARCH_TIMEOUT_TIERS = listOf(900L)

        /** Runs [block], turning JSON parsing failures into an [IntegrationError.Unknown]. */
        private inline fun <T> decoded(block: () -> T): T =
            try {
                block()
            } catch (e: JSONException) {
                throw IntegrationError.Unknown("The data couldn't be read because it isn't in the correct format.")
            } catch (e: IllegalArgumentException) {
                throw IntegrationError.Unknown("The data couldn't be read because it isn't in the correct format.")
            }

        private fun Throwable.describe(): String = message ?: toString()
    }
}

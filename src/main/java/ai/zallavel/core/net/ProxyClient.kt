package ai.zallavel.core.net

import ai.zallavel.core.logging.AppLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject
import java.io.IOException
import java.io.InterruptedIOException
import java.util.concurrent.TimeUnit

class ProxyClient(
    http: OrgoHttp,
    private val isConnected: () -> Boolean = { true },
    // The kind of computer this app lives on, named in the offline message so
    // "offline. Check your internet connection" says which one.
    private val deviceNoun: String = "PC",
) {
    private val healthUrl = http.urlFor("health")
    // A separate client with a 5-second call timeout, so a health probe can't hang as long as
    // ordinary requests.
    private val client = http.httpClient.newBuilder()
        .callTimeout(HEALTH_TIMEOUT_SECONDS, TimeUnit.SECONDS)
        .build()

    fun reason(check: HealthCheck): String = check.reason(deviceNoun)

    /**
     * Is the service healthy behind the current access path?
     */
    suspend fun checkHealth(): Boolean = health().isOK

    /**
     * [checkHealth] with the reason preserved, for callers that want to
     * tell the user *why* rather than just *that*.
     */
    suspend fun health(): HealthCheck {
        // Health failures are logged at warning level.
        val (status, body, error) = fetch()
        // Order matters: a failed call is blamed on being offline before its error type is read,
        // so a timeout with no connection reports Offline, not TimedOut.
        val result = when {
            error != null && !isConnected() -> HealthCheck.Offline
            error is InterruptedIOException -> HealthCheck.TimedOut
            error != null -> HealthCheck.Unreachable
            // Reached only when the call succeeded, so a status of 0 from a failed fetch never
            // lands here.
            status != HTTP_OK -> HealthCheck.ServerStatus(status)
            // `!= "ok"` also rejects a missing or null status: a 200 carrying
            // no status field is not a health signal.
            body?.optString("status") != "ok" -> HealthCheck.Unhealthy
            else -> HealthCheck.Ok
        }
        if (!result.isOK) {
            AppLogger.warning("Service health check failed: ${error?.message ?: result}")
        }
        return result
    }

    sealed class HealthCheck {
        data object Ok : HealthCheck()
        data object Offline : HealthCheck()
        data object TimedOut : HealthCheck()
        data object Unreachable : HealthCheck()
        data class ServerStatus(val code: Int) : HealthCheck()
        data object Unhealthy : HealthCheck()

        /**
         * Ok is a singleton, so equality is identity here.
         */
        val isOK get() = this == Ok

        /** Why this isn't usable, as a message for the user. */
        fun reason(deviceNoun: String = "PC"): String = when (this) {
            // Empty because Ok is never shown as a failure.
            Ok -> ""
            Offline -> "This $deviceNoun is offline. Check your internet connection."
            TimedOut -> "The server took too long to answer."
            Unreachable -> "Couldn't reach the server. Check your network or VPN."
            is ServerStatus -> "The server answered with an error (HTTP $code)."
            Unhealthy -> "The server is up but reported a problem."
        }
    }

    /** The service's self-report from the health endpoint. Null when the
     * server can't be asked or answers with an error status. */
    suspend fun detailedHealth(): JSONObject? {
        val (status, body, error) = fetch()
        // Only logs; a server error status still returns null below without a warning.
        if (error != null) AppLogger.warning("Failed to get detailed health info: ${error.message}")
        // A 200 with an unparsable body still returns null, through body.
        if (status != HTTP_OK) return null
        return body
    }

    // On the IO dispatcher because OkHttp's execute() blocks the calling thread.
    private suspend fun fetch(): Triple<Int, JSONObject?, IOException?> =
        withContext(Dispatchers.IO) {
            try {
                client.newCall(Request.Builder().url(healthUrl).get().build())
                    .execute()
                    .use { response ->
                        val status = response.code
                        // A body that isn't JSON becomes null instead of failing, so a 200 with an
                        // HTML page falls through to Unhealthy.
                        val body = runCatching { JSONObject(response.body.string()) }.getOrNull()
                        Triple(status, body, null)
                    }
            } catch (e: IOException) {
                // Status 0 marks "no answer", so the HTTP_OK check rejects every failed call.
                Triple(0, null, e)
            }
        }

    private companion object {
        const val HEALTH_TIMEOUT_SECONDS = 5L
        const val HTTP_OK = 200
    }
}

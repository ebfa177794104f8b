/*
 * Polls a NetworkPathProbe on a background coroutine and publishes its connected and expensive
 * flags as StateFlows. Each poll goes through update, which also runs the callbacks queued by
 * onceConnected when the link comes back after being offline. validateConnectivity combines the
 * cached connected flag with a HEAD request from canReachServer to choose a ConnectivityResult.
 * Polling happens only after start is called, and until the first poll the state reads as
 * connected.
 */
package ai.zallavel.core.network

import ai.zallavel.core.logging.AppLogger
import java.net.URI
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.OkHttpClient
import okhttp3.Request

class NetworkMonitor(
    private val scope: CoroutineScope,
    private val probe: NetworkPathProbe = InterfaceProbe,
    private val pollMillis: Long = DEFAULT_POLL_MILLIS
) {

    /**
     * Starts as true, so before the first poll onceConnected runs actions at once and
     * validateConnectivity goes straight to the server check.
     */
    private val connected = MutableStateFlow(true)
    private val expensive = MutableStateFlow(false)
    val isConnected: StateFlow<Boolean> = connected.asStateFlow()
    val isExpensive: StateFlow<Boolean> = expensive.asStateFlow()

    @Volatile
    var hasReceivedInitialStatus: Boolean = false
        private set

    private val pending = ArrayList<() -> Unit>()
    private var job: Job? = null

    fun start() {
        // Calls made while a job exists are ignored. stop clears the job so that start can launch
        // polling again.
        if (job != null) return
        job = scope.launch(Dispatchers.IO) {
            while (isActive) {
                update(probe.current())
                delay(pollMillis)
            }
        }
    }

    fun stop() {
        job?.cancel()
        job = null
    }

    private fun update(path: NetworkPath) {
        val was = connected.value
        connected.value = path.isConnected
        expensive.value = path.isExpensive
        hasReceivedInitialStatus = true
        // Queued actions run only when the state changes from offline to online, and they run on
        // the polling coroutine's IO thread.
        if (path.isConnected && !was) drain()
    }

    fun onceConnected(action: () -> Unit) {
        if (connected.value) {
            action()
            return
        }
        synchronized(pending) { pending.add(action) }
        // Checks again after queuing. If a poll switched the state to connected between the first
        // check and the add, this runs the queue now instead of waiting for the next
        // offline-to-online change.
        if (connected.value) drain()
    }

    private fun drain() {
        val actions = synchronized(pending) {
            val copy = pending.toList()
            pending.clear()
            copy
        }
        // Actions run outside the lock and any exceptions they throw are discarded, so one failing
        // action does not stop the others.
        actions.forEach { runCatching { it() } }
    }

    /**
     * Sends a HEAD request to [url] over [client] with a short call timeout.
     * A 2xx–4xx response counts as reachable; a 5xx response or any failure
     * does not. Returns true when reachable.
     */
    suspend fun canReachServer(client: OkHttpClient, url: String): Boolean =
        withContext(Dispatchers.IO) {
            // The derived client keeps the caller's configuration but limits the whole call to 5
            // seconds.
            val quick = client.newBuilder()
                .callTimeout(REACH_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .build()
            try {
                quick.newCall(Request.Builder().url(url).head().build())
                    .execute().use { it.code in 200..499 }
            } catch (e: Exception) {
                // Logs only the host, and uses "unknown" when the URL cannot be parsed.
                val host = runCatching { URI(url).host }.getOrNull() ?: "unknown"
                AppLogger.warning("Server reachability check failed for $host: ${e.message}")
                false
            }
        }

    /**
     * Validate current connectivity.
     *
     * Consults the cached state from the poll first: without a connection it
     * returns [ConnectivityResult.NO_INTERNET] immediately. Otherwise a
     * [canReachServer] check decides [ConnectivityResult.CONNECTED] vs
     * [ConnectivityResult.SERVER_UNREACHABLE].
     */
    suspend fun validateConnectivity(client: OkHttpClient, serverUrl: String): ConnectivityResult {
        if (!connected.value) return ConnectivityResult.NO_INTERNET
        return if (canReachServer(client, serverUrl)) ConnectivityResult.CONNECTED
            else ConnectivityResult.SERVER_UNREACHABLE
    }

    companion object {
        const val DEFAULT_POLL_MILLIS = 2_000L
        private const val REACH_TIMEOUT_SECONDS = 5L
    }
}

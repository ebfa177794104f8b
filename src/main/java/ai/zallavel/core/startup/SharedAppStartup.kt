package ai.zallavel.core.startup

import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.net.OrgoHttp
import ai.zallavel.core.network.NetworkMonitor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Common startup sequence shared by the apps. Platform-specific setup goes alongside this wrapper.
 */
object SharedAppStartup {
    /**
     * Suspend until the network is available or [timeoutSeconds] elapses, polling
     * [NetworkMonitor.isConnected].
     */
    suspend fun waitForNetwork(
        monitor: NetworkMonitor,
        timeoutSeconds: Int = 15,
    ) {
        // Example: timeoutSeconds 15 gives a deadline 15,000 ms ahead, about 60 polls at 250 ms;
        // the Long literal keeps the product in Long.
        val deadline = System.currentTimeMillis() + timeoutSeconds * 1_000L
        while (!monitor.isConnected.value && System.currentTimeMillis() < deadline) {
            delay(NETWORK_POLL_MILLIS)
        }
        // Returns normally on timeout; callers must check connectivity themselves rather than
        // assume it is up.
        if (!monitor.isConnected.value) {
            AppLogger.info("Network still unavailable after ${timeoutSeconds}s wait: deferring server bootstrap until connectivity is restored")
        }
    }

    /**
     * Determine whether the backend health endpoint is reachable. Treats any non-success or
     * exception as "server down".
     */
    suspend fun checkHealth(http: OrgoHttp): Boolean = try {
        http.get("health").isSuccess
    } catch (_: Throwable) {
        // Catching Throwable also swallows cancellation, so a cancelled probe reads as "server
        // down".
        false
    }

    /**
     * Common startup steps shared across apps. Callers supply the platform-specific tail.
     *
     * [bootstrap] is the app's server sequence. If the network is up it runs immediately; if not,
     * it is deferred until connectivity returns.
     *
     * [scope] owns the deferred bootstrap's lifetime.
     */
    suspend fun performCommonStartup(
        http: OrgoHttp,
        monitor: NetworkMonitor,
        scope: CoroutineScope,
        bootstrap: suspend () -> Unit,
    ) {
        // If the network is already up, do a quick health probe (informational). Otherwise skip it
        // entirely — probing a known-dead network just logs a false "server unavailable" warning.
        if (monitor.isConnected.value) {
            val healthy = checkHealth(http)
            if (healthy) AppLogger.info("Server health check: OK")
            else AppLogger.warning("Server health check: FAILED, server may be unavailable")
        }

        // Connectivity is re-read rather than reusing the earlier check, so a drop during the
        // health probe still defers bootstrap.
        if (!monitor.isConnected.value) {
            AppLogger.info("Network unavailable at startup: deferring server bootstrap")
            // Once connected, run the bootstrap on the caller's scope; failures are only logged.
            monitor.onceConnected {
                // Launched on scope rather than run inside the callback, so bootstrap can suspend
                // and is cancelled with scope.
                scope.launch {
                    try {
                        AppLogger.info("Network restored: running deferred server bootstrap")
                        bootstrap()
                    } catch (t: Throwable) {
                        AppLogger.warning("Deferred server bootstrap failed: ${t.message}")
                    }
                }
            }
            return
        }

        // Runs on the caller's coroutine, so an exception from bootstrap propagates to the caller
        // here, unlike the deferred path.
        bootstrap()
    }

    private const val NETWORK_POLL_MILLIS = 250L
}

package ai.zallavel.core.arr

import ai.zallavel.core.logging.AppLogger
import java.time.Instant
import java.util.LinkedHashMap
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach

/**
 * Keeps Prowlarr's Radarr and Sonarr apps linked to the connected *arr apps.
 *
 * Each pass reads Prowlarr's API key, then asks [ProwlarrAppLinkClient] to link every connected
 * Radarr/Sonarr and publishes the per-app result in [statuses]. A pass with any failed link is
 * retried after [RETRY_INTERVAL_MILLIS]. With a preview seed set, [statuses] shows fixed sample
 * results and [reconcile] does nothing.
 */
class ProwlarrAppLinker(
    private val source: ProwlarrAppLinkSource,
    private val prowlarrService: ProwlarrService,
    private val radarrService: RadarrService,
    private val sonarrAPIKey: suspend (sonarrId: String) -> String,
    private val scope: CoroutineScope,
    val previewSeed: String? = null,
) {
    /** The result of linking one *arr app in Prowlarr. */
    sealed class Status {
        /** The app is linked in Prowlarr. */
        data object Linked : Status()

        /** The app is present in Prowlarr, but its sync is turned off there. */
        data object SyncDisabled : Status()

        /** Linking failed; [message] tells the user why. */
        data class Failed(val message: String) : Status()
    }

    /** The result per *arr app, keyed "Radarr"/"Sonarr". */
    private val _statuses = MutableStateFlow<Map<String, Status>>(
        when (previewSeed) {
            "ok" -> mapOf("Radarr" to Status.Linked, "Sonarr" to Status.Linked)
            "problem" -> mapOf("Radarr" to Status.SyncDisabled, "Sonarr" to Status.Failed("Prowlarr itself can't reach http://localhost:8989. Add an address it can reach in its Apps settings, then retry."))
            else -> emptyMap()
        }
    )
    val statuses: StateFlow<Map<String, Status>> = _statuses.asStateFlow()

    private val lock = Any()
    private var observation: Job? = null
    /** The pass in flight; concurrent [reconcile] callers join it. */
    private var running: Deferred<Unit>? = null
    /** A change landed while a pass was already running, so the loop runs once more. */
    private var passRequested = false
    /** The pending wait-and-retry after a failed pass. */
    private var retry: Job? = null

    /** Single-flight reconciliation: concurrent callers join the current/next pass. */
    suspend fun reconcile() {
        if (previewSeed != null) return
        val task = synchronized(lock) {
            // A caller that finds a pass in flight only flags it and joins; the loop then runs
            // once more, so several callers during one pass cause at most one extra pass.
            running?.also { passRequested = true }
                ?: scope.async(start = CoroutineStart.LAZY) {
                    while (true) {
                        // Cleared before the pass, so a reconcile call that arrives during the
                        // pass sets it again and forces one more loop.
                        synchronized(lock) { passRequested = false }
                        pass()
                        // Checking the flag and clearing running happen under one lock, so a
                        // caller either sees the running task and sets passRequested, or finds
                        // running null and starts a new task; no request is lost between the two.
                        synchronized(lock) {
                            if (passRequested) {
                                return@synchronized
                            }
                            running = null
                            return@async
                        }
                    }
                }.also { running = it; it.start() }
        }
        // Joined outside the lock; joining inside it would block the pass from taking the lock and
        // never finish.
        task.join()
    }

    /**
     * Observe connection changes. Each distinct change of the connections' signatures triggers a
     * [reconcile] once the debounce has passed. Only the first call starts observing.
     */
    @OptIn(FlowPreview::class)
    fun start(changes: Flow<Triple<ProwlarrConnection?, RadarrConnection?, SonarrConnection?>>) {
        synchronized(lock) {
            if (observation != null) return
            observation = changes
                .map { (prowlarr, radarr, sonarr) ->
                    listOf(
                        signature(
                            id = prowlarr?.id,
                            url = prowlarr?.serverURL,
                            connected = prowlarr?.isConnected,
                            tested = prowlarr?.lastTestDate
                        ),
                        signature(
                            id = radarr?.id,
                            url = radarr?.serverURL,
                            connected = radarr?.isConnected,
                            tested = radarr?.lastTestDate
                        ),
                        signature(
                            id = sonarr?.id,
                            url = sonarr?.serverURL,
                            connected = sonarr?.isConnected,
                            tested = sonarr?.lastTestDate
                        )
                    )
                }
                .distinctUntilChanged()
                .debounce(DEBOUNCE_MILLIS)
                .onEach {
                    // Launched rather than called, so collecting further changes never waits for a
                    // whole pass.
                    scope.launch { reconcile() }
                }
                .launchIn(scope)
        }
    }

    private suspend fun pass() {
        synchronized(lock) {
            // Any pending retry is dropped at the start of a pass, so at most one retry is ever
            // scheduled, and a pass caused by a change replaces it.
            retry?.cancel()
            retry = null
        }

        val prowlarr = source.prowlarrConnection
        if (source.isDemoMode || prowlarr?.isConnected != true) {
            // Without a connected Prowlarr there is nothing to link.
            _statuses.value = emptyMap()
            return
        }

        val prowlarrKey = try {
            prowlarrService.getAPIKey(prowlarr.id)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // No key to read applications with, so no results are shown.
            AppLogger.warning("Prowlarr app link: no API key for Prowlarr")
            _statuses.value = emptyMap()
            return
        }

        val client = ProwlarrAppLinkClient(prowlarr.serverURL, prowlarrKey)
        val results = LinkedHashMap<String, Status>()
        source.radarrConnection?.takeIf { it.isConnected }?.let { radarr ->
            results["Radarr"] = link("Radarr", radarr.serverURL, client) { radarrService.getAPIKey(radarr.id) }
        }
        source.sonarrConnection?.takeIf { it.isConnected }?.let { sonarr ->
            results["Sonarr"] = link("Sonarr", sonarr.serverURL, client) { sonarrAPIKey(sonarr.id) }
        }

        // Demo mode is read again because it may have turned on while the links were awaited;
        // results from that pass are then dropped.
        if (source.isDemoMode) {
            _statuses.value = emptyMap()
            return
        }

        // Only connected apps appear; an app that is not connected has no entry rather than a
        // Failed one.
        _statuses.value = results

        // A failed link is retried after an interval, without waiting for a connection change.
        if (results.values.any { it is Status.Failed }) {
            synchronized(lock) {
                // The retry calls reconcile, not pass, so it joins or flags any pass already
                // running instead of overlapping it.
                retry = scope.launch {
                    delay(RETRY_INTERVAL_MILLIS)
                    reconcile()
                }
            }
        }
    }

    private suspend fun link(
        serviceName: String,
        serverURL: String,
        client: ProwlarrAppLinkClient,
        apiKey: suspend () -> String
    ): Status {
        val key = try {
            apiKey()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            AppLogger.warning("Prowlarr app link: no API key for $serviceName")
            return Status.Failed("$serviceName's API key is missing. Reconnect $serviceName.")
        }

        val target = ProwlarrAppLinkClient.Target(serviceName, serverURL, key)
        // AlreadyLinked and Linked both map to Linked; the difference only shows in the log.
        return when (val outcome = client.link(target)) {
            ProwlarrAppLinkClient.Outcome.AlreadyLinked -> {
                AppLogger.info("Prowlarr app link: $serviceName already linked")
                Status.Linked
            }
            ProwlarrAppLinkClient.Outcome.Linked -> {
                AppLogger.info("Prowlarr app link: $serviceName linked")
                Status.Linked
            }
            ProwlarrAppLinkClient.Outcome.SyncDisabled -> {
                AppLogger.info("Prowlarr app link: $serviceName has sync turned off in Prowlarr")
                Status.SyncDisabled
            }
            is ProwlarrAppLinkClient.Outcome.Failed -> {
                AppLogger.warning("Prowlarr app link: $serviceName failed: ${outcome.message}")
                Status.Failed(outcome.message)
            }
        }
    }

    private companion object {
        /** Pause before retrying a pass with a failed link. */
        const val RETRY_INTERVAL_MILLIS: Long = 300_000

        /**
         * Changes within one second are merged into a single reconcile.
         */
        const val DEBOUNCE_MILLIS: Long = 1_000

        /** One connection's identity and state as a comparable string; missing values become "-". */
        fun signature(
            id: String?,
            url: String?,
            connected: Boolean?,
            tested: Instant?
        ): String {
            // Fractional seconds keep tests within the same second distinct, e.g. 10 s and
            // 500,000,000 ns gives 10.5. A missing date becomes 0.0, the same as the epoch itself.
            val epoch = tested?.let { it.epochSecond + it.nano.toDouble() / 1_000_000_000.0 } ?: 0.0
            return "${id ?: "-"}|${url ?: "-"}|${connected == true}|$epoch"
        }
    }
}

package ai.zallavel.core.media.jellyfin

import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.media.ActiveMediaServer
import ai.zallavel.core.media.ActiveMediaServerClient
import ai.zallavel.core.media.ActiveMediaServerStore
import ai.zallavel.core.media.ActiveMediaServerSync
import ai.zallavel.core.media.MediaServerKind
import ai.zallavel.core.media.plex.PlexCatchUp
import ai.zallavel.core.media.plex.PlexService
import ai.zallavel.core.media.plex.PlexWatchHistoryService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Keeps exactly one media server's background work running: follows [ActiveMediaServerStore] and,
 * whenever the active server actually changes, stops the previous server's work and starts the new
 * one's.
 *
 * It's driven by the store's change signal, so it doesn't matter who decided the switch.
 */
class MediaServerLifecycle(
    private val scope: CoroutineScope,
    private val store: ActiveMediaServerStore,
    private val hooks: Hooks,
    private val libraryCache: PlexLibraryCacheInvalidator,
    private val client: ActiveMediaServerClient,
    // Emits when the app comes back to the front; null means no foreground re-check.
    private val appBecameActive: Flow<Unit>? = null,
    // Wall-clock seconds, injectable for tests.
    private val nowSeconds: () -> Double = { System.currentTimeMillis() / 1000.0 },
) {

    /**
     * The work to stop and start for one server kind.
     */
    class Hooks(val stop: suspend (MediaServerKind) -> Unit, val start: suspend (MediaServerKind) -> Unit) {

        internal companion object {

            /**
             * The production wiring: stop pauses the timers/pollers, start resumes them against the
             * newly-active server.
             */
            fun live(
                store: ActiveMediaServerStore,
                watchlist: WatchlistPlexCheck,
                plexWatchHistory: PlexWatchHistoryService,
                plex: PlexService,
                plexCatchUp: PlexCatchUp,
                jellyfin: JellyfinLibraryService,
                // Read at call time, not captured.
                hasCompletedOnboarding: () -> Boolean,
            ): Hooks = Hooks(
                stop = { kind ->
                    when (kind) {
                        MediaServerKind.PLEX -> {
                            watchlist.stopPlexCheckTimer()
                            plexWatchHistory.stopPolling()
                            plex.stopLaunchRestore()
                            plexCatchUp.stopRetrying()
                        }
                        MediaServerKind.JELLYFIN -> jellyfin.stop()
                    }
                },
                start = { kind ->
                    when (kind) {
                        MediaServerKind.PLEX -> {
                            // Restores the signed-in session before the timers and pollers that
                            // use it start.
                            plex.restoreIfSignedIn()
                            watchlist.startPlexCheckTimer()
                            // Watch-history polling only starts once onboarding has completed.
                            if (hasCompletedOnboarding()) plexWatchHistory.startPolling()
                            plexCatchUp.startRetrying()
                        }
                        MediaServerKind.JELLYFIN -> {
                            // Only a Jellyfin server carries the config to start with.
                            val current = store.current
                            // Reads the store when start runs, not when the transition began;
                            // anything other than a Jellyfin server starts nothing.
                            if (current is ActiveMediaServer.Jellyfin) jellyfin.start(current.config)
                        }
                    }
                },
            )
        }
    }

    companion object {
        /** How often the active server is refreshed in the background (15 minutes). */
        internal const val REFRESH_INTERVAL_MS = 15L * 60 * 1000

        /** The minimum distance, in seconds, between two foreground refreshes. */
        internal const val ACTIVATION_REFRESH_GAP_SECONDS = 60.0
    }

    // Held for one transition at a time, so stop/start calls of two transitions never interleave.
    private val chain = Mutex()

    private var observer: Job? = null
    // The periodic refresh job; also the guard that keeps `beginPeriodicRefresh()` from starting twice.
    private var refreshTask: Job? = null
    // The foreground re-check.
    private var activeObserver: Job? = null
    // Seconds of the last foreground refresh. Negative infinity, so the first activation is never
    // throttled.
    private var lastActivationRefresh = Double.NEGATIVE_INFINITY

    /** The server whose work is currently running, or null before the first transition. */
    @Volatile
    var running: ActiveMediaServer? = null
        // Written only inside transition, under the chain mutex.
        private set

    /**
     * Begin following the store and reconcile to its current server. Returns immediately; the work
     * runs until [scope] is cancelled. Idempotent — exactly one observer.
     */
    @Synchronized
    fun begin() {
        // Guarded under @Synchronized, so concurrent callers cannot launch two collectors.
        if (observer != null) return
        observer = scope.launch { store.didChange.collect { follow() } }
        // Reconciles right away instead of waiting for the first didChange, which may never come
        // if the server is already set.
        follow()
    }

    /**
     * Start the periodic refresh of the active server and, if [appBecameActive] is given, a throttled
     * refresh whenever the app comes to the front. Idempotent.
     */
    @Synchronized
    fun beginPeriodicRefresh() {
        // Only refreshTask is checked; activeObserver is set in the same synchronized call, so
        // both exist or neither does.
        if (refreshTask != null) return
        appBecameActive?.let { activations ->
            activeObserver = scope.launch {
                activations.collect {
                    val now = nowSeconds()
                    // With the 60-second gap, activations at 100 s and 130 s give one refresh; the
                    // next one is allowed from 160 s.
                    if (now - lastActivationRefresh < ACTIVATION_REFRESH_GAP_SECONDS) return@collect
                    // Recorded before the refresh runs, so a slow or failing refresh still
                    // throttles the next activation.
                    lastActivationRefresh = now
                    ActiveMediaServerSync.refresh(client, store, "the app came to the front")
                }
            }
        }
        refreshTask = scope.launch {
            while (isActive) {
                // Waits first, so the first periodic refresh comes one interval (15 minutes) after
                // starting, not immediately.
                delay(REFRESH_INTERVAL_MS)
                // Cancellation during the delay throws before this point; the check also skips a
                // refresh if the job was cancelled without the delay noticing.
                if (isActive) {
                    ActiveMediaServerSync.refresh(
                        client,
                        store,
                        "periodic check",
                    )
                }
            }
        }
    }

    /**
     * Reconcile to the store's current server. Call after onboarding completes or the active server
     * changes at runtime.
     */
    fun follow(): Job = scope.launch { chain.withLock { transition(store.current) } }

    // Stops the previous server's work before starting the new one's; nothing happens if the
    // target is already running.
    private suspend fun transition(target: ActiveMediaServer) {
        // Equality, not identity: a store change that yields an equal server is a no-op, so
        // repeated didChange signals don't restart work.
        if (target == running) return
        val old = running
        // Set before the hooks run, so a follow() queued behind this one compares against the new
        // target even if a hook throws.
        running = target
        // Cleared on every real switch, including to or from a server with no kind, so a cached
        // Plex library never outlives its server.
        libraryCache.invalidatePlexLibraryCache()
        // A null kind means nothing was running, so there is nothing to stop; likewise below,
        // nothing is started.
        old?.kind?.let { kind ->
            AppLogger.info("Media server: stopping ${kind.displayName}'s background work")
            // Stop completes before start begins, so the two servers' pollers never run side by
            // side.
            hooks.stop(kind)
        }
        target.kind?.let { kind ->
            AppLogger.info("Media server: starting ${kind.displayName}'s background work")
            hooks.start(kind)
        }
    }
}

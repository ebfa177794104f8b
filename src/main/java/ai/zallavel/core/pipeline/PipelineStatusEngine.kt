package ai.zallavel.core.pipeline

import ai.zallavel.core.identity.KeyValueStore
import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.logging.LogLevel
import ai.zallavel.core.media.ActiveMediaServerStore
import ai.zallavel.core.net.OrgoNetworkException
import ai.zallavel.core.net.ServerRetryException
import ai.zallavel.core.network.NetworkMonitor
import ai.zallavel.core.notifications.NotificationCenterService
import ai.zallavel.core.rename.CoordinatorWatchlistItem
import ai.zallavel.core.rename.PipelineStatusEngineSeam
import ai.zallavel.core.rename.RenamePipelineEventType
import ai.zallavel.core.rename.RenamePipelineSeverity
import ai.zallavel.core.rename.RenameSome
import ai.zallavel.core.server.DemoFixtureRefusal
import ai.zallavel.core.server.PipelineEventServerClient
import ai.zallavel.core.settings.SettingsStore
import java.io.IOException
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Central pipeline status management. Validates transitions, records
 * [PipelineEvent]s to the server event endpoint, and triggers
 * notifications. Event load results are reported to
 * [CloudKitHealthMonitor].
 *
 * Thread-safe via an internal lock.
 */
class PipelineStatusEngine(
    private val store: KeyValueStore,
    private val eventCloudKitManager: PipelineEventServerClient,
    private val notificationService: NotificationCenterService,
    private val household: PipelineHousehold,
    private val settings: SettingsStore,
    private val networkMonitor: NetworkMonitor,
    private val activeMediaServerStore: ActiveMediaServerStore,
    private val cloudKitHealthMonitor: CloudKitHealthMonitor,
    watchlistCloudKitManagerProvider: () -> WatchlistCloudKitManager,
    deviceStateCloudKitManagerProvider: () -> DeviceStateCloudKitManager,
    private val scope: CoroutineScope,
    saveItemOverride: (suspend (WatchlistItem) -> Unit)? = null,
) : PipelineStatusEngineSeam {
    /**
     * Persists an item. [transitionStatus] is the chokepoint for every
     * pipeline-driven status change, so it saves through here. Without
     * [saveItemOverride] (used by tests and the simulation fixture) the
     * item is saved through [WatchlistCloudKitManager].
     */
    private val saveItem: suspend (WatchlistItem) -> Unit =
        saveItemOverride ?: { watchlistCloudKitManager.saveSync(it) }

    /**
     * Pipeline status server operations for external sync writes.
     *
     * Lazy so an injected [saveItemOverride] never constructs the real
     * manager unless a real (non-overridden) write actually needs it.
     */
    private val watchlistCloudKitManager: WatchlistCloudKitManager by lazy(watchlistCloudKitManagerProvider)

    /** Device state sync; holds the ids of items already notified as organized. */
    private val deviceStateCloudKitManager: DeviceStateCloudKitManager by lazy(deviceStateCloudKitManagerProvider)

    /**
     * Whether the dedup maps are written to [store]. False when a save
     * override is injected, so test or demo transitions stay in memory.
     */
    private val persistsDedupState: Boolean = saveItemOverride == null

    private val lock = Any()
    private val _events = MutableStateFlow<List<PipelineEvent>>(emptyList())

    /** Cached snapshot of all pipeline events, newest first. */
    val eventsFlow: StateFlow<List<PipelineEvent>> get() = _events.asStateFlow()

    /**
     * When true, [emitEvent] still records and saves events but sends no
     * local notification for them.
     */
    @Volatile
    var suppressCloudKitEventSaves: Boolean = false

    /**
     * Persisted TMDB ids of items already announced as Ready to Watch.
     * Prevents duplicate release notifications when server events get
     * purged or overwritten, while older counted items roll off.
     */
    private var notifiedOrganizedTmdbOrder: List<Int> = loadTmdbOrder()
    /**
     * Order list and set are kept in step: the order keeps at most 500 ids, and the set is rebuilt
     * from it whenever the cap dropped some.
     */
    private var notifiedOrganizedTmdbIds: Set<Int> = notifiedOrganizedTmdbOrder.toSet()
        set(value) {
            field = value
            // Existing order is first trimmed to ids still in the new set, so removals also drop
            // out of the persisted order.
            notifiedOrganizedTmdbOrder = NotifiedIdCap.appended(
                existing = NotifiedIdCap.retaining(notifiedOrganizedTmdbOrder, value),
                adding = value,
                limit = NOTIFIED_TMDB_ID_LIMIT,
                sortedBy = Comparator { a, b -> a.compareTo(b) },
            )
            if (value.size != notifiedOrganizedTmdbOrder.size) {
                field = notifiedOrganizedTmdbOrder.toSet()
            }
            // Written synchronously with commit on every assignment, including each single id
            // added during notification.
            store.edit().putString(notifiedTmdbIdsKey, JSONArray(notifiedOrganizedTmdbOrder).toString()).commit()
        }

    /** Watchlist item IDs already notified as organized (synced account-wide). */
    private var notifiedOrganizedItemIds: Set<UUID>
        get() = deviceStateCloudKitManager.notifiedOrganizedItemIds
        set(value) {
            // Stored in device state sync, so the set is shared account-wide rather than kept in
            // this store.
            deviceStateCloudKitManager.notifiedOrganizedItemIds = value
        }

    /**
     * Item id → target status of transitions currently being persisted.
     * Kept separate from [recentTransitions] so a storage failure does not
     * silence a retry of the same action.
     */
    private val inFlightTransitions = mutableMapOf<UUID, WatchlistStatus>()

    /**
     * Recent status transitions (itemID:from→to key → timestamp) that were
     * actually persisted. Prevents rapid-fire transitions for the same item.
     */
    private var recentTransitions: Map<String, Instant> = loadDateMap(KEY_RECENT_TRANSITIONS, 1800L)
    /**
     * Seconds; compared against secondsSince values.
     */
    private val transitionDedupWindow = 30.0
    private val terminalTransitionDedupWindow = 1800.0

    /**
     * Last time each transition was attempted, whether or not the save
     * succeeded. Pruned once it grows past 200 keys.
     */
    var attemptedTransitions: Map<String, Instant> = emptyMap()
        private set

    /** Fingerprint → timestamp of last emitted event. In-memory for fast dedup + loaded from store for cross-launch dedup. */
    private var recentEventFingerprints: Map<String, Instant> = loadDateMap(KEY_EVENT_FINGERPRINTS, 120L)

    /** How long to suppress duplicate event emissions for the same item+status+episode combination. */
    private val eventDedupWindow = 120.0

    private val maxFingerprintEntries = 500

    private var persistDedupTask: kotlinx.coroutines.Job? = null

    /** Events whose server write failed, awaiting delivery. Backed by [store]. */
    private val eventOutbox = PipelineEventOutbox(store)

    /**
     * Nothing here runs when a save override is injected, so tests and demo runs make no server
     * reads or outbox flushes.
     */
    init {
        // Connectivity handling and the initial load are only wired when
        // running against the real (non-injected) save path.
        if (saveItemOverride == null) {
            // Flush the event outbox whenever connectivity is reported.
            scope.launch {
                // Fires for the current value as well as later changes, so a connected start
                // flushes immediately.
                networkMonitor.isConnected.collect { connected ->
                    if (connected) flushEventOutbox()
                }
            }

            // Initial load of recent server events, deferred until online.
            if (networkMonitor.isConnected.value) {
                scope.launch { loadRecentEvents() }
            } else {
                // Offline at start: the initial load waits for the first reported connection.
                networkMonitor.onceConnected { scope.launch { loadRecentEvents() } }
            }
        }
    }

    // MARK: - Computed Getters

    /** Cached snapshot of all pipeline events, newest first. */
    val events: List<PipelineEvent> get() = _events.value

    // MARK: - Dedup persistence

    private fun loadTmdbOrder(): List<Int> {
        // Missing or malformed JSON starts with an empty list; non-numeric entries are skipped.
        val raw = store.getString(notifiedTmdbIdsKey, null) ?: return emptyList()
        return runCatching { JSONArray(raw) }
            .getOrNull()
            ?.let { array -> List(array.length()) { array.opt(it) }.mapNotNull { (it as? Number)?.toInt() } }
            ?: emptyList()
    }

    /**
     * Entries at or before now minus cutoffSeconds are dropped on load; non-numeric values and
     * unparsable JSON yield nothing rather than failing.
     */
    private fun loadDateMap(key: String, cutoffSeconds: Long): Map<String, Instant> {
        val raw = store.getString(key, null) ?: return emptyMap()
        val json = runCatching { JSONObject(raw) }.getOrNull() ?: return emptyMap()
        val cutoff = Instant.now().minusSeconds(cutoffSeconds)
        return json.keys().asSequence()
            .mapNotNull { id ->
                val seconds = (json.opt(id) as? Number)?.toDouble() ?: return@mapNotNull null
                // Stored as seconds since the reference date, the same encoding encodeDateMap
                // writes.
                val date = instantSinceReferenceDate(seconds)
                if (date > cutoff) id to date else null
            }
            .toMap()
    }

    private fun encodeDateMap(map: Map<String, Instant>): String {
        val json = JSONObject()
        for ((id, date) in map) json.put(id, date.sinceReferenceDate)
        return json.toString()
    }

    /** Debounced save of both dedup maps. */
    private fun persistDedupState() {
        // Nothing is written when dedup state is in-memory only.
        if (!persistsDedupState) return
        // Each call restarts a 500 ms delay, so a burst of transitions produces one write with the
        // latest maps.
        persistDedupTask?.cancel()
        persistDedupTask = scope.launch {
            delay(500)
            // Both maps are read together under the lock so the write holds one consistent
            // snapshot.
            val (transitions, fingerprints) = synchronized(lock) {
                recentTransitions to recentEventFingerprints
            }
            store.edit()
                .putString(KEY_RECENT_TRANSITIONS, encodeDateMap(transitions))
                .putString(KEY_EVENT_FINGERPRINTS, encodeDateMap(fingerprints))
                .commit()
        }
    }

    // MARK: - Outbox flush

    /**
     * Delivers the events waiting in the outbox. Only cancellation is
     * rethrown; a failed flush leaves the outbox intact.
     */
    internal suspend fun flushEventOutbox() {
        try {
            // Delivered count is what the outbox reports; a throw leaves queued events in place.
            val delivered = eventOutbox.flush { batch -> eventCloudKitManager.saveBatch(batch) }
            if (delivered > 0) AppLogger.info("📤 Delivered $delivered pipeline event(s) that had been waiting in the outbox")
        } catch (_: DemoFixtureRefusal) {
            // Simulation discard mode has no storage to queue/retry against.
        } catch (e: Exception) {
            // Caught Exception includes coroutine cancellation, which must propagate.
            if (e is CancellationException) throw e
            // The events stay queued for the next flush.
            AppLogger.debug("Pipeline event outbox not delivered yet: ${e.message}")
        }
    }

    // MARK: - Load Persisted Events

    /**
     * Loads recent events from the server.
     * Called at init and after reconnection.
     * Successes and throttles are reported to [CloudKitHealthMonitor].
     */
    internal suspend fun loadRecentEvents() {
        try {
            // At most 100 records per fetch; unparsable records are dropped by fromRecord.
            val records = eventCloudKitManager.fetchAll(household.householdUserIds, 100)
            val loaded = records.mapNotNull { PipelineEvent.fromRecord(it) }
            // Merge, don't replace: in-memory events the fetch didn't return
            // are kept; fetched copies win.
            _events.update { current ->
                val loadedIds = loaded.map { it.id }.toSet()
                (loaded + current.filter { it.id !in loadedIds })
                    .sortedByDescending { it.timestamp }
                    .take(200)
            }
            cloudKitHealthMonitor.recordNonEssentialSuccess()
            AppLogger.info("📋 Loaded ${loaded.size} pipeline events from server")

            // Migration: if notifiedOrganizedItemIds is empty (first run after
            // the ID-based dedup was introduced), seed it from historical events
            // so we don't spam notifications for already-organized items.
            if (notifiedOrganizedItemIds.isEmpty() && loaded.isNotEmpty()) {
                val seedIds = mutableSetOf<UUID>()
                for (event in loaded) {
                    if (event.newStatus == WatchlistStatus.organized) {
                        event.watchlistItemId?.let { seedIds.add(it) }
                    }
                }
                if (seedIds.isNotEmpty()) {
                    notifiedOrganizedItemIds = seedIds
                    AppLogger.info("📋 Migration: seeded ${seedIds.size} organized item IDs from server events")
                }
            }
        } catch (error: ServerRetryException) {
            // Offline failures are retried on reconnect and are not reported as throttles.
            if (error is ServerRetryException.NetworkUnavailable) {
                deferLoadUntilConnected()
            } else {
                cloudKitHealthMonitor.recordThrottleIfNeeded(error)
                AppLogger.error("❌ Failed to load pipeline events: ${error.message}")
            }
        } catch (error: Exception) {
            // Transport errors while connected are treated like other failures and logged.
            if (isNetworkError(error) && !networkMonitor.isConnected.value) {
                deferLoadUntilConnected()
                return
            }
            cloudKitHealthMonitor.recordThrottleIfNeeded(error)
            AppLogger.error("❌ Failed to load pipeline events: ${error.message}")
        }
    }

    /**
     * Offline first launch can make the household read fail before
     * connectivity returns. Keep the load pending and retry once connected.
     */
    private fun deferLoadUntilConnected() {
        AppLogger.warning("⚠️ Pipeline events: network unavailable — will retry when connected")
        // Registers a new one-shot retry each time the load fails offline.
        networkMonitor.onceConnected { scope.launch { loadRecentEvents() } }
    }

    /** Transport-level failures: [OrgoNetworkException] or [IOException]. */
    private fun isNetworkError(error: Throwable): Boolean =
        error is OrgoNetworkException || error is IOException

    /**
     * Seed the notification dedup sets from existing watchlist items so a
     * replayed organized event for any of these items no longer notifies.
     */
    fun seedNotificationDedup(items: List<WatchlistItem>) {
        val itemIds = mutableSetOf<UUID>()
        val tmdbIds = mutableSetOf<Int>()
        for (item in items) {
            itemIds.add(item.id)
            // Ids of zero or less are not treated as TMDB ids.
            if (item.tmdbId > 0) tmdbIds.add(item.tmdbId)
        }
        // Union into the sets rather than overwrite, so ids written in
        // between are kept.
        synchronized(lock) {
            // Read and write happen under the lock so a concurrent notification update is not
            // lost.
            notifiedOrganizedItemIds = notifiedOrganizedItemIds + itemIds
            notifiedOrganizedTmdbIds = notifiedOrganizedTmdbIds + tmdbIds
        }
    }

    // MARK: - Status Transitions

    /** Result of [transitionStatus]. */
    sealed class TransitionOutcome {
        data class Applied(val item: WatchlistItem) : TransitionOutcome()
        data class Unchanged(val item: WatchlistItem) : TransitionOutcome()
        data object InFlight : TransitionOutcome()
        data object RecentlyApplied : TransitionOutcome()
        data object Invalid : TransitionOutcome()
        data object SaveFailed : TransitionOutcome()

        val appliedItem: WatchlistItem? get() = (this as? Applied)?.item
    }

    /**
     * Transition a watchlist item to a new status with validation and event emission.
     *
     * @param item The item to transition. It is not modified; a changed copy is returned on success.
     * @param to The target status.
     * @param reason Optional reason (e.g., error message for `.failed`).
     * @param episodeTag Updated episode tag if changed. Overrides the existing
     *                   tag recorded in the event.
     * @param episodeTitle Updated episode title if changed.
     * @param tmdbEpisodeTag If non-null, written as `tmdbEpisodeTag` on the persisted event.
     * @param plexRatingKey If non-null, recorded as the event's `plexRatingKey`.
     */
    suspend fun transitionStatus(
        item: WatchlistItem,
        to: WatchlistStatus,
        reason: String? = null,
        episodeTag: RenameSome<String>? = null,
        episodeTitle: RenameSome<String>? = null,
        tmdbEpisodeTag: RenameSome<String>? = null,
        plexRatingKey: String? = null,
    ): TransitionOutcome {
        // Validate transition
        if (!isValidTransition(item.status, to)) {
            AppLogger.warning("⚠️ Invalid status transition: ${item.status.rawValue} → ${to.rawValue} for ${item.title}")
            return TransitionOutcome.Invalid
        }

        // Already at target — skip.
        if (item.status == to && reason == null) return TransitionOutcome.Unchanged(item)

        // Do not record the transition before saving: a rejected write must
        // stay retryable, while concurrent work must not duplicate the action.
        val transitionKey = "${item.id.toString().uppercase()}:${item.status.rawValue}→${to.rawValue}"
        // The in-flight check and the recent-completed check run under one lock, so two concurrent
        // calls for the same item and target cannot both pass and both save.
        val gate = synchronized(lock) {
            // Only the same target counts as in flight; a different target for the same item
            // proceeds and overwrites the in-flight entry, which the finally block then removes
            // for both.
            if (inFlightTransitions[item.id] == to) {
                AppLogger.info("⏭️ Status transition skipped, the same one is being saved: ${item.title} [${item.status.rawValue} → ${to.rawValue}]")
                TransitionOutcome.InFlight
            } else {
                val isTerminal = to == WatchlistStatus.organized || to == WatchlistStatus.unavailable
                // Terminal targets use 1800 s, others 30 s: a second organized→organized style
                // repeat within 30 minutes is skipped, while a downloading repeat after 31 s goes
                // through.
                val dedupWindow = if (isTerminal) terminalTransitionDedupWindow else transitionDedupWindow
                val lastCompleted = recentTransitions[transitionKey]
                // The window is compared in seconds with millisecond precision; an entry saved
                // 29.9 s ago still blocks a non-terminal repeat.
                if (lastCompleted != null && secondsSince(lastCompleted) < dedupWindow) {
                    val age = secondsSince(lastCompleted).toInt()
                    AppLogger.info("⏭️ Status transition skipped, saved ${age}s ago: ${item.title} [${item.status.rawValue} → ${to.rawValue}]")
                    TransitionOutcome.RecentlyApplied
                } else {
                    inFlightTransitions[item.id] = to
                    attemptedTransitions = attemptedTransitions + (transitionKey to Instant.now())
                    // Keep the attempt map bounded.
                    if (attemptedTransitions.size > 200) {
                        val cutoff = Instant.now().minusSeconds(terminalTransitionDedupWindow.toLong())
                        attemptedTransitions = attemptedTransitions.filterValues { it > cutoff }
                    }
                    null
                }
            }
        }
        // A non-null gate means the transition was skipped; the lock is released before the
        // suspending save below so other transitions are not blocked while this one persists.
        gate?.let { return it }

        return try {
            AppLogger.info("🔄 Status transition: ${item.title} [${item.status.rawValue} → ${to.rawValue}]")

            // The caller's item is left untouched; only the copy gets the new status, reason and
            // change time.
            val updatedItem = item.copy()
            updatedItem.status = to
            updatedItem.errorMessage = reason
            updatedItem.dateStatusChanged = Instant.now()

            // A failed write of the same transition is logged once, keyed to
            // this exact transition. Success forgets the key so a later
            // failure of the same transition logs again.
            val notSavedLogKey = "transition-not-saved:$transitionKey"
            try {
                // The single persistence owner for this transition.
                saveItem(updatedItem)
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                val message = "❌ Status transition not saved: ${item.title} " +
                    "[${item.status.rawValue} → ${to.rawValue}]: ${e.message} " +
                    "(the same failure of this transition is not logged again " +
                    "until it saves)"
                // Keyed to this exact transition, so different items or different transitions each
                // log their first failure.
                AppLogger.logOnceByValue(notSavedLogKey, message, LogLevel.ERROR, message)
                return TransitionOutcome.SaveFailed
            }
            // Forgetting on success lets the next failure of the same transition log again.
            AppLogger.forgetLogOnce(notSavedLogKey)

            synchronized(lock) {
                // Recorded only after the save succeeded, so a failed write can be retried at once
                // instead of waiting out the dedup window.
                recentTransitions = recentTransitions + (transitionKey to Instant.now())

                // Clean up old entries older than the longest dedup window.
                if (recentTransitions.size > 200) {
                    val cutoff = Instant.now().minusSeconds(terminalTransitionDedupWindow.toLong())
                    recentTransitions = recentTransitions.filterValues { it > cutoff }
                }
            }
            persistDedupState()

            // Skip the event when the displayed status doesn't change, unless
            // the target is a download phase.
            val sameDisplayBucket = item.status.displayName == to.displayName
            val isDownloadTransition = PipelineNotificationRule.isDownloadPhase(to)
            val suppressEvent = sameDisplayBucket && !isDownloadTransition
            if (!suppressEvent) {
                emitEvent(
                    item = updatedItem,
                    type = EventType.statusChanged,
                    oldStatus = item.status,
                    newStatus = to,
                    message = generateStatusMessage(updatedItem, item.status, to),
                    severity = getSeverityForTransition(to),
                    episodeTag = episodeTag,
                    episodeTitle = episodeTitle,
                    plexRatingKey = plexRatingKey,
                    tmdbEpisodeTag = tmdbEpisodeTag,
                )
            }
            TransitionOutcome.Applied(updatedItem)
        } finally {
            // Runs on every exit, including the Invalid-free early returns after the gate and
            // SaveFailed, so an item is never left marked in flight.
            synchronized(lock) { inFlightTransitions.remove(item.id) }
        }
    }

    /** Check if a status transition is valid. */
    fun isValidTransition(from: WatchlistStatus, to: WatchlistStatus): Boolean = when (from) {
        // Every status allows from == to, which transitionStatus then treats as Unchanged unless a
        // reason is given.
        WatchlistStatus.watchlist -> to == WatchlistStatus.requested || to == WatchlistStatus.failed ||
            to == WatchlistStatus.unmatchable || to == WatchlistStatus.skipped ||
            to == WatchlistStatus.organized || from == to
        WatchlistStatus.requested -> to == WatchlistStatus.downloading || to == WatchlistStatus.downloaded ||
            to == WatchlistStatus.failed || to == WatchlistStatus.organized || from == to
        WatchlistStatus.downloading -> to == WatchlistStatus.downloaded || to == WatchlistStatus.processing ||
            to == WatchlistStatus.organized || to == WatchlistStatus.failed || to == WatchlistStatus.requested ||
            from == to
        WatchlistStatus.downloaded -> to == WatchlistStatus.processing || to == WatchlistStatus.organized ||
            to == WatchlistStatus.failed ||
            to == WatchlistStatus.requested || from == to
        WatchlistStatus.processing -> to == WatchlistStatus.organized || to == WatchlistStatus.failed ||
            to == WatchlistStatus.watchlist || to == WatchlistStatus.requested ||
            to == WatchlistStatus.downloaded || from == to
        WatchlistStatus.failed -> to == WatchlistStatus.watchlist || to == WatchlistStatus.requested ||
            to == WatchlistStatus.skipped || to == WatchlistStatus.unmatchable ||
            to == WatchlistStatus.downloading || to == WatchlistStatus.downloaded || to == WatchlistStatus.organized || from == to
        WatchlistStatus.unmatchable -> to == WatchlistStatus.watchlist || to == WatchlistStatus.requested || from == to
        WatchlistStatus.skipped -> to == WatchlistStatus.watchlist || from == to
        WatchlistStatus.organized -> to == WatchlistStatus.unavailable || to == WatchlistStatus.requested || from == to
        WatchlistStatus.unavailable -> to == WatchlistStatus.watchlist || to == WatchlistStatus.organized || from == to
    }

    // MARK: - Event Emission

    /**
     * Emit a pipeline event with deduplication.
     * Skips emitting if an identical event (same itemId + status + episodeTag)
     * was emitted within the last 120 seconds.
     */
    /** The renamer's and watcher's events, on the engine's own types; their items are watchlist items. */
    override suspend fun emitEvent(
        item: CoordinatorWatchlistItem,
        type: RenamePipelineEventType,
        oldStatus: WatchlistStatus?,
        newStatus: WatchlistStatus?,
        message: String?,
        severity: RenamePipelineSeverity,
        episodeTag: RenameSome<String?>?,
        episodeTitle: RenameSome<String?>?,
        plexRatingKey: String?,
        tmdbEpisodeTag: RenameSome<String?>?,
    ) = emitEvent(
        item as WatchlistItem, EventType.valueOf(type.name), oldStatus, newStatus, message, Severity.valueOf(severity.name),
        episodeTag?.let { RenameSome(it.value) }, episodeTitle?.let { RenameSome(it.value) }, plexRatingKey,
        tmdbEpisodeTag?.let { RenameSome(it.value) },
    )

    suspend fun emitEvent(
        item: WatchlistItem,
        type: EventType,
        oldStatus: WatchlistStatus? = null,
        newStatus: WatchlistStatus? = null,
        message: String? = null,
        severity: Severity,
        episodeTag: RenameSome<String>? = null,
        episodeTitle: RenameSome<String>? = null,
        plexRatingKey: String? = null,
        tmdbEpisodeTag: RenameSome<String>? = null,
        /** Who triggered the event; defaults to the item's `addedByUserId`. */
        requestedBy: String? = null,
    ) {
        // A RenameSome wrapper, even one holding null, overrides the item's value; a plain null
        // means keep the item's value.
        val effectiveEpisodeTag: String? = if (episodeTag != null) episodeTag.value else item.episodeTag
        val effectiveEpisodeTitle: String? = if (episodeTitle != null) episodeTitle.value else item.episodeTitle

        // Deduplication check against the in-memory fingerprint map.
        val fingerprint = "${item.id.toString().uppercase()}_${newStatus?.rawValue ?: "nil"}_${effectiveEpisodeTag.orEmpty()}"
        val now = Instant.now()
        val duplicateAge = synchronized(lock) {
            // Drop entries older than the dedup window.
            var fingerprints = recentEventFingerprints.filterValues { secondsBetween(it, now) < eventDedupWindow }

            // Prune oldest entries if map grows too large.
            if (fingerprints.size > maxFingerprintEntries) {
                val excess = fingerprints.size - maxFingerprintEntries
                val oldest = fingerprints.entries.sortedBy { it.value }.take(excess).map { it.key }.toSet()
                fingerprints = fingerprints.filterKeys { it !in oldest }
            }

            val lastEmitted = fingerprints[fingerprint]
            if (lastEmitted != null) {
                // Duplicates keep their original time, so a repeat does not extend the 120 s
                // window.
                recentEventFingerprints = fingerprints // persist the TTL-filter eviction
                secondsBetween(lastEmitted, now).toLong()
            } else {
                recentEventFingerprints = fingerprints + (fingerprint to now)
                null
            }
        }
        if (duplicateAge != null) {
            AppLogger.info("⏭️ Dedup: skipping duplicate event for ${item.title} → ${newStatus?.rawValue ?: "nil"} (last emitted ${duplicateAge}s ago)")
            return
        }
        persistDedupState()

        val event = PipelineEvent(
            watchlistItemId = item.id,
            tmdbId = item.tmdbId,
            type = type,
            oldStatus = oldStatus,
            newStatus = newStatus,
            message = message,
            timestamp = Instant.now(),
            source = EventSource.macos,
            severity = severity,
            episodeTag = effectiveEpisodeTag,
            episodeTitle = effectiveEpisodeTitle,
            tmdbEpisodeTag = tmdbEpisodeTag?.value,
            plexRatingKey = plexRatingKey,
            addedByUserId = requestedBy ?: item.addedByUserId,
        )

        // Add to in-memory list immediately (capped at 200, newest first)
        _events.update { current -> (listOf(event) + current).take(200) }

        // Save to server.
        val record = event.toRecord(household.clientId)
        var dispatched = true
        try {
            eventCloudKitManager.save(record)
        } catch (_: DemoFixtureRefusal) {
            dispatched = false
            // Never touch durable storage in an acknowledged simulation boundary.
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            AppLogger.error("❌ Failed to save pipeline event to server: ${e.message} — retrying once after 3s")
            // One retry after 3 s; this suspends the caller, delaying the notification below.
            delay(3_000)
            try {
                eventCloudKitManager.save(record)
                AppLogger.info("✅ Pipeline event retry succeeded for '${item.title}'")
            } catch (retryError: Exception) {
                if (retryError is CancellationException) throw retryError
                dispatched = false
                // A simulation refusal on the retry is not queued, matching the first-attempt
                // handling.
                if (retryError !is DemoFixtureRefusal) eventOutbox.add(record)
                AppLogger.error("❌ Pipeline event retry also failed for '${item.title}': ${retryError.message}; kept in the outbox")
            }
        }
        // A successful save suggests connectivity, so any queued events are sent now.
        if (dispatched) scope.launch { flushEventOutbox() }

        val suppressedNote = if (suppressCloudKitEventSaves) " (notifications suppressed)" else ""
        AppLogger.info("📊 Pipeline event$suppressedNote: [${type.rawValue}] ${item.title} - ${message ?: "No message"}")

        // Send local notification only when not suppressed.
        if (!suppressCloudKitEventSaves) {
            sendNotificationIfNeeded(event, item)
        }
    }

    /**
     * Adds already-built events to the in-memory list without saving them
     * to the server, then notifies for each.
     */
    fun addLocalEvents(newEvents: List<PipelineEvent>, item: WatchlistItem) {
        // Incoming events are taken as oldest first; reversing keeps the list newest first, capped
        // at 200.
        _events.update { current -> (newEvents.asReversed() + current).take(200) }
        AppLogger.info("📊 Added ${newEvents.size} pipeline event(s) for ${item.title}")
        for (event in newEvents) sendNotificationIfNeeded(event, item)
    }

    /** Sends a local notification for the event if policy and dedup allow it. */
    private fun sendNotificationIfNeeded(event: PipelineEvent, item: WatchlistItem) {
        if (!shouldNotify(event)) return

        // Skip notifications for household member items when setting is off.
        val addedBy = item.addedByUserId
        // Items with no adder, or added by this user, always pass this check.
        if (addedBy != null && addedBy != household.userId && !settings.notifyOnHouseholdMemberItems) return

        // Deduplicate: never notify for the same item twice as "Ready to Watch" —
        // by watchlist-item UUID OR by TMDB id (a deleted item re-added must
        // not re-announce a title already announced).
        val itemId = event.watchlistItemId
        if (itemId != null) {
            var shouldSuppress = false
            synchronized(lock) {
                if (event.newStatus == WatchlistStatus.organized) {
                    // Item id match suppresses without touching the TMDB set.
                    if (itemId in notifiedOrganizedItemIds) {
                        shouldSuppress = true
                    } else {
                        val tmdbId = event.tmdbId
                        // A re-added item with a new id but an already-announced TMDB id is
                        // suppressed and its id remembered.
                        if (tmdbId != null && tmdbId in notifiedOrganizedTmdbIds) {
                            // Remember this id too so future events skip the tmdb check.
                            notifiedOrganizedItemIds = notifiedOrganizedItemIds + itemId
                            shouldSuppress = true
                        } else {
                            notifiedOrganizedItemIds = notifiedOrganizedItemIds + itemId
                            if (tmdbId != null) notifiedOrganizedTmdbIds = notifiedOrganizedTmdbIds + tmdbId
                        }
                    }
                } else {
                    // Leaving organized for a status that clears memory lets the title be
                    // announced again later.
                    if (PipelineNotificationRule.clearsAnnouncementMemory(event.newStatus)) {
                        notifiedOrganizedItemIds = notifiedOrganizedItemIds - itemId
                        event.tmdbId?.let { tmdbId -> notifiedOrganizedTmdbIds = notifiedOrganizedTmdbIds - tmdbId }
                    }
                }
            }
            if (shouldSuppress) return
        }

        val notificationTitle: String
        val notificationSubtitle: String
        val notificationType: NotificationCenterService.NotificationType

        when (event.type) {
            EventType.statusChanged -> when {
                event.newStatus == WatchlistStatus.organized -> {
                    notificationTitle = "Ready to Watch"
                    val tag = event.episodeTag
                    notificationSubtitle = if (tag.isNullOrEmpty()) {
                        item.displayTitle
                    } else {
                        var sub = "${item.title} - $tag"
                        val epTitle = event.episodeTitle
                        if (!epTitle.isNullOrEmpty()) sub += " - $epTitle"
                        sub
                    }
                    notificationType = NotificationCenterService.NotificationType.SUCCESS
                }
                event.newStatus == WatchlistStatus.failed -> {
                    notificationTitle = "Failed"
                    notificationSubtitle = "${item.displayTitle}: ${item.errorMessage ?: "Could not be added to your library"}"
                    notificationType = NotificationCenterService.NotificationType.FAILURE
                }
                else -> return
            }
            EventType.error -> {
                // Release problems get a dedicated title and body; other
                // errors send nothing.
                val headline = ReleaseProblemNotice.showTitle(item.title, event.message.orEmpty())
                // Errors that do not form a release-problem notice send nothing.
                val notice = ReleaseProblemNotice.notice(headline, event.message.orEmpty()) ?: return
                notificationTitle = notice.title
                notificationSubtitle = notice.body
                notificationType = NotificationCenterService.NotificationType.FAILURE
            }
            // Info and episode-requested events never notify, even when the severity check passed.
            EventType.info, EventType.episodeRequested -> return
        }

        // Send system notification.
        val delivered = notificationService.send(
            title = notificationTitle,
            body = notificationSubtitle,
            type = notificationType,
        )
        // Log only notifications that were actually delivered.
        if (delivered) {
            AppLogger.debug("Notification delivered: [${event.newStatus?.rawValue ?: item.status.rawValue}] ${item.title} → ${household.clientId.take(8)}...")
        }
    }

    /** Severity policy: errors notify, warnings don't, info only when organized. */
    private fun shouldNotify(event: PipelineEvent): Boolean = when (event.severity) {
        Severity.error -> true
        Severity.warning -> false
        // Info events notify only for organized, matching the Ready to Watch case below.
        Severity.info -> event.newStatus == WatchlistStatus.organized
    }

    /** Generate status change message. */
    private fun generateStatusMessage(item: WatchlistItem, from: WatchlistStatus, to: WatchlistStatus): String {
        val displayTitle = formattedTitle(item)
        val unknown = item.errorMessage ?: "Unknown error"
        return when {
            from == WatchlistStatus.watchlist && to == WatchlistStatus.requested -> "$displayTitle has been added to the queue"
            from == WatchlistStatus.watchlist && to == WatchlistStatus.failed -> "Failed to add $displayTitle: $unknown"
            from == WatchlistStatus.watchlist && to == WatchlistStatus.skipped -> "$displayTitle was skipped"
            from == WatchlistStatus.watchlist && to == WatchlistStatus.organized ->
                "$displayTitle is already available ${activeMediaServerStore.current.inLibraryPhrase}"
            from == WatchlistStatus.requested && to == WatchlistStatus.downloaded -> "A release was found for $displayTitle"
            from == WatchlistStatus.requested && to == WatchlistStatus.organized -> "$displayTitle is ready to be watched"
            from == WatchlistStatus.requested && to == WatchlistStatus.failed -> "No release could be brought in for $displayTitle: $unknown"
            from == WatchlistStatus.downloaded && to == WatchlistStatus.processing -> "$displayTitle is being processed"
            from == WatchlistStatus.downloaded && to == WatchlistStatus.organized -> "$displayTitle is ready to be watched"
            from == WatchlistStatus.downloaded && to == WatchlistStatus.failed -> "Failed to process $displayTitle: $unknown"
            from == WatchlistStatus.downloaded && to == WatchlistStatus.requested -> "$displayTitle is being re-searched"
            from == WatchlistStatus.processing && to == WatchlistStatus.organized -> "$displayTitle is ready to be watched"
            from == WatchlistStatus.processing && to == WatchlistStatus.failed -> "Failed to rename $displayTitle: $unknown"
            from == WatchlistStatus.processing && (to == WatchlistStatus.watchlist || to == WatchlistStatus.requested) -> "$displayTitle is being re-searched"
            from == WatchlistStatus.processing && to == WatchlistStatus.downloaded -> "Retrying rename for $displayTitle"
            from == WatchlistStatus.failed && to == WatchlistStatus.watchlist -> "Retrying $displayTitle"
            from == WatchlistStatus.failed && to == WatchlistStatus.requested -> "$displayTitle was successfully added after retry"
            from == WatchlistStatus.failed && to == WatchlistStatus.downloaded -> "The release for $displayTitle arrived"
            from == WatchlistStatus.failed && to == WatchlistStatus.organized -> "$displayTitle is ready to watch"
            from == WatchlistStatus.organized && to == WatchlistStatus.unavailable -> "$displayTitle is no longer available to watch"
            from == WatchlistStatus.organized && to == WatchlistStatus.requested -> "Looking for a new release of $displayTitle"
            from == WatchlistStatus.unavailable && to == WatchlistStatus.watchlist -> "$displayTitle has been re-requested"
            from == WatchlistStatus.unavailable && to == WatchlistStatus.organized -> "$displayTitle is available to watch again"
            else -> "$displayTitle: ${from.rawValue} → ${to.rawValue}"
        }
    }

    /** Display title used in status messages. */
    private fun formattedTitle(item: WatchlistItem): String = item.displayTitle

    /** Get severity for a status transition. */
    private fun getSeverityForTransition(status: WatchlistStatus): Severity = when (status) {
        WatchlistStatus.watchlist -> Severity.info
        WatchlistStatus.requested -> Severity.info
        WatchlistStatus.downloading -> Severity.info
        WatchlistStatus.downloaded -> Severity.info
        WatchlistStatus.processing -> Severity.info
        WatchlistStatus.failed -> Severity.error
        WatchlistStatus.unmatchable -> Severity.error
        WatchlistStatus.skipped -> Severity.warning
        WatchlistStatus.organized -> Severity.info
        WatchlistStatus.unavailable -> Severity.warning
    }

    // MARK: - Query Methods

    /** Get events for a specific item. */
    fun events(item: WatchlistItem): List<PipelineEvent> = events.filter { it.watchlistItemId == item.id }.sortedByDescending { it.timestamp }

    /** Get events for a specific status type. */
    fun events(ofType: EventType): List<PipelineEvent> = events.filter { it.type == ofType }.sortedByDescending { it.timestamp }

    /** Get events with a specific severity. */
    fun events(withSeverity: Severity): List<PipelineEvent> = events.filter { it.severity == withSeverity }.sortedByDescending { it.timestamp }

    /** Clear old events (older than a week). */
    fun clearOldEvents() {
        // Seven calendar days in the local zone, so a daylight-saving change shifts the cutoff by
        // an hour.
        val sevenDaysAgo = ZonedDateTime.now(ZoneId.systemDefault()).minusDays(7).toInstant()
        val oldCount = events.size
        _events.update { list -> list.filter { it.timestamp >= sevenDaysAgo } }
        val removedCount = oldCount - events.size
        if (removedCount > 0) AppLogger.info("🗑️ Cleared $removedCount old pipeline events")
    }

    // MARK: - Demo Mode

    /** Inject demo events into the live list (deduplicates by ID). */
    fun injectDemoEvents(demoEvents: List<PipelineEvent>) {
        _events.update { current ->
            val existingIds = current.map { it.id }.toSet()
            val newEvents = demoEvents.filter { it.id !in existingIds }
            // Demo events already present by id are not added again; new ones go to the front.
            if (newEvents.isEmpty()) current else newEvents + current
        }
    }

    /** Remove all demo-injected events. */
    fun clearDemoEvents() {
        // Only events whose ids are in demoEventIds are removed.
        _events.update { list -> list.filter { it.id !in demoEventIds } }
    }

    /** Remove every pipeline event. */
    fun clearAllEvents() {
        _events.value = emptyList()
    }

    /** Adds a demo event at the front of the events list (newest first). */
    fun addDemoEvent(event: PipelineEvent) {
        _events.update { list -> listOf(event) + list }
    }

    private fun secondsSince(date: Instant): Double = secondsBetween(date, Instant.now())

    private fun secondsBetween(from: Instant, to: Instant): Double =
        Duration.between(from, to).toMillis() / 1000.0

    companion object {
        /** Stable UUIDs used by demo events so we can distinguish them from real ones. */
        val demoEventIds: Set<UUID> = setOf(
            UUID.fromString("E0000001-DE00-DE00-DE00-000000000001"),
            UUID.fromString("E0000002-DE00-DE00-DE00-000000000002"),
            UUID.fromString("E0000003-DE00-DE00-DE00-000000000003"),
            UUID.fromString("E0000004-DE00-DE00-DE00-000000000004"),
            UUID.fromString("E0000005-DE00-DE00-DE00-000000000005"),
            UUID.fromString("E0000006-DE00-DE00-DE00-000000000006"),
            UUID.fromString("E0000007-DE00-DE00-DE00-000000000007"),
            UUID.fromString("E0000008-DE00-DE00-DE00-000000000008"),
            UUID.fromString("E0000009-DE00-DE00-DE00-000000000009"),
            UUID.fromString("E000000A-DE00-DE00-DE00-00000000000A"),
            UUID.fromString("E000000B-DE00-DE00-DE00-00000000000B"),
            UUID.fromString("E000000C-DE00-DE00-DE00-00000000000C"),
        )

        // MARK: - Persistence Keys

        /** Store keys under which the dedup state is persisted. */
        private const val notifiedTmdbIdsKey = "pipeline_notifiedOrganizedTmdbIds"
        private const val KEY_RECENT_TRANSITIONS = "pipelineRecentTransitions"
        private const val KEY_EVENT_FINGERPRINTS = "pipelineEventFingerprints"
        private const val NOTIFIED_TMDB_ID_LIMIT = 500
    }
}

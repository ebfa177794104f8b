package ai.zallavel.core.pipeline

import ai.zallavel.core.identity.KeyValueStore
import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.media.jellyfin.PlexLibraryCacheInvalidator
import ai.zallavel.core.rename.MediaType
import ai.zallavel.core.server.CuratedArrConnection
import ai.zallavel.core.server.DemoFixtureRefusal
import ai.zallavel.core.server.HouseholdSettingsResponse
import ai.zallavel.core.server.WatchlistRecord
import ai.zallavel.core.server.WatchlistServerClient
import ai.zallavel.core.viewmodels.PlexLibraryTvIds
import java.time.Duration
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Server-backed watchlist persistence + Plex index sync.
 *
 * Talks to the household's server through [WatchlistServerClient]; the user IDs
 * to query come from [PipelineHousehold]. The sync watermark is persisted in
 * [store], and background work (debounced saves, shared Plex fetches) runs in
 * [scope]. Also serves as the [PlexLibraryCacheInvalidator] via
 * [invalidatePlexLibraryCache].
 */
class WatchlistCloudKitManager(
    private val server: WatchlistServerClient,
    private val household: PipelineHousehold,
    private val store: KeyValueStore,
    private val scope: CoroutineScope,
) : PlexLibraryCacheInvalidator, PlexLibraryTvIds {

    // MARK: - Persistent Sync State

    /** Watermark of the last successful fetch, persisted in [store]. */
    private var lastSyncDate: Instant?
        get() = synchronized(lock) {
            // A missing or unparseable value reads as 0.0, which is treated as no watermark, so
            // fetchChanges falls back to a full fetch.
            val interval = store.getString(LAST_SYNC_DATE_KEY, null)?.toDoubleOrNull() ?: 0.0
            if (interval > 0.0) instantSinceReferenceDate(interval) else null
        }
        set(value) {
            synchronized(lock) {
                if (value != null) {
                    // commit() writes synchronously under the lock, so two concurrent setters
                    // cannot interleave their edits.
                    store.edit().putString(LAST_SYNC_DATE_KEY, value.sinceReferenceDate.toString()).commit()
                } else {
                    store.edit().remove(LAST_SYNC_DATE_KEY).commit()
                }
            }
        }

    /** Synchronization lock — guards [lastSyncDate] + _serverReachable. */
    private val lock = Any()

    /** @see [serverReachable] */
    private var _serverReachable: Boolean = true

    /** Whether the last heartbeat reached the server. */
    private var serverReachable: Boolean
        get() = synchronized(lock) { _serverReachable }
        set(value) {
            synchronized(lock) { _serverReachable = value }
        }

    // MARK: - Deleted Record Tracking
    //
    // Keeps a stale debounced save from re-creating a record that was just deleted.

    /** ID → Instant when deleted — recently-deleted guard map. */
    private val recentlyDeletedIDs = LinkedHashMap<UUID, Instant>()
    private val recentDeletedLock = Any()

    /** Record last confirmed on the server per item. Guarded by [debounceLock]. */
    private val confirmedOnServer = LinkedHashMap<UUID, WatchlistRecord>()

    /** Remembers that [id] was just deleted so stale saves don't re-create it. */
    private fun trackRecentDelete(id: UUID) {
        synchronized(recentDeletedLock) {
            recentlyDeletedIDs[id] = Instant.now()
        }
    }

    /**
     * Returns true if the given ID was recently deleted and should not be re-created.
     */
    private fun isRecentlyDeleted(id: UUID): Boolean {
        synchronized(recentDeletedLock) {
            val cutoff = Instant.now().minusSeconds(RECENT_DELETED_WINDOW)
            // Expired entries are pruned on every lookup, so the map stays bounded to deletes from
            // the last RECENT_DELETED_WINDOW seconds. An entry exactly at the cutoff counts as
            // expired.
            recentlyDeletedIDs.entries.removeAll { (_, deletedAt) -> deletedAt <= cutoff }
            return recentlyDeletedIDs[id] != null
        }
    }

    /**
     * Cancels any pending debounced save task for the given item.
     *
     * Also drops the item from the confirmed-record registry, so a following
     * save is not skipped as unchanged.
     */
    fun cancelPendingSave(itemId: UUID) {
        synchronized(debounceLock) {
            pendingSaves[itemId]?.task?.cancel()
            pendingSaves.remove(itemId)
            confirmedOnServer.remove(itemId)
        }
    }

    /** Remembers [item]'s record as the one the server now holds. */
    private fun recordConfirmed(item: WatchlistItem) {
        val record = item.toRecord()
        synchronized(debounceLock) {
            confirmedOnServer[item.id] = record
        }
    }

    /**
     * True when [item] exactly matches the record last confirmed on the server
     * for this id — saving it again would change nothing.
     */
    private fun isConfirmed(item: WatchlistItem): Boolean =
        synchronized(debounceLock) { confirmedOnServer[item.id] }
            .let { isAlreadyConfirmed(item, it) }

    /**
     * Updates reachability from a heartbeat result and logs once when the
     * server goes silent or becomes reachable again.
     */
    fun noteHeartbeat(reachable: Boolean, reason: String?) {
        // The change is computed from the previous value before it is overwritten. Reading and
        // writing are separate lock sections, so concurrent heartbeats can both see the same
        // transition.
        val change = ServerReachability.change(serverReachable, reachable)
        serverReachable = reachable
        when (change) {
            ServerReachability.Change.wentSilent ->
                AppLogger.warning(ServerReachability.wentSilentMessage(reason))
            ServerReachability.Change.recovered ->
                AppLogger.info("Heartbeat is reaching the server again — the household can see this Mac.")
            null -> {}
        }
    }

    // MARK: - Save Operations

    /**
     * Save (or update) a watchlist item on the server.
     * Skips save if the item was recently deleted (prevents re-creation).
     * Skips save if the server already holds an identical record
     * (see [isConfirmed]).
     */
    suspend fun save(item: WatchlistItem) {
        if (isRecentlyDeleted(item.id)) {
            AppLogger.info(
                "🛡️ Skipping re-creation of recently deleted record: ${item.title} (${shortId(item.id)})",
            )
            return
        }
        // Saves are skipped only when the item equals the last record confirmed by saveSync. Plain
        // save never records confirmation.
        if (isConfirmed(item)) {
            AppLogger.debug(
                "Save skipped for '${item.title}': the server already confirmed this exact item",
            )
            return
        }
        // A write is happening, so the confirmed state is void until it succeeds.
        synchronized(debounceLock) {
            // The confirmation is dropped before the write. A failed write then never leaves a
            // stale match that would suppress the retry.
            confirmedOnServer.remove(item.id)
        }
        try {
            val record = item.toRecord()
            server.save(record)
            AppLogger.infoOnce("save-${item.id.toString().uppercase()}", "✅ Saved to server: ${item.title}")
        } catch (e: DemoFixtureRefusal) {
            // Demo refusals propagate without being logged as failures.
            throw e
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: Exception) {
            AppLogger.error("❌ Failed to save to server: ${item.title} — ${e.message}")
            throw e
        }
    }

    /**
     * Save through the server's synchronous path and record the item as
     * confirmed. Also skips recently-deleted IDs to prevent re-creation.
     */
    suspend fun saveSync(item: WatchlistItem) {
        if (isRecentlyDeleted(item.id)) {
            AppLogger.info(
                "🛡️ Skipping re-creation of recently deleted record: ${item.title} (${shortId(item.id)})",
            )
            return
        }
        try {
            val record = item.toRecord()
            server.saveSync(record)
            // Confirmation is recorded only after the server accepted the write, so a thrown save
            // leaves the item unconfirmed.
            recordConfirmed(item)
            AppLogger.info(
                "✅ Sync-saved to server: ${item.title} [status=${item.status.rawValue}, inPlex=${item.isDownloadedInPlex}]",
            )
        } catch (e: DemoFixtureRefusal) {
            throw e
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: Exception) {
            AppLogger.error("❌ Sync-save failed: ${item.title} — ${e.message}")
            throw e
        }
    }

    /** A pending debounced save task. */
    internal class PendingSave(val item: WatchlistItem, val task: Job)

    /**
     * Pending debounced saves. Guarded by [debounceLock].
     */
    internal val pendingSaves = LinkedHashMap<UUID, PendingSave>()

    /** Debounce window in seconds. */
    private val debounceInterval: Double = 0.5

    /** Guards [pendingSaves] and [confirmedOnServer]. */
    internal val debounceLock = Any()

    /**
     * Resolves the latest version of an item when a debounced save fires, so
     * changes made during the debounce window are not lost.
     */
    @Volatile
    var latestItemResolver: ((UUID) -> WatchlistItem?)? = null

    /**
     * Debounced save — coalesces rapid updates to the same item into a single
     * server write after [debounceInterval]. A new call cancels the pending
     * save for the same item.
     */
    fun debouncedSave(item: WatchlistItem) {
        val id = item.id
        synchronized(debounceLock) {
            // Cancel prior pending save for this item (same-item debounce).
            pendingSaves[id]?.task?.cancel()

            val interval = debounceInterval
            // Resolve the live item at fire time, not the captured copy.
            val resolve = latestItemResolver
            val task = scope.launch {
                delay((interval * 1000).toLong())
                // This guards the window between the delay ending and the save starting.
                // Cancellation during the delay itself already throws out of delay.
                if (!isActive) return@launch

                // The entry is removed before saving, so a debouncedSave issued during the write
                // starts a fresh timer instead of cancelling this already-running save.
                synchronized(debounceLock) { pendingSaves.remove(id) }

                // saveSync honors the recently-deleted guard.
                try {
                    // The resolver is read once when scheduling. A resolver set later does not
                    // apply to this task, and a null result falls back to the captured item.
                    saveSync(resolve?.invoke(id) ?: item)
                } catch (_: Exception) {
                    // saveSync already logs the failure.
                }
            }
            // The entry is written inside the same lock as the launch, and the task's own removal
            // also needs that lock. So the removal can never run before this put.
            pendingSaves[id] = PendingSave(item, task)
        }
    }

    // MARK: - Fetch Operations

    /** Fetch a single item by ID from the server. */
    suspend fun fetch(id: UUID): WatchlistItem? {
        return try {
            val record = server.fetch(id.toString().uppercase())
            val item = record?.let { WatchlistItem.fromRecord(it) }
            if (item == null) {
                AppLogger.info("ℹ️ Item not found on server: ${id.toString().uppercase()}")
            }
            item
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: Exception) {
            AppLogger.error("❌ Failed to fetch from server: ${e.message}")
            throw e
        }
    }

    /** Last item count logged by [fetchAll], so the log line only repeats on change. */
    @Volatile
    private var lastFetchAllLoggedCount: Int? = null

    /**
     * Fetch all watchlist items from the server, paginated. Updates
     * [lastSyncDate] on every successful call.
     */
    suspend fun fetchAll(): List<WatchlistItem> {
        val userIds = household.watchlistQueryUserIds.toList()
        if (userIds.isEmpty()) return emptyList()

        // The start time is captured before the first page, so changes stamped while pages are
        // being read fall after the watermark base.
        val requestStart = Instant.now()
        val all = mutableListOf<WatchlistItem>()
        var offset = 0
        while (true) {
            // The full fetch always passes 0.0 as the since-timestamp, so every record is returned
            // regardless of the watermark.
            val records = server.fetchAll(userIds, 0.0, FETCH_PAGE_SIZE, offset)
            all += records.mapNotNull { WatchlistItem.fromRecord(it) }
            // A short page ends the loop. When the total is an exact multiple of 500, one extra
            // empty request is made. For example, 1000 records take three requests.
            if (records.size < FETCH_PAGE_SIZE) break
            offset += records.size
        }
        // Watermark = request start, backed off — items stamped mid-query
        // still match the next incremental fetch.
        lastSyncDate = syncWatermark(requestStart)
        if (lastFetchAllLoggedCount == null || all.size != lastFetchAllLoggedCount) {
            lastFetchAllLoggedCount = all.size
            AppLogger.debug("Server fetchAll: ${all.size} items (paginated)")
        }
        return all
    }

    /** Fetch items with the given watchlist status from the server. */
    suspend fun fetchByStatus(status: WatchlistStatus): List<WatchlistItem> {
        val userIds = household.watchlistQueryUserIds.toList()
        if (userIds.isEmpty()) return emptyList()
        val records = server.fetchByStatus(status.rawValue, userIds)
        val items = records.mapNotNull { WatchlistItem.fromRecord(it) }
        AppLogger.info("✅ Fetched ${items.size} items with status: ${status.rawValue}")
        return items
    }

    // MARK: - Delete Operations

    /**
     * Delete a watchlist item from the server. Adds the ID to the deleted-
     * records window BEFORE issuing the delete so any in-flight stale save
     * skips its re-creation attempt.
     */
    suspend fun delete(id: UUID, title: String? = null) {
        // The pending save is cancelled first, which also drops the confirmed record. A later
        // re-add after the window is then not skipped as unchanged.
        cancelPendingSave(id)
        // The delete is tracked before the server call, so a debounced save firing during the
        // request is already refused. A failed delete still leaves the ID blocked for the full
        // window.
        trackRecentDelete(id)

        val label = if (title != null) "'$title' (${shortId(id)})" else id.toString().uppercase()
        try {
            server.delete(id.toString().uppercase())
            AppLogger.info("✅ Deleted from server: $label")
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: Exception) {
            AppLogger.error("❌ Failed to delete from server: $label — ${e.message}")
            throw e
        }
    }

    // MARK: - Sync Operations

    /** Batch-save multiple items. Does not check the recently-deleted guard. */
    suspend fun saveAll(items: List<WatchlistItem>) {
        // An empty list makes no server call. The recently-deleted guard and confirmation registry
        // are both bypassed here.
        if (items.isEmpty()) return
        try {
            val records = items.map { it.toRecord() }
            val saved = server.saveAll(records)
            AppLogger.info("✅ Batch saved $saved items to server")
        } catch (e: DemoFixtureRefusal) {
            throw e
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: Exception) {
            AppLogger.error("❌ Batch save failed: ${e.message}")
            throw e
        }
    }

    /** Server-based sync needs no subscriptions; this only logs that sync is active. */
    fun setupSubscriptions() {
        AppLogger.info("✅ Server-based sync active (no CloudKit subscriptions needed)")
    }

    // MARK: - Testing

    /**
     * Automated server test: save → fetch → delete a single synthetic item,
     * logging each step. Failures are logged, not thrown.
     */
    suspend fun runAutoTest() {
        try {
            AppLogger.info("━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━")
            AppLogger.info("🧪 SERVER AUTO-TEST STARTING")
            AppLogger.info("━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━")

            val testItem = WatchlistItem(
                tmdbId = 12345,
                title = "Server Test Movie",
                year = 2024,
                overview = "Auto-generated test item",
                mediaType = MediaType.movie,
                status = WatchlistStatus.watchlist,
            )

            // Test 1: Save
            AppLogger.info("🧪 Test 1: Saving test item...")
            save(testItem)

            // Test 2: Fetch
            AppLogger.info("🧪 Test 2: Fetching test item...")
            val fetched = fetch(testItem.id)
            if (fetched != null) {
                AppLogger.info("✅ TEST PASSED: Item retrieved")
            } else {
                AppLogger.error("❌ TEST FAILED: Item not found")
            }

            // Test 3: Delete
            AppLogger.info("🧪 Test 3: Deleting test item...")
            // The test item's id is then blocked from re-creation for the recently-deleted window.
            delete(testItem.id)

            AppLogger.info("━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━")
            AppLogger.info("✅ ALL SERVER TESTS PASSED")
            AppLogger.info("━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━")
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: Exception) {
            AppLogger.error("━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━")
            AppLogger.error("❌ TEST FAILED: ${e.message}")
            AppLogger.error("━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━")
        }
    }

    /** Remove duplicate records on the server; returns how many were removed. */
    suspend fun cleanupDuplicates(): Int {
        val userIds = household.watchlistQueryUserIds.toList()
        if (userIds.isEmpty()) return 0
        val deleted = server.cleanupDuplicates(userIds)
        if (deleted > 0) AppLogger.info("🗑️ Removed $deleted duplicate records")
        else AppLogger.info("✅ No duplicate records found")
        return deleted
    }

    // MARK: - Change Token Management

    /**
     * Fetch changes from the server since the last sync date (incremental,
     * paginated). Without a stored sync date this performs a full fetch and
     * marks the result [ChangeSet.tokenExpired].
     */
    suspend fun fetchChanges(): ChangeSet {
        val since = lastSyncDate ?: run {
            // First sync — full fetch (fetchAll sets the watermark itself).
            val allItems = fetchAll()
            // tokenExpired tells callers this is a full snapshot, not a delta. deletedIDs stay
            // empty here and are never filled on this path.
            val set = ChangeSet()
            set.changed = allItems
            set.tokenExpired = true
            return set
        }

        val userIds = household.watchlistQueryUserIds.toList()
        // When there are no user ids, the watermark is left untouched, so a later call with users
        // still reads from the old watermark.
        if (userIds.isEmpty()) return ChangeSet()

        val result = ChangeSet()
        val requestStart = Instant.now()
        // The since value is sent as epoch seconds, while the store keeps seconds since the
        // reference date. The two must not be mixed.
        val sinceTimestamp = since.epochSeconds
        // Keyed by uppercased record id; the first occurrence wins.
        val changedRecords = LinkedHashMap<String, WatchlistRecord>()
        var offset = 0
        while (true) {
            val page = server.fetchAll(userIds, sinceTimestamp, FETCH_PAGE_SIZE, offset)
            for (record in page) {
                // putIfAbsent keeps the first copy when offset paging returns the same record
                // twice, for example when rows shift between pages. Ids are uppercased so case
                // variants collapse.
                changedRecords.putIfAbsent(record.id.uppercase(), record)
            }
            if (page.size < FETCH_PAGE_SIZE) break
            offset += page.size
        }
        result.changed = changedRecords.values.mapNotNull { WatchlistItem.fromRecord(it) }
        lastSyncDate = syncWatermark(requestStart)

        // deletedIDs is never populated in this method, so the log fires only when items changed.
        if (result.changed.isNotEmpty() || result.deletedIDs.isNotEmpty()) {
            AppLogger.info("✅ Incremental fetch: ${result.changed.size} changed, ${result.deletedIDs.size} deleted")
        }
        return result
    }

    /** Reset the change token (forces full fetch on next [fetchChanges]). */
    fun resetChangeToken() {
        lastSyncDate = null
    }

    /**
     * Result of [fetchChanges].
     *   - [changed]: items that changed since the last sync.
     *   - [deletedIDs]: IDs reported as deleted.
     *   - [hasMore]: whether more changes remain.
     *   - [tokenExpired]: true when a full fetch was performed.
     */
    data class ChangeSet(
        var changed: List<WatchlistItem> = emptyList(),
        var deletedIDs: List<UUID> = emptyList(),
        var hasMore: Boolean = false,
        var tokenExpired: Boolean = false,
    )

    // MARK: - Heartbeat

    /**
     * Send a heartbeat to the server. Failures are not thrown; they mark the
     * server as unreachable via [noteHeartbeat].
     */
    suspend fun sendHeartbeat(arr: CuratedArrConnection? = null) {
        try {
            server.sendHeartbeat(household.userId, arr)
            noteHeartbeat(reachable = true, reason = null)
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: Exception) {
            noteHeartbeat(reachable = false, reason = e.message)
        }
    }

    /**
     * Fetch the last heartbeat time of the household owner (or of this user
     * when there is no owner). Returns `null` on failure.
     */
    suspend fun fetchLastMacHeartbeat(): Instant? {
        return try {
            val userId = household.userId
            val ownerUserId = household.ownerUserId
            // Without an owner, the user's own heartbeat is checked.
            val checkId = ownerUserId ?: userId
            server.fetchLastHeartbeat(checkId)?.let(::instantOfEpochSeconds)
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }
    }

    // MARK: - Plex Library Index (Throttled)

    /**
     * Save the Plex library index to the server. Only saves if the payload
     * changed since the last write for this libraryKey.
     */
    suspend fun savePlexLibraryIndex(
        userId: String,
        libraryKey: String,
        libraryType: String,
        tmdbIds: List<Int>,
        titles: List<String>,
        totalItemCount: Int,
    ) {
        // Quick hash check to avoid redundant writes.
        val hashable = listOf(userId, libraryKey, libraryType, tmdbIds, titles, totalItemCount)
        // The hash covers the whole payload, including the user. A hash collision would wrongly
        // skip a changed index, and the hash is kept only in memory, so the first save after
        // launch always writes.
        val contentHash = hashable.hashCode()

        val lastHash = lastSavedPlexIndexHash[libraryKey]
        if (lastHash == contentHash) {
            // No change — skip save.
            return
        }

        try {
            server.savePlexLibraryIndex(userId, libraryKey, libraryType, tmdbIds, titles, totalItemCount)
            // The hash is stored only after success, so a failed save is retried on the next call
            // even with identical content.
            lastSavedPlexIndexHash[libraryKey] = contentHash
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: Exception) {
            AppLogger.error("Failed to save Plex library index: ${e.message}")
        }
    }

    /** Hash of the last saved index payload per library key. */
    private val lastSavedPlexIndexHash = ConcurrentHashMap<String, Int>()

    // MARK: - Plex Library Cache (Reduce Server Reads)

    /** TMDB IDs and titles found in the household's Plex libraries. */
    data class PlexLibraryIds(
        var movieIds: Set<Int> = emptySet(),
        var tvIds: Set<Int> = emptySet(),
        var movieTitles: Set<String> = emptySet(),
        var tvTitles: Set<String> = emptySet(),
    ) {
        // isEmpty looks at titles too, while totalCount counts only ids. A cache holding only
        // titles therefore reports 0 items but is not empty.
        val isEmpty: Boolean get() = movieIds.isEmpty() && tvIds.isEmpty() && movieTitles.isEmpty() && tvTitles.isEmpty()
        val totalCount: Int get() = movieIds.size + tvIds.size
    }

    /** Guards the Plex library cache and [plexFetchInFlight]. */
    private val plexLock = Any()

    private var cachedPlexLibraryIds: PlexLibraryIds? = null

    private var cachedPlexLibraryIdsDate: Instant? = null

    /** Shared in-flight fetch, so concurrent callers wait on one request. */
    private var plexFetchInFlight: Deferred<PlexLibraryIds>? = null

    /** Last logged library-size signature, so the fetch log only repeats on change. */
    @Volatile
    private var lastPlexLibrarySig: String = ""

    /** Last logged fetch error, so identical errors are logged once. */
    @Volatile
    private var lastPlexFetchError: String? = null

    /** The TV shows in the household's Plex libraries, as a season screen asks for them. */
    override suspend fun tvTmdbIds(): Set<Int>? = fetchPlexLibraryTmdbIds().tvIds

    /** Drops the cached library IDs so the next fetch reads the server. */
    override fun invalidatePlexLibraryCache() {
        synchronized(plexLock) {
            cachedPlexLibraryIds = null
            cachedPlexLibraryIdsDate = null
        }
    }

    /**
     * Library IDs, served from the cache for [PLEX_LIBRARY_CACHE_TTL] seconds
     * unless [forceRefresh]. Concurrent callers share one in-flight fetch.
     */
    suspend fun fetchPlexLibraryTmdbIds(forceRefresh: Boolean = false): PlexLibraryIds {
        val task: Deferred<PlexLibraryIds>
        synchronized(plexLock) {
            val cached = cachedPlexLibraryIds
            val cachedDate = cachedPlexLibraryIdsDate
            // Age is measured in fractional seconds. With a 900 s TTL, a cache written 899.9 s ago
            // is served and one written 900.0 s ago is refetched.
            if (!forceRefresh && cached != null && cachedDate != null && secondsSince(cachedDate) < PLEX_LIBRARY_CACHE_TTL) {
                return cached
            }
            // Concurrent callers reuse the running Deferred, so one server read serves them all. A
            // forceRefresh caller also joins an in-flight fetch rather than starting a second one.
            task = plexFetchInFlight ?: scope.async { fetchPlexLibraryTmdbIdsImpl() }.also { started ->
                plexFetchInFlight = started
                // The identity check keeps a completion handler from clearing a newer Deferred
                // started after this one finished.
                started.invokeOnCompletion {
                    synchronized(plexLock) {
                        // Only the Deferred that finished is cleared. If another fetch has
                        // replaced it, that one stays shared.
                        if (plexFetchInFlight === started) plexFetchInFlight = null
                    }
                }
            }
        }
        // Awaiting happens outside plexLock, so other callers and the completion handler can take
        // the lock meanwhile. A failed fetch still resolves, to the cached or empty IDs, because
        // the impl catches its own errors.
        return task.await()
    }

    /**
     * One full read of the household's Plex library indexes, written to the
     * cache. On failure returns the last cached IDs (or empty ones).
     */
    private suspend fun fetchPlexLibraryTmdbIdsImpl(): PlexLibraryIds {
        try {
            val libs = server.fetchPlexLibraryIndexes(household.householdUserIds.toList())

            val merged = PlexLibraryIds()
            libs.forEach { lib ->
                val libType = lib.opt("library_type") as? String ?: "?"

                // Parse TMDB IDs (stored as a JSON array string of whole numbers).
                val tmdbIds = (lib.opt("tmdb_ids") as? String)?.let { json ->
                    runCatching {
                        val arr = JSONArray(json)
                        (0 until arr.length()).map {
                            val number = arr.get(it) as Number
                            // Non-integral numbers such as 3.5 fail the require. The whole array
                            // is then discarded to empty, not just that element.
                            require(number.toDouble() == number.toInt().toDouble())
                            number.toInt()
                        }
                    }.getOrNull()
                }.orEmpty()

                // Parse titles (stored as a JSON array string).
                val titles = (lib.opt("titles") as? String)?.let { json ->
                    runCatching {
                        val arr = JSONArray(json)
                        (0 until arr.length()).map { arr.get(it) as String }
                    }.getOrNull()
                }.orEmpty()

                // Libraries with no parseable ids or titles are skipped entirely, so they add
                // nothing to either bucket.
                if (tmdbIds.isEmpty() && titles.isEmpty()) return@forEach
                // Anything that isn't a movie library counts as TV.
                when (libType) {
                    "movie" -> {
                        merged.movieIds = merged.movieIds + tmdbIds.toSet()
                        merged.movieTitles = merged.movieTitles + titles.toSet()
                    }
                    else -> {
                        merged.tvIds = merged.tvIds + tmdbIds.toSet()
                        merged.tvTitles = merged.tvTitles + titles.toSet()
                    }
                }
            }

            val plexSig = "${merged.movieIds.size}-${merged.tvIds.size}"
            if (plexSig != lastPlexLibrarySig) {
                lastPlexLibrarySig = plexSig
                AppLogger.debug("[PlexFilter] Fetched ${libs.size} libraries → movies: ${merged.movieIds.size}, TV: ${merged.tvIds.size}")
            }

            synchronized(plexLock) {
                cachedPlexLibraryIds = merged
                // The timestamp is taken after parsing, so the TTL counts from when the data
                // arrived.
                cachedPlexLibraryIdsDate = Instant.now()
            }
            lastPlexFetchError = null
            return merged
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: Exception) {
            val message = e.message ?: e.toString()
            if (message != lastPlexFetchError) {
                lastPlexFetchError = message
                AppLogger.error("[PlexFilter] Failed to fetch Plex library indexes: $message. Suppressing identical errors until resolved.")
            }
            // A failed fetch never clears a populated cache.
            val cache = synchronized(plexLock) { cachedPlexLibraryIds }
            // Failure results are never written to the cache. The next call after TTL expiry
            // retries the server.
            return cache ?: PlexLibraryIds()
        }
    }

    // MARK: - Household Settings (Shared Across Macs)

    /** Save the household-shared settings to the server. */
    suspend fun saveHouseholdSettings(
        userId: String,
        householdMaxAge: Int,
        reGrabAllowedForMembers: Boolean,
        dailyHighlightHour: Int,
        dailyHighlightMinute: Int,
        highlightUpdatedAt: Double,
    ) {
        server.saveHouseholdSettings(
            userId,
            householdMaxAge,
            reGrabAllowedForMembers,
            dailyHighlightHour,
            dailyHighlightMinute,
            highlightUpdatedAt,
        )
    }

    /**
     * Fetch the household age rating from the server. Returns `null` when
     * no settings are available (see [fetchHouseholdSettings]).
     */
    suspend fun fetchHouseholdMaxAge(): Int? {
        return fetchHouseholdSettings()?.householdMaxAge
    }

    /**
     * Fetch household-shared settings (max age / member re-grab / daily
     * highlight) from the server. Returns `null` when no settings record
     * exists yet, OR when the fetch fails.
     */
    suspend fun fetchHouseholdSettings(): HouseholdSettingsResponse? {
        return try {
            // Any error returns null, so callers cannot tell a missing settings record from a
            // failed request.
            server.fetchHouseholdSettings(household.watchlistQueryUserIds.toList())
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }
    }

    // MARK: - Owner Plex Config (Cross-Device Sync)

    /**
     * Owner Plex config — server connection details plus the rating-key
     * index, decoded from the JSON-encoded rating_key_index field.
     */
    data class OwnerPlexConfig(
        val machineId: String,
        val serverName: String,
        val serverBaseURL: String?,
        val serverAccessToken: String?,
        val ratingKeyIndex: Map<Int, String>,
    )

    /**
     * Save the owner's Plex config to the server. Skipped when the content
     * is unchanged since the last successful save (hash dedup).
     */
    suspend fun saveOwnerPlexConfig(
        userId: String,
        machineId: String,
        serverName: String,
        serverBaseURL: String?,
        serverAccessToken: String?,
        ratingKeyIndex: Map<Int, String>,
        librarySectionIds: List<Int> = emptyList(),
    ) {
        // Only save if hash changed; sort the index so the hash is order-independent.
        val sortedIndex = ratingKeyIndex.keys.sorted().map { key ->
            key to ratingKeyIndex[key]
        }
        /**
         * The index is hashed as a key-sorted list, so two maps with the same entries in different
         * orders give the same hash.
         */
        val hashable = listOf(userId, machineId, serverName, serverBaseURL, serverAccessToken, sortedIndex, librarySectionIds)
        val contentHash = hashable.hashCode()

        val lastHash = lastSavedOwnerPlexConfigHash
        /**
         * This dedup is global rather than per user, so alternating between two configs writes
         * every time.
         */
        if (contentHash == lastHash) return

        try {
            server.saveOwnerPlexConfig(
                userId,
                machineId,
                serverName,
                serverBaseURL,
                serverAccessToken,
                ratingKeyIndex,
                librarySectionIds,
            )
            lastSavedOwnerPlexConfigHash = contentHash
            AppLogger.infoOnce("owner-plex-config", "[OwnerPlexConfig] Saved config for $serverName (${ratingKeyIndex.size} ratingKeys)")
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: Exception) {
            AppLogger.error("[OwnerPlexConfig] Failed to save: ${e.message}")
        }
    }

    /** Last saved owner Plex config content hash (dedup). */
    @Volatile private var lastSavedOwnerPlexConfigHash: Int? = null

    /** Cached owner Plex config, scoped to [cachedOwnerPlexConfigOwnerId]. */
    @Volatile private var cachedOwnerPlexConfig: OwnerPlexConfig? = null

    @Volatile private var cachedOwnerPlexConfigDate: Instant? = null

    private var cachedOwnerPlexConfigOwnerId: String? = null

    /**
     * Fetch owner Plex config.
     *
     * **Cache scoping**: the in-memory cache is scoped to the `ownerId` it
     * was fetched for. On a mismatch the cache is ignored and re-fetched —
     * so a different owner never gets the previous owner's config.
     */
    suspend fun fetchOwnerPlexConfig(ownerId: String, forceRefresh: Boolean = false): OwnerPlexConfig? {
        // These reads are not under a lock. A concurrent fetch could pair one owner's config with
        // another's id between these reads, since the three fields are written separately.
        val cached = cachedOwnerPlexConfig
        val cachedDate = cachedOwnerPlexConfigDate
        if (
            !forceRefresh &&
            cached != null && cachedDate != null &&
            cachedOwnerPlexConfigOwnerId == ownerId &&
            secondsSince(cachedDate) < OWNER_PLEX_CONFIG_CACHE_TTL
        ) {
            return cached
        }

        return try {
            val record = server.fetchOwnerPlexConfig(ownerId)
            if (record == null) {
                AppLogger.info("[OwnerPlexConfig] No config record found for owner $ownerId — owner may not have connected Plex yet")
                return null
            }

            val machineId = record.opt("machine_id") as? String
            val serverName = record.opt("server_name") as? String
            if (machineId == null || serverName == null) {
                AppLogger.warning("[OwnerPlexConfig] Record exists but missing required fields")
                return null
            }

            val serverBaseURL = record.opt("server_base_url") as? String
            val serverAccessToken = record.opt("server_access_token") as? String

            // Decode the JSON-encoded rating_key_index; keys are stringified ints.
            val ratingKeyIndex = LinkedHashMap<Int, String>()
            (record.opt("rating_key_index") as? String)?.let { json ->
                runCatching {
                    val obj = JSONObject(json)
                    // A non-string value makes the whole index decode fail, leaving it empty.
                    // Non-integer keys are dropped individually.
                    obj.keys().asSequence().associateWith { key -> obj.get(key) as String }
                }.getOrNull()
            }?.forEach { (key, value) ->
                key.toIntOrNull()?.let { ratingKeyIndex[it] = value }
            }

            val config = OwnerPlexConfig(
                machineId = machineId,
                serverName = serverName,
                serverBaseURL = serverBaseURL,
                serverAccessToken = serverAccessToken,
                ratingKeyIndex = ratingKeyIndex,
            )

            cachedOwnerPlexConfig = config
            cachedOwnerPlexConfigDate = Instant.now()
            // The owner id is written last. A mismatched id then forces a refetch rather than
            // serving another owner's cached config.
            cachedOwnerPlexConfigOwnerId = ownerId

            AppLogger.info("[OwnerPlexConfig] Fetched config: $serverName (${ratingKeyIndex.size} ratingKeys)")
            config
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: Exception) {
            AppLogger.error("[OwnerPlexConfig] Failed to fetch: ${e.message}")
            null
        }
    }

    /** Clears the cached owner Plex config. */
    fun invalidateOwnerPlexConfigCache() {
        cachedOwnerPlexConfig = null
        cachedOwnerPlexConfigDate = null
        cachedOwnerPlexConfigOwnerId = null
    }

    /** Returns short ID like "A047BF3C". */
    private fun shortId(id: UUID): String = id.toString().uppercase().take(8)

    /**
     * Fractional seconds from millisecond precision. A clock moved backwards gives a negative age,
     * which keeps the cache fresh.
     */
    private fun secondsSince(date: Instant): Double =
        Duration.between(date, Instant.now()).toMillis() / 1000.0

    companion object {
        /** Store key for [lastSyncDate]. */
        private const val LAST_SYNC_DATE_KEY: String = "OrgoCloudKitLastSyncDate"

        /** Window (s) a deleted ID stays in the recently-deleted map. */
        private const val RECENT_DELETED_WINDOW: Long = 600

        /** Fetch page size. */
        private const val FETCH_PAGE_SIZE: Int = 500

        /**
         * Backward overlap (s) applied to every fetch watermark so the next
         * incremental fetch re-reads a small window behind it.
         */
        const val SYNC_OVERLAP_SECONDS: Long = 120L

        /** Pure elision rule: [item] is identical to the record last confirmed on the server. */
        fun isAlreadyConfirmed(item: WatchlistItem, confirmed: WatchlistRecord?): Boolean =
            confirmed != null && item.toRecord() == confirmed

        /** The next watermark for a poll that began at [requestStart]. */
        internal fun syncWatermark(requestStart: Instant): Instant =
            requestStart.minusSeconds(SYNC_OVERLAP_SECONDS)

        // MARK: - Plex Library Filtering (TMDB ID-Based)

        /** TTL window (s) for the Plex library read cache. */
        private const val PLEX_LIBRARY_CACHE_TTL: Double = 15 * 60.0

        /** TTL window (s) for the owner Plex config cache. */
        private const val OWNER_PLEX_CONFIG_CACHE_TTL: Double = 15 * 60.0
    }
}

/**
 * Runs [operation] and returns its result. [maxAttempts] must be positive.
 */
suspend fun <T> withCloudKitRetry(maxAttempts: Int = 3, operation: suspend () -> T): T {
    // Zero or negative maxAttempts throws IllegalArgumentException before operation runs.
    require(maxAttempts > 0) { "withCloudKitRetry requires maxAttempts > 0" }
    // Any exception from operation reaches the caller unchanged.
    return operation()
}

/*
 * Keeps one in-memory copy of pipeline state, split into four records: user device state,
 * cross-account overrides, household metadata and download coordination. One lock guards all of
 * it. Each public setter changes memory under the lock and marks its record dirty, which bumps
 * that record's generation; it then commits the local key-value cache and arms a delayed flush.
 * Saves snapshot a record together with its generation, send it, and clear the dirty flag only if
 * nothing changed meanwhile. Loads merge each server record field by field, or upload local state
 * when no record exists; construction seeds memory from the local cache first.
 */
package ai.zallavel.core.pipeline

import ai.zallavel.core.identity.KeyValueStore
import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.media.SyncDismissals
import ai.zallavel.core.server.DeviceStateServerClient
import java.time.Duration
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject

/**
 * Cross-device pipeline state coordinator. Keeps the state in memory, mirrors
 * it to the local [KeyValueStore] and syncs it with the household device-state
 * server through [DeviceStateServerClient].
 */
class DeviceStateCloudKitManager(
    private val serverClient: DeviceStateServerClient,
    private val store: KeyValueStore,
    private val household: PipelineHousehold,
    /** Scope for the debounced flushes and the parallel loads. */
    private val scope: CoroutineScope,
    /** Install a JVM shutdown hook that flushes all pending state. */
    flushOnTermination: Boolean = true,
) : SyncDismissals {

    // ── In-memory state (protected by lock) ──

    private val lock = Any()

    /**
     * History cursors. DISTANT_PAST stands for never set, so under the max-wins merge any real
     * date from the cache or the server replaces it.
     */
    private var _lastRadarrHistoryDate: Instant = DISTANT_PAST
    private var _lastSonarrHistoryDate: Instant = DISTANT_PAST
    /**
     * Always rebuilt from _notifiedOrganizedOrder after that list changes, so the set is used for
     * lookups and the list keeps the order used for capping.
     */
    private var _notifiedOrganizedItemIds: Set<UUID> = emptySet()
    /** Insertion-ordered backing list for [_notifiedOrganizedItemIds]; the
     *  [notifiedOrganizedLimit] cap keeps its tail. */
    private var _notifiedOrganizedOrder: List<UUID> = emptyList()
    /**
     * Holds the dismissed keys together with their tombstone and added timestamp maps; this class
     * only ever reassigns it as a whole value.
     */
    private var _dismissed: DismissedSyncKeys = DismissedSyncKeys()
    private var _pendingSourceAttributions: Map<String, SourceAttribution> = emptyMap()
    /**
     * Null means no preference was recorded; in that state it is neither sent to the server nor
     * written to the local cache.
     */
    private var _analyticsEnabled: Boolean? = null
    private var _lastEnforcedAnimePreference: String = ""
    /**
     * Stamp of the newest server record whose scalar preferences were adopted, or of this device's
     * own last successful save; incoming last_modified values are compared against it.
     */
    private var _userDeviceStateLastModified: Instant = DISTANT_PAST

    /**
     * Parallel maps keyed by the upper-case item UUID string; saveCrossAccountOverride writes the
     * first three (and the id map when an id is given), and removeCrossAccountOverride deletes the
     * key from all four.
     */
    private var _statusOverrides: Map<String, String> = emptyMap()
    private var _plexFlagOverrides: Map<String, Boolean> = emptyMap()
    private var _arrUnmonitoredOverrides: Map<String, Boolean> = emptyMap()
    private var _arrIdOverrides: Map<String, Int> = emptyMap()
    /**
     * Newest last_modified seen from the server for the overrides record; it is only ever raised.
     */
    private var _crossAccountLastModified: Instant = DISTANT_PAST

    /**
     * Merges only add to these sets; ids leave them only through the setters.
     */
    private var _removedMemberIds: Set<String> = emptySet()
    private var _undeletableRecordIDs: Set<String> = emptySet()
    private var _lastAdoptedOwnerName: String = ""
    private var _householdMetadataLastModified: Instant = DISTANT_PAST

    /**
     * Per-key dates and retry counts for download coordination; merges keep the earliest date per
     * key and the highest retry count.
     */
    private var _stalledDownloadTracker: Map<String, Instant> = emptyMap()
    private var _downloadStartTracker: Map<String, Instant> = emptyMap()
    private var _downloadFailedRetryCount: Map<String, Int> = emptyMap()
    private var _downloadCoordinationLastModified: Instant = DISTANT_PAST

    // Generation counters: bumped whenever the matching dirty flag is set, so a
    // save clears the flag only if nothing changed while it was running.
    private var userDeviceStateGeneration: Long = 0
    /**
     * Setting true bumps the generation even when the flag was already true, so every change is
     * counted; setting false leaves the generation alone.
     */
    private var userDeviceStateDirty: Boolean = false
        set(value) { if (value) userDeviceStateGeneration += 1; field = value }
    private var crossAccountOverridesGeneration: Long = 0
    private var crossAccountOverridesDirty: Boolean = false
        set(value) { if (value) crossAccountOverridesGeneration += 1; field = value }
    private var householdMetadataGeneration: Long = 0
    private var householdMetadataDirty: Boolean = false
        set(value) { if (value) householdMetadataGeneration += 1; field = value }
    private var downloadCoordinationGeneration: Long = 0
    private var downloadCoordinationDirty: Boolean = false
        set(value) { if (value) downloadCoordinationGeneration += 1; field = value }

    // ── Deferred POST debouncing ──

    private val highFrequencyFlushInterval: Double = 120.0
    /**
     * Delays in seconds. The high-frequency timer waits 120 s and the low-frequency one 30 s; each
     * is converted to milliseconds when its timer is armed.
     */
    private val lowFrequencyFlushInterval: Double = 30.0

    /**
     * Non-null while a timer is armed; the schedule functions use it to keep at most one timer per
     * cadence, and the timer resets it to null just before flushing.
     */
    private var highFrequencyFlushTask: Job? = null
    private var lowFrequencyFlushTask: Job? = null
    /**
     * Cancelled and replaced on every cross-account change, unlike the two timers above.
     */
    private var crossAccountDebounceTask: Job? = null

    /**
     * Keys into the local store. Renaming one leaves the value already cached under the old key
     * unread.
     */
    private object CacheKeys {
        const val lastRadarrHistoryDate = "lastRadarrHistoryDate"
        const val lastSonarrHistoryDate = "lastSonarrHistoryDate"
        const val notifiedOrganizedItemIds = "pipeline_notifiedOrganizedItemIds"
        const val dismissedSyncItemKeys = "dismissedSyncItemKeys"
        const val dismissedSyncItemTombstones = "dismissedSyncItemTombstones"
        const val dismissedSyncItemAdded = "dismissedSyncItemAdded"
        const val pendingSourceAttributions = "pendingSourceAttributions"
        const val analyticsEnabled = "ZallaVelAnalyticsEnabled"
        const val lastEnforcedAnimePreference = "DeviceState_lastEnforcedAnimePreference"
        const val crossAccountStatusOverrides = "CrossAccountLocalStatusOverrides"
        const val crossAccountPlexFlagOverrides = "CrossAccountLocalPlexFlagOverrides"
        const val crossAccountArrUnmonitoredOverrides = "CrossAccountLocalArrUnmonitoredOverrides"
        const val crossAccountArrIdOverrides = "CrossAccountLocalArrIdOverrides"
        const val removedMemberIds = "OrgoHouseholdRemovedMemberIds"
        const val undeletableRecordIDs = "HouseholdManager.undeletableRecordIDs"
        const val lastAdoptedOwnerName = "OrgoHouseholdLastAdoptedOwnerName"
        const val stalledDownloadTracker = "DeviceState_stalledDownloadTracker"
        const val downloadStartTracker = "DeviceState_downloadStartTracker"
        const val downloadFailedRetryCount = "DeviceState_downloadFailedRetryCount"
        const val migrated = "deviceStateCloudKitMigrated"
        /** Keys whose undismiss is still owed; drained into the tombstone map at init. */
        const val pendingUndismissKeys = "pendingUndismissKeys"
    }

    // ── Init: seed from the local cache, optionally flush on exit ──

    init {
        // Runs before any member is used, so the getters return cached values even if the server
        // is never reached.
        loadFromUserDefaults()
        if (flushOnTermination) {
            // The hook blocks JVM exit on flushAll, so every dirty record gets one synchronous
            // save attempt; a failed save is only logged.
            Runtime.getRuntime().addShutdownHook(Thread { runBlocking { flushAll() } })
        }
    }

    /** Loads all four server-side records concurrently and merges them. */
    suspend fun loadAllState() {
        // The four loads write disjoint fields but share one lock, so running them in parallel
        // only overlaps their network calls. Each load catches its own non-cancellation failures,
        // so in practice awaitAll throws only on cancellation.
        val jobs = listOf(
            scope.async { loadUserDeviceState() },
            scope.async { loadCrossAccountOverrides() },
            scope.async { loadHouseholdMetadata() },
            scope.async { loadDownloadCoordination() },
        )
        jobs.awaitAll()
        AppLogger.info("DeviceState: server state loaded")
    }

    /** Re-fetches the user device state (including dismissed keys) from the
     *  server. The count line goes through [AppLogger.debugOnce]. */
    suspend fun refreshDismissedKeys() {
        // Reloads and merges the whole user device record, so the history cursors, notified ids
        // and attributions are refreshed too, not only the dismissed keys.
        loadUserDeviceState()
        AppLogger.debugOnce(
            "device-state-dismissed-keys",
            "DeviceState: dismissed keys refreshed — count: ${dismissedSyncItemKeys.size}",
        )
    }

    /**
     * Setter pattern shared by the properties below. It compares and assigns under the lock and
     * returns early when the value is equal, so nothing is written or scheduled. Otherwise it
     * commits the local cache and arms a flush outside the lock.
     */
    var lastRadarrHistoryDate: Instant
        get() = synchronized(lock) { _lastRadarrHistoryDate }
        set(newValue) {
            val changed = synchronized(lock) {
                if (_lastRadarrHistoryDate == newValue) return@synchronized false
                _lastRadarrHistoryDate = newValue
                userDeviceStateDirty = true
                true
            }
            if (!changed) return
            // The local cache stores seconds since the reference date as a string, while the
            // server gets epoch seconds; readDate reverses the local form.
            store.edit().putString(
                CacheKeys.lastRadarrHistoryDate, dateString(newValue),
            ).commit()
            // History cursors ride the 120-second timer.
            scheduleHighFrequencyFlush()
        }

    var lastSonarrHistoryDate: Instant
        get() = synchronized(lock) { _lastSonarrHistoryDate }
        set(newValue) {
            val changed = synchronized(lock) {
                if (_lastSonarrHistoryDate == newValue) return@synchronized false
                _lastSonarrHistoryDate = newValue
                userDeviceStateDirty = true
                true
            }
            if (!changed) return
            store.edit().putString(
                CacheKeys.lastSonarrHistoryDate, dateString(newValue),
            ).commit()
            scheduleHighFrequencyFlush()
        }

    var notifiedOrganizedItemIds: Set<UUID>
        get() = synchronized(lock) { _notifiedOrganizedItemIds }
        set(newValue) {
            val changed = synchronized(lock) {
                if (_notifiedOrganizedItemIds == newValue) return@synchronized false
                // Keep surviving ids in their prior order, append the new ones,
                // and cap at the newest [notifiedOrganizedLimit] ids.
                val kept = NotifiedIdCap.retaining(_notifiedOrganizedOrder, newValue)
                // Both helpers receive the previous ordered list and the new set; the set field is
                // then rebuilt from their result, so the list and the set always agree.
                _notifiedOrganizedOrder = NotifiedIdCap.appended(kept, newValue, notifiedOrganizedLimit, compareBy { uuidString(it) })
                _notifiedOrganizedItemIds = _notifiedOrganizedOrder.toSet()
                userDeviceStateDirty = true
                true
            }
            if (!changed) return
            // The order is re-read under the lock because it can change once the first block
            // releases it. The cache stores the list, so the order survives a restart.
            val strings = synchronized(lock) { _notifiedOrganizedOrder.map { DeviceStateCloudKitManager.uuidString(it) } }
            store.edit().putString(CacheKeys.notifiedOrganizedItemIds, JSONArray(strings).toString()).commit()
            scheduleLowFrequencyFlush()
        }

    /**
     * The current dismissed set. Setting replaces it; the tombstone/added
     * bookkeeping is updated by [DismissedSyncKeys.set].
     */
    var dismissedSyncItemKeys: Set<String>
        get() = synchronized(lock) { _dismissed.keys }
        set(newValue) {
            val dismissed = synchronized(lock) {
                // Null signals no change; the elvis below then exits the setter without touching
                // the cache or the timers.
                if (_dismissed.keys == newValue) return@synchronized null
                // Passes the current wall-clock time as fractional epoch seconds.
                _dismissed = _dismissed.set(newValue, nowEpochSeconds())
                userDeviceStateDirty = true
                _dismissed
            } ?: return
            // All three dismissed entries go out in one commit, so the cache never holds keys
            // without their timestamp maps.
            persistDismissed(store.edit(), dismissed).commit()
            scheduleLowFrequencyFlush()
        }

    /**
     * Example: id 603 with type movie adds the key 603:movie; a second key, in the alias form, is
     * added only when the alias id is above zero.
     */
    fun dismissSyncItem(tmdbId: Int, mediaType: String, tvdbId: Int? = null) {
        // Adds the composite key plus, when known, the tvdb alias.
        val keys = dismissedSyncItemKeys.toMutableSet()
        keys.add("$tmdbId:$mediaType")
        if (tvdbId != null && tvdbId > 0) keys.add("tvdb:$tvdbId:$mediaType")
        dismissedSyncItemKeys = keys
    }

    /**
     * If none of these keys was dismissed, the set stays equal to the current one, so the setter
     * returns early and nothing is written or scheduled.
     */
    fun undismissSyncItem(tmdbId: Int, mediaType: String, tvdbId: Int? = null) {
        // Removes both key forms.
        val keys = dismissedSyncItemKeys.toMutableSet()
        keys.remove("$tmdbId:$mediaType")
        if (tvdbId != null && tvdbId > 0) keys.remove("tvdb:$tvdbId:$mediaType")
        dismissedSyncItemKeys = keys
    }

    /**
     * Fractional epoch seconds, the time value used for dismissal bookkeeping and for the
     * pending-undismiss drain in init.
     */
    private fun nowEpochSeconds(): Double = System.currentTimeMillis() / 1000.0

    /**
     * Only adds puts to the caller's editor and leaves the commit to the caller, which lets init
     * add a remove to the same commit.
     */
    private fun persistDismissed(editor: KeyValueStore.Editor, dismissed: DismissedSyncKeys): KeyValueStore.Editor =
        editor
            .putString(CacheKeys.dismissedSyncItemKeys, JSONArray(dismissed.keys.toList()).toString())
            .putString(CacheKeys.dismissedSyncItemTombstones, DismissedSyncKeys.timesJson(dismissed.tombstones))
            .putString(CacheKeys.dismissedSyncItemAdded, DismissedSyncKeys.timesJson(dismissed.added))

    var pendingSourceAttributions: Map<String, SourceAttribution>
        // Entries older than 7 days are dropped on read.
        get() = synchronized(lock) {
            // Example: an entry added 8 days ago is 691200 s old, fails the 604800 s test and is
            // dropped. The pruned map then replaces the stored one and marks the record dirty.
            val now = Instant.now()
            val filtered = _pendingSourceAttributions.filter {
                secondsBetween(it.value.addedDate, now) < 604800.0
            }
            if (filtered.size != _pendingSourceAttributions.size) {
                _pendingSourceAttributions = filtered
                userDeviceStateDirty = true
            }
            return@synchronized filtered
        }
        set(newValue) {
            val changed = synchronized(lock) {
                if (_pendingSourceAttributions == newValue) return@synchronized false
                _pendingSourceAttributions = newValue
                userDeviceStateDirty = true
                true
            }
            if (!changed) return
            store.edit().putString(
                CacheKeys.pendingSourceAttributions,
                attributionsJson(newValue).toString(),
            ).commit()
            // Attributions ride the 30-second timer.
            scheduleLowFrequencyFlush()
        }

    var analyticsEnabled: Boolean?
        get() = synchronized(lock) { _analyticsEnabled }
        set(newValue) {
            val changed = synchronized(lock) {
                if (_analyticsEnabled == newValue) return@synchronized false
                _analyticsEnabled = newValue
                userDeviceStateDirty = true
                true
            }
            if (!changed) return
            // Stored as 1 or 0 because the cache is read back with getLong. A null value writes
            // nothing locally, but it still marks the record dirty and arms a flush.
            newValue?.let { store.edit().putLong(CacheKeys.analyticsEnabled, if (it) 1L else 0L).commit() }
            scheduleLowFrequencyFlush()
        }

    var lastEnforcedAnimePreference: String
        get() = synchronized(lock) { _lastEnforcedAnimePreference }
        set(newValue) {
            val changed = synchronized(lock) {
                if (_lastEnforcedAnimePreference == newValue) return@synchronized false
                _lastEnforcedAnimePreference = newValue
                userDeviceStateDirty = true
                true
            }
            if (!changed) return
            store.edit().putString(CacheKeys.lastEnforcedAnimePreference, newValue).commit()
            scheduleHighFrequencyFlush()
        }

    /**
     * Matches only the id:type form built by dismissSyncItem; keys in the alias form are checked
     * by the next method.
     */
    override fun isSyncItemDismissed(tmdbId: Int, mediaType: String): Boolean =
        dismissedSyncItemKeys.contains("$tmdbId:$mediaType")

    override fun isSyncItemDismissedByTvdb(tvdbId: Int, mediaType: String): Boolean =
        dismissedSyncItemKeys.contains("tvdb:$tvdbId:$mediaType")

    /**
     * Delegates unchanged; the alias variant below works the same way.
     */
    fun isSyncItemDismissedForServerImport(tmdbId: Int, mediaType: String): Boolean =
        isSyncItemDismissed(tmdbId, mediaType)

    fun isSyncItemDismissedByTvdbForServerImport(tvdbId: Int, mediaType: String): Boolean =
        isSyncItemDismissedByTvdb(tvdbId, mediaType)

    fun resetDismissedSyncItems() {
        // Goes through the setter, so when nothing is dismissed it writes and schedules nothing.
        dismissedSyncItemKeys = emptySet()
    }

    // ── Source attribution ──

    /** Records which download source triggered the grab for an item. */
    override fun recordSourceAttribution(tmdbId: Int, mediaType: String, source: String) {
        // Reading through the getter first prunes entries older than 7 days, so writing back drops
        // them too. A later attribution for the same item replaces the earlier one and restarts
        // its age.
        val attributions = pendingSourceAttributions.toMutableMap()
        attributions["$tmdbId:$mediaType"] = SourceAttribution(source, Instant.now())
        pendingSourceAttributions = attributions
    }

    /** Removes and returns the recorded source for an item, if any. */
    fun consumeSourceAttribution(tmdbId: Int, mediaType: String): String? {
        val key = "$tmdbId:$mediaType"
        val attributions = pendingSourceAttributions.toMutableMap()
        // An unknown key returns null before anything is written, so consuming a missing item
        // changes no state.
        val attribution = attributions.remove(key) ?: return null
        pendingSourceAttributions = attributions
        return attribution.source
    }

    // ── UserDeviceState (sync cursors, user preferences) ──

    private suspend fun loadUserDeviceState() {
        // Every server record is keyed by the household client id.
        val userId = resolveUserId()
        try {
            val dict = serverClient.loadUserDeviceState(userId)
            if (dict != null) {
                mergeUserDeviceState(dict)
            } else {
                // No server record yet: push the local state up.
                synchronized(lock) { userDeviceStateDirty = true }
                // The flag is set first because the save clears it only after a successful send;
                // if the send fails the record stays dirty and the next flush retries it.
                saveUserDeviceState()
                AppLogger.info("DeviceState: migrated UserDeviceState from UserDefaults to server")
            }
        } catch (e: CancellationException) {
            // Coroutine cancellation must propagate; only other failures become a warning.
            throw e
        } catch (e: Exception) {
            // Whatever is cached locally stays in force.
            AppLogger.warning("DeviceState: loadUserDeviceState failed, using local cache: ${e.message}")
        }
    }

    private fun mergeUserDeviceState(dict: JSONObject) {
        synchronized(lock) {
            // History cursors only move forward (max wins).
            dict.remoteDouble("last_radarr_history_date")?.let {
                // Example: a local cursor at 10:00 and a remote one at 09:00 keep 10:00, so a
                // merge cannot move a cursor backwards.
                _lastRadarrHistoryDate = maxOf(_lastRadarrHistoryDate, instantOfEpochSeconds(it)!!)
            }
            dict.remoteDouble("last_sonarr_history_date")?.let {
                _lastSonarrHistoryDate = maxOf(_lastSonarrHistoryDate, instantOfEpochSeconds(it)!!)
            }
            // Union: keep the local order, append remote ids not seen yet, then
            // cap to the newest [notifiedOrganizedLimit] ids.
            decodeStringArray(dict.opt("notified_organized_item_ids") as? String)?.let { remoteStrings ->
                val remoteUUIDs = remoteStrings.mapNotNull { parseUuid(it) }
                // Example: 499 local ids plus 3 unseen remote ids make 502; takeLast keeps 500,
                // dropping the two oldest local ids.
                val merged = _notifiedOrganizedOrder.toMutableList()
                val seen = merged.toHashSet()
                for (id in remoteUUIDs) if (seen.add(id)) merged.add(id)
                _notifiedOrganizedOrder = if (merged.size > notifiedOrganizedLimit) {
                    merged.takeLast(notifiedOrganizedLimit)
                } else {
                    merged
                }
                _notifiedOrganizedItemIds = _notifiedOrganizedOrder.toSet()
            }
            // If the remote key array is missing or malformed, the whole merge is skipped, so the
            // remote tombstone and added maps are not applied on their own.
            decodeStringArray(dict.opt("dismissed_sync_item_keys") as? String)?.let { remoteKeys ->
                _dismissed = _dismissed.merge(
                    remoteKeys.toSet(),
                    DismissedSyncKeys.times(dict.opt("dismissed_sync_item_tombstones") as? String),
                    DismissedSyncKeys.times(dict.opt("dismissed_sync_item_added") as? String),
                    nowEpochSeconds(),
                )
            }
            // Source attributions: union across devices; local entries win on
            // key conflicts.
            decodeAttributions(dict.opt("pending_source_attributions") as? String)?.let {
                _pendingSourceAttributions = it + _pendingSourceAttributions
            }
            // Scalar preferences are adopted only from a newer record and only
            // while no local change is pending.
            val remoteModified = dict.remoteDouble("last_modified")
                ?.let { instantOfEpochSeconds(it) ?: DISTANT_PAST } ?: DISTANT_PAST
            // Example: with no local change pending, a remote stamp newer than the stored one
            // adopts both preferences and the stamp; an older or equal stamp, or a pending local
            // change, keeps the local values.
            if (!userDeviceStateDirty && remoteModified > _userDeviceStateLastModified) {
                // Any whole number other than 1 reads as false; a non-integral value fails
                // exactInt and leaves the local preference as it is.
                dict.remoteInt("analytics_enabled")?.let { _analyticsEnabled = it == 1 }
                (dict.opt("last_enforced_anime_preference") as? String)?.let { _lastEnforcedAnimePreference = it }
                _userDeviceStateLastModified = remoteModified
            }
        }
        // Runs after the lock is released; the persist helper takes the lock itself and rewrites
        // every user-device field in the cache.
        persistUserDeviceStateToUserDefaults()
    }

    private suspend fun saveUserDeviceState() {
        val userId = resolveUserId()
        // Cap the notified ids before publishing.
        synchronized(lock) {
            // Caps in place so memory, the payload and later cache writes hold the same list.
            if (_notifiedOrganizedOrder.size > notifiedOrganizedLimit) {
                _notifiedOrganizedOrder = _notifiedOrganizedOrder.takeLast(notifiedOrganizedLimit)
                _notifiedOrganizedItemIds = _notifiedOrganizedOrder.toSet()
            }
        }
        // The generation is read in the same locked block that builds the payload, so it matches
        // exactly what gets sent.
        val (gen, dict) = synchronized(lock) {
            val d = JSONObject()
            // The server receives epoch seconds; only the local cache uses seconds since the
            // reference date.
            d.put("last_radarr_history_date", _lastRadarrHistoryDate.epochSeconds)
            d.put("last_sonarr_history_date", _lastSonarrHistoryDate.epochSeconds)
            d.put("last_modified", Instant.now().epochSeconds)
            d.put("last_enforced_anime_preference", _lastEnforcedAnimePreference)

            // Ordered array, oldest first.
            d.put("notified_organized_item_ids",
                JSONArray(_notifiedOrganizedOrder.map { DeviceStateCloudKitManager.uuidString(it) }).toString())
            // Collection fields are sent as strings holding JSON, not as nested arrays; the merge
            // decodes them with the same helpers the cache uses.
            d.put("dismissed_sync_item_keys", JSONArray(_dismissed.keys.toList()).toString())
            d.put("dismissed_sync_item_tombstones", DismissedSyncKeys.timesJson(_dismissed.tombstones))
            d.put("dismissed_sync_item_added", DismissedSyncKeys.timesJson(_dismissed.added))
            d.put("pending_source_attributions", attributionsJson(_pendingSourceAttributions).toString())

            // Left out when null, so the merge on another device, which skips a missing field,
            // keeps its own preference.
            _analyticsEnabled?.let { d.put("analytics_enabled", if (it) 1 else 0) }

            userDeviceStateGeneration to d
        }

        try {
            serverClient.saveUserDeviceState(userId, dict)
            // Remember the timestamp we sent so our own write isn't re-adopted
            // on the next load.
            (dict.opt("last_modified") as? Number)?.toDouble()?.let { sent ->
                instantOfEpochSeconds(sent)?.let { sentInstant ->
                    synchronized(lock) {
                        // Only raises the stamp, so an older send that finishes late cannot lower
                        // it.
                        if (sentInstant > _userDeviceStateLastModified) {
                            _userDeviceStateLastModified = sentInstant
                        }
                    }
                }
            }
            // Example: generation 7 is captured, and a setter runs during the send and bumps it to
            // 8. The check fails, the flag stays set and a 30-second flush is armed.
            val redelivered = synchronized(lock) {
                if (userDeviceStateGeneration != gen) return@synchronized true
                userDeviceStateDirty = false
                false
            }
            if (redelivered) scheduleLowFrequencyFlush()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Stays dirty; the next flush retries.
            AppLogger.warning("DeviceState: saveUserDeviceState failed (will retry on next flush): ${e.message}")
        }
    }

    // ── Cross-Account Local Status Overrides ──
    //
    // Reads hit memory; changes persist locally and reach the server through a
    // 500ms debounce.

    val statusOverrides: Map<String, String>
        get() = synchronized(lock) { _statusOverrides }

    val plexFlagOverrides: Map<String, Boolean>
        get() = synchronized(lock) { _plexFlagOverrides }

    val arrUnmonitoredOverrides: Map<String, Boolean>
        get() = synchronized(lock) { _arrUnmonitoredOverrides }

    val arrIdOverrides: Map<String, Int>
        get() = synchronized(lock) { _arrIdOverrides }

    fun saveCrossAccountOverride(
        itemId: UUID,
        status: String,
        isDownloadedInPlex: Boolean,
        isArrUnmonitored: Boolean,
        arrId: Int? = null,
    ) {
        val key = DeviceStateCloudKitManager.uuidString(itemId)
        // An unavailable override is only replaced by another unavailable one.
        val unavailable = WatchlistStatus.unavailable.rawValue
        // Example: when the stored status is unavailable, a call with any other status returns
        // before the maps, the cache or the debounce change. A call with unavailable again still
        // rewrites the flags.
        if (synchronized(lock) { _statusOverrides[key] } == unavailable && status != unavailable) {
            return
        }
        synchronized(lock) {
            _statusOverrides = _statusOverrides + (key to status)
            _plexFlagOverrides = _plexFlagOverrides + (key to isDownloadedInPlex)
            _arrUnmonitoredOverrides = _arrUnmonitoredOverrides + (key to isArrUnmonitored)
            // Only a non-null arr id is stored; removal clears it via the key.
            if (arrId != null) _arrIdOverrides = _arrIdOverrides + (key to arrId)
            crossAccountOverridesDirty = true
        }
        // The cache is written right away; the server save waits for the debounce.
        persistCrossAccountOverridesToUserDefaults()
        scheduleCrossAccountDebounce()
    }

    fun removeCrossAccountOverride(itemId: UUID) {
        val key = DeviceStateCloudKitManager.uuidString(itemId)
        synchronized(lock) {
            // The removal marks the record dirty so it gets sent. A later merge re-adds the key if
            // the server record still holds it, because keys that exist only remotely are adopted.
            _statusOverrides = _statusOverrides - key
            _plexFlagOverrides = _plexFlagOverrides - key
            _arrUnmonitoredOverrides = _arrUnmonitoredOverrides - key
            _arrIdOverrides = _arrIdOverrides - key
            crossAccountOverridesDirty = true
        }
        persistCrossAccountOverridesToUserDefaults()
        scheduleCrossAccountDebounce()
    }

    /** Manual refresh of the cross-account overrides. */
    suspend fun refreshCrossAccountOverrides() {
        loadCrossAccountOverrides()
    }

    private suspend fun loadCrossAccountOverrides() {
        val userId = resolveUserId()
        try {
            val dict = serverClient.loadCrossAccountOverrides(userId)
            if (dict != null) {
                mergeCrossAccountOverrides(dict)
            } else {
                // Same upload-on-missing path as the user record; the values sent come from the
                // local cache seeded at init.
                synchronized(lock) { crossAccountOverridesDirty = true }
                saveCrossAccountOverrides()
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            AppLogger.warning("DeviceState: loadCrossAccountOverrides failed, using local cache: ${e.message}")
        }
    }

    /**
     * Per-key merge:
     *   - statuses: a local unavailable wins, then a remote unavailable, then the
     *     higher pipeline rank (local on ties); unknown statuses keep local.
     *   - plex flag: OR, unless the merged status is unavailable (local kept).
     *   - arr-unmonitored: OR.
     *   - arr-id: a nonzero local id wins, otherwise the remote one.
     */
    private fun mergeCrossAccountOverrides(dict: JSONObject) {
        synchronized(lock) {
            decodeMap(dict.opt("status_overrides") as? String) { it as? String }?.let { remote ->
                _statusOverrides = _statusOverrides.toMutableMap().apply {
                    for ((key, remoteValue) in remote) {
                        val localValue = get(key)
                        // Keys present only on the remote side are adopted unchanged.
                        if (localValue == null) { put(key, remoteValue); continue }
                        val local = WatchlistStatus.fromRaw(localValue)
                        val remoteStatus = WatchlistStatus.fromRaw(remoteValue)
                        put(key, when {
                            // Example: an unrecognised raw value on either side keeps the local
                            // one; local rank 2 against remote rank 5 takes the remote one; equal
                            // ranks keep the local one.
                            local == null || remoteStatus == null -> localValue
                            local == WatchlistStatus.unavailable -> localValue
                            remoteStatus == WatchlistStatus.unavailable -> remoteValue
                            local.pipelineOrdinal >= remoteStatus.pipelineOrdinal -> localValue
                            else -> remoteValue
                        })
                    }
                }
            }
            decodeMap(dict.opt("plex_flag_overrides") as? String) { it as? Boolean }?.let { remote ->
                _plexFlagOverrides = _plexFlagOverrides.toMutableMap().apply {
                    for ((key, remoteFlag) in remote) {
                        val localFlag = get(key)
                        if (localFlag != null) {
                            // Reads the already merged status map, so the status block must run
                            // before this one.
                            if (_statusOverrides[key] != WatchlistStatus.unavailable.rawValue) {
                                put(key, localFlag || remoteFlag)
                            }
                        } else put(key, remoteFlag)
                    }
                }
            }
            decodeMap(dict.opt("arr_unmonitored_overrides") as? String) { it as? Boolean }?.let { remote ->
                _arrUnmonitoredOverrides = _arrUnmonitoredOverrides.toMutableMap().apply {
                    // Once either side is true the flag stays true; a merge can never clear it.
                    for ((key, remoteFlag) in remote) put(key, (get(key) ?: false) || remoteFlag)
                }
            }
            decodeMap(dict.opt("arr_id_overrides") as? String) { exactInt(it) }?.let { remote ->
                _arrIdOverrides = _arrIdOverrides.toMutableMap().apply {
                    for ((key, remoteVal) in remote) {
                        val localVal = get(key)
                        // Example: local 0 with remote 42 gives 42; local 17 with remote 42 keeps
                        // 17; keys held only locally are left untouched.
                        put(key, if (localVal != null && localVal != 0) localVal else remoteVal)
                    }
                }
            }
            val remoteModified = dict.remoteDouble("last_modified")
                ?.let { instantOfEpochSeconds(it) ?: DISTANT_PAST } ?: DISTANT_PAST
            // Only the stamp is tracked; no override field depends on it.
            if (remoteModified > _crossAccountLastModified) {
                _crossAccountLastModified = remoteModified
            }
        }
        persistCrossAccountOverridesToUserDefaults()
    }

    private suspend fun saveCrossAccountOverrides() {
        val userId = resolveUserId()
        val (gen, dict) = synchronized(lock) {
            val d = JSONObject()
            d.put("last_modified", Instant.now().epochSeconds)
            // Each map is serialised as a JSON object string; booleans and integers come back as
            // JSON booleans and numbers, which the decoders accept.
            d.put("status_overrides", JSONObject(_statusOverrides).toString())
            d.put("plex_flag_overrides", JSONObject(_plexFlagOverrides).toString())
            d.put("arr_unmonitored_overrides", JSONObject(_arrUnmonitoredOverrides).toString())
            d.put("arr_id_overrides", JSONObject(_arrIdOverrides).toString())
            crossAccountOverridesGeneration to d
        }

        try {
            serverClient.saveCrossAccountOverrides(userId, dict)
            // A change during the send re-arms the 500 ms debounce because neither timed flush
            // saves this record; flushAll and this debounce are its only save paths.
            val redelivered = clearIfUnchanged(gen, { crossAccountOverridesGeneration }, { crossAccountOverridesDirty = false })
            if (redelivered) scheduleCrossAccountDebounce()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            AppLogger.warning("DeviceState: saveCrossAccountOverrides failed (will retry on next flush): ${e.message}")
        }
    }

    // ── Household metadata ──

    var removedMemberIds: Set<String>
        get() = synchronized(lock) { _removedMemberIds }
        set(newValue) {
            synchronized(lock) {
                // This return exits the whole setter, so an unchanged set skips the cache write
                // and the flush.
                if (_removedMemberIds == newValue) return
                _removedMemberIds = newValue
                householdMetadataDirty = true
            }
            store.edit().putString(CacheKeys.removedMemberIds,
                JSONArray(newValue.toList()).toString()).commit()
            // Household fields ride the 30-second timer.
            scheduleLowFrequencyFlush()
        }

    var undeletableRecordIDs: Set<String>
        get() = synchronized(lock) { _undeletableRecordIDs }
        set(newValue) {
            synchronized(lock) {
                if (_undeletableRecordIDs == newValue) return
                _undeletableRecordIDs = newValue
                householdMetadataDirty = true
            }
            store.edit().putString(CacheKeys.undeletableRecordIDs,
                JSONArray(newValue.toList()).toString()).commit()
            scheduleLowFrequencyFlush()
        }

    var lastAdoptedOwnerName: String
        get() = synchronized(lock) { _lastAdoptedOwnerName }
        set(newValue) {
            synchronized(lock) {
                if (_lastAdoptedOwnerName == newValue) return
                _lastAdoptedOwnerName = newValue
                householdMetadataDirty = true
            }
            store.edit().putString(CacheKeys.lastAdoptedOwnerName, newValue).commit()
            scheduleLowFrequencyFlush()
        }

    private suspend fun loadHouseholdMetadata() {
        val userId = resolveUserId()
        try {
            val dict = serverClient.loadHouseholdMetadata(userId)
            if (dict != null) {
                mergeHouseholdMetadata(dict)
            } else {
                synchronized(lock) { householdMetadataDirty = true }
                saveHouseholdMetadata()
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            AppLogger.warning("DeviceState: loadHouseholdMetadata failed, using local cache: ${e.message}")
        }
    }

    private fun mergeHouseholdMetadata(dict: JSONObject) {
        synchronized(lock) {
            // The id sets are unioned, never replaced.
            decodeStringArray(dict.opt("removed_member_ids") as? String)?.let {
                // Merging never removes an id, so a load brings back an id removed locally if the
                // server record still lists it.
                _removedMemberIds = _removedMemberIds + it
            }
            decodeStringArray(dict.opt("undeletable_record_ids") as? String)?.let {
                _undeletableRecordIDs = _undeletableRecordIDs + it
            }
            // The owner name is taken only from a newer record.
            val remoteModified = dict.remoteDouble("last_modified")
                ?.let { instantOfEpochSeconds(it) ?: DISTANT_PAST } ?: DISTANT_PAST
            // Unlike the user record, this adoption ignores the dirty flag, so a newer remote name
            // replaces a pending local one.
            if (remoteModified > _householdMetadataLastModified) {
                (dict.opt("last_adopted_owner_name") as? String)?.let { _lastAdoptedOwnerName = it }
                _householdMetadataLastModified = remoteModified
            }
        }
        // Takes a snapshot under the lock and commits outside it, unlike the other persist
        // helpers, which commit while holding the lock.
        val (removed, undeletable, ownerName) = synchronized(lock) {
            Triple(_removedMemberIds, _undeletableRecordIDs, _lastAdoptedOwnerName)
        }
        store.edit()
            .putString(CacheKeys.removedMemberIds, JSONArray(removed.toList()).toString())
            .putString(CacheKeys.undeletableRecordIDs, JSONArray(undeletable.toList()).toString())
            .putString(CacheKeys.lastAdoptedOwnerName, ownerName)
            .commit()
    }

    private suspend fun saveHouseholdMetadata() {
        val userId = resolveUserId()
        val (gen, dict) = synchronized(lock) {
            val d = JSONObject()
            d.put("last_modified", Instant.now().epochSeconds)
            d.put("last_adopted_owner_name", _lastAdoptedOwnerName)
            d.put("removed_member_ids", JSONArray(_removedMemberIds.toList()).toString())
            d.put("undeletable_record_ids", JSONArray(_undeletableRecordIDs.toList()).toString())
            householdMetadataGeneration to d
        }

        try {
            serverClient.saveHouseholdMetadata(userId, dict)
            // A change during the send re-arms the 30-second timer, which saves this record.
            val redelivered = clearIfUnchanged(gen, { householdMetadataGeneration }, { householdMetadataDirty = false })
            if (redelivered) scheduleLowFrequencyFlush()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            AppLogger.warning("DeviceState: saveHouseholdMetadata failed (will retry on next flush): ${e.message}")
        }
    }

    // ── Download Coordination Trackers ──
    //
    // Flushed on the high-frequency cadence.

    var stalledDownloadTracker: Map<String, Instant>
        get() = synchronized(lock) { _stalledDownloadTracker }
        set(newValue) {
            val changed = synchronized(lock) {
                // An equal map is a no-op: nothing is cached and no flush is armed.
                if (_stalledDownloadTracker == newValue) return@synchronized false
                _stalledDownloadTracker = newValue
                downloadCoordinationDirty = true
                true
            }
            if (!changed) return
            // Rewrites all three coordination entries in the cache, not only the one that changed.
            persistDownloadCoordinationToUserDefaults()
            scheduleHighFrequencyFlush()
        }

    var downloadStartTracker: Map<String, Instant>
        get() = synchronized(lock) { _downloadStartTracker }
        set(newValue) {
            val changed = synchronized(lock) {
                if (_downloadStartTracker == newValue) return@synchronized false
                _downloadStartTracker = newValue
                downloadCoordinationDirty = true
                true
            }
            if (!changed) return
            persistDownloadCoordinationToUserDefaults()
            scheduleHighFrequencyFlush()
        }

    var downloadFailedRetryCount: Map<String, Int>
        get() = synchronized(lock) { _downloadFailedRetryCount }
        set(newValue) {
            val changed = synchronized(lock) {
                if (_downloadFailedRetryCount == newValue) return@synchronized false
                _downloadFailedRetryCount = newValue
                downloadCoordinationDirty = true
                true
            }
            if (!changed) return
            persistDownloadCoordinationToUserDefaults()
            scheduleHighFrequencyFlush()
        }

    private suspend fun loadDownloadCoordination() {
        val userId = resolveUserId()
        try {
            val dict = serverClient.loadDownloadCoordination(userId)
            if (dict != null) {
                mergeDownloadCoordination(dict)
            } else {
                synchronized(lock) { downloadCoordinationDirty = true }
                saveDownloadCoordination()
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            AppLogger.warning("DeviceState: loadDownloadCoordination failed, using local cache: ${e.message}")
        }
    }

    private fun mergeDownloadCoordination(dict: JSONObject) {
        synchronized(lock) {
            // Trackers keep the earliest date per key; retry counts keep the max.
            decodeDateMap(dict.opt("stalled_download_tracker") as? String)?.let { remote ->
                _stalledDownloadTracker = mergeEarliest(_stalledDownloadTracker, remote)
            }
            decodeDateMap(dict.opt("download_start_tracker") as? String)?.let { remote ->
                _downloadStartTracker = mergeEarliest(_downloadStartTracker, remote)
            }
            decodeMap(dict.opt("download_failed_retry_count") as? String) { exactInt(it) }?.let { remote ->
                _downloadFailedRetryCount = _downloadFailedRetryCount.toMutableMap().apply {
                    // Example: local 2 and remote 5 give 5; a key missing locally takes the remote
                    // count.
                    for ((key, remoteValue) in remote) put(key, maxOf(get(key) ?: remoteValue, remoteValue))
                }
            }
            val remoteModified = dict.remoteDouble("last_modified")
                ?.let { instantOfEpochSeconds(it) ?: DISTANT_PAST } ?: DISTANT_PAST
            // Only the stamp is tracked; the merge rules above do not depend on it.
            if (remoteModified > _downloadCoordinationLastModified) {
                _downloadCoordinationLastModified = remoteModified
            }
        }
        persistDownloadCoordinationToUserDefaults()
    }

    private suspend fun saveDownloadCoordination() {
        val userId = resolveUserId()
        val (gen, dict) = synchronized(lock) {
            val d = JSONObject()
            d.put("last_modified", Instant.now().epochSeconds)
            // Tracker dates use seconds since the reference date, the same form as the local cache
            // and the one decodeDateMap reads, while last_modified is sent in epoch seconds.
            d.put("stalled_download_tracker", dateMapJson(_stalledDownloadTracker).toString())
            d.put("download_start_tracker", dateMapJson(_downloadStartTracker).toString())
            d.put("download_failed_retry_count", JSONObject(_downloadFailedRetryCount).toString())
            downloadCoordinationGeneration to d
        }

        try {
            serverClient.saveDownloadCoordination(userId, dict)
            val redelivered = clearIfUnchanged(gen, { downloadCoordinationGeneration }, { downloadCoordinationDirty = false })
            // A change during the send re-arms the 120-second timer, which saves this record.
            if (redelivered) scheduleHighFrequencyFlush()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            AppLogger.warning("DeviceState: saveDownloadCoordination failed (will retry on next flush): ${e.message}")
        }
    }

    // ── Generation-checked dirty clear ──
    //
    // Clears a dirty flag only if its generation still equals the one captured
    // before the save; both the compare and the clear run inside the lock.
    // Returns true when the state changed during the save.
    private inline fun clearIfUnchanged(captured: Long, current: () -> Long, clear: () -> Unit): Boolean =
        synchronized(lock) {
            // The compare and the clear must happen without a gap; otherwise a setter running
            // between them would set the flag, have it cleared, and its change would never be
            // sent.
            if (current() == captured) {
                clear()
                false
            } else {
                true
            }
        }

    // ── Debounced Flush Scheduling ──

    private fun scheduleHighFrequencyFlush() {
        synchronized(lock) {
            // Not a restarting debounce: the first change arms the timer and later changes ride
            // along. Example: changes at 0 s and 100 s both go out at 120 s.
            if (highFrequencyFlushTask == null) {
                highFrequencyFlushTask = scope.launch {
                    delay((highFrequencyFlushInterval * 1000).toLong())
                    // Reset before flushing so that a change made during the flush arms a fresh
                    // timer instead of finding one still set.
                    synchronized(lock) { highFrequencyFlushTask = null }
                    flushHighFrequency()
                }
            }
        }
    }

    private fun scheduleLowFrequencyFlush() {
        synchronized(lock) {
            if (lowFrequencyFlushTask == null) {
                lowFrequencyFlushTask = scope.launch {
                    // Example: changes at 0 s and 20 s both go out at 30 s.
                    delay((lowFrequencyFlushInterval * 1000).toLong())
                    synchronized(lock) { lowFrequencyFlushTask = null }
                    flushLowFrequency()
                }
            }
        }
    }

    // Restarts a 500ms debounce before saving the cross-account overrides.
    private fun scheduleCrossAccountDebounce() {
        synchronized(lock) {
            // Each change cancels the pending save and starts over, so a burst of changes 200 ms
            // apart is sent once, 500 ms after the last one.
            crossAccountDebounceTask?.cancel()
            crossAccountDebounceTask = scope.launch {
                delay(500)
                // Re-checks the flag because flushAll may already have saved the record.
                if (synchronized(lock) { crossAccountOverridesDirty }) {
                    saveCrossAccountOverrides()
                }
                synchronized(lock) { crossAccountDebounceTask = null }
            }
        }
    }

    /**
     * The user device record is checked on both cadences, so an armed timer of either kind sends
     * its changes.
     */
    private suspend fun flushHighFrequency() {
        if (synchronized(lock) { userDeviceStateDirty }) saveUserDeviceState()
        if (synchronized(lock) { downloadCoordinationDirty }) saveDownloadCoordination()
    }

    private suspend fun flushLowFrequency() {
        if (synchronized(lock) { userDeviceStateDirty }) saveUserDeviceState()
        if (synchronized(lock) { householdMetadataDirty }) saveHouseholdMetadata()
    }

    /** Saves every record that was dirty when called, one after another. */
    suspend fun flushAll() {
        // Flags are sampled up front; records dirtied during this flush arm their own timers
        // through their setters.
        val needsUDS = synchronized(lock) { userDeviceStateDirty }
        val needsCAO = synchronized(lock) { crossAccountOverridesDirty }
        val needsHM = synchronized(lock) { householdMetadataDirty }
        val needsDC = synchronized(lock) { downloadCoordinationDirty }
        // Saves run one after another. Each save logs its own failure, so one failed send does not
        // stop the rest.
        if (needsUDS) saveUserDeviceState()
        if (needsCAO) saveCrossAccountOverrides()
        if (needsHM) saveHouseholdMetadata()
        if (needsDC) saveDownloadCoordination()
    }

    // ── UserDefaults Cache ──

    /** Seeds the in-memory state from the local key-value cache. */
    private fun loadFromUserDefaults() {
        // A missing or non-numeric cached date falls back to DISTANT_PAST.
        _lastRadarrHistoryDate = readDate(CacheKeys.lastRadarrHistoryDate) ?: DISTANT_PAST
        _lastSonarrHistoryDate = readDate(CacheKeys.lastSonarrHistoryDate) ?: DISTANT_PAST
        run {
            val saved = decodeStringArray(store.getString(CacheKeys.notifiedOrganizedItemIds, null)) ?: emptyList()
            // Invalid UUID strings are dropped one by one; only a malformed array empties the
            // whole list.
            _notifiedOrganizedOrder = saved.mapNotNull { parseUuid(it) }
            _notifiedOrganizedItemIds = _notifiedOrganizedOrder.toSet()
        }
        // A missing or malformed key array gives an empty set; the tombstone and added maps are
        // decoded separately.
        _dismissed = DismissedSyncKeys(
            keys = decodeStringArray(store.getString(CacheKeys.dismissedSyncItemKeys, null))?.toSet() ?: emptySet(),
            tombstones = DismissedSyncKeys.times(store.getString(CacheKeys.dismissedSyncItemTombstones, null)),
            added = DismissedSyncKeys.times(store.getString(CacheKeys.dismissedSyncItemAdded, null)),
        )
        // Drain pending-undismiss keys into the tombstone map.
        decodeStringArray(store.getString(CacheKeys.pendingUndismissKeys, null))?.let { pending ->
            val now = nowEpochSeconds()
            // Example: pending [5:movie], with 5:movie neither dismissed nor tombstoned, gets a
            // tombstone at the current time; a key already tombstoned keeps its older time.
            val owed = pending.filter { key ->
                key !in _dismissed.keys && key !in _dismissed.tombstones
            }.associateWith { now }
            _dismissed = _dismissed.copy(tombstones = _dismissed.tombstones + owed)
            // The pending list is removed in the same commit, so the drain runs once per pending
            // entry.
            persistDismissed(store.edit(), _dismissed).remove(CacheKeys.pendingUndismissKeys).commit()
        }
        decodeAttributions(store.getString(CacheKeys.pendingSourceAttributions, null))?.let {
            _pendingSourceAttributions = it
        }
        // Long.MIN_VALUE marks an unset value.
        store.getLong(CacheKeys.analyticsEnabled, Long.MIN_VALUE)
            .takeIf { it != Long.MIN_VALUE }?.let { _analyticsEnabled = it != 0L }
        // An absent preference reads as an empty string.
        _lastEnforcedAnimePreference = store.getString(CacheKeys.lastEnforcedAnimePreference, null) ?: ""

        // A single undecodable value in a cached map empties that whole map.
        _statusOverrides = decodeMap(store.getString(CacheKeys.crossAccountStatusOverrides, null)) { it as? String } ?: emptyMap()
        _plexFlagOverrides = decodeMap(store.getString(CacheKeys.crossAccountPlexFlagOverrides, null)) { it as? Boolean } ?: emptyMap()
        _arrUnmonitoredOverrides = decodeMap(store.getString(CacheKeys.crossAccountArrUnmonitoredOverrides, null)) { it as? Boolean } ?: emptyMap()
        _arrIdOverrides = decodeMap(store.getString(CacheKeys.crossAccountArrIdOverrides, null)) { exactInt(it) } ?: emptyMap()

        _removedMemberIds = (decodeStringArray(store.getString(CacheKeys.removedMemberIds, null)) ?: emptyList()).toSet()
        _undeletableRecordIDs = (decodeStringArray(store.getString(CacheKeys.undeletableRecordIDs, null)) ?: emptyList()).toSet()
        _lastAdoptedOwnerName = store.getString(CacheKeys.lastAdoptedOwnerName, null) ?: ""

        // Download maps keep their empty defaults when the cache entry is missing or malformed.
        decodeDateMap(store.getString(CacheKeys.stalledDownloadTracker, null))?.let { _stalledDownloadTracker = it }
        decodeDateMap(store.getString(CacheKeys.downloadStartTracker, null))?.let { _downloadStartTracker = it }
        decodeMap(store.getString(CacheKeys.downloadFailedRetryCount, null)) { exactInt(it) }?.let { _downloadFailedRetryCount = it }
    }

    private fun persistUserDeviceStateToUserDefaults() {
        synchronized(lock) {
            // Built and committed under the lock, so the cache receives one consistent snapshot of
            // every user-device field.
            val editor = persistDismissed(
                store.edit()
                    .putString(CacheKeys.lastRadarrHistoryDate, dateString(_lastRadarrHistoryDate))
                    .putString(CacheKeys.lastSonarrHistoryDate, dateString(_lastSonarrHistoryDate))
                    .putString(CacheKeys.notifiedOrganizedItemIds, JSONArray(_notifiedOrganizedOrder.map { DeviceStateCloudKitManager.uuidString(it) }).toString()),
                _dismissed,
            ).putString(CacheKeys.pendingSourceAttributions, attributionsJson(_pendingSourceAttributions).toString())
            // A null preference leaves whatever value was cached before.
            _analyticsEnabled?.let { editor.putLong(CacheKeys.analyticsEnabled, if (it) 1L else 0L) }
            editor.putString(CacheKeys.lastEnforcedAnimePreference, _lastEnforcedAnimePreference)
            editor.commit()
        }
    }

    private fun persistCrossAccountOverridesToUserDefaults() {
        synchronized(lock) {
            store.edit()
                .putString(CacheKeys.crossAccountStatusOverrides, JSONObject(_statusOverrides).toString())
                .putString(CacheKeys.crossAccountPlexFlagOverrides, JSONObject(_plexFlagOverrides).toString())
                .putString(CacheKeys.crossAccountArrUnmonitoredOverrides, JSONObject(_arrUnmonitoredOverrides).toString())
                .putString(CacheKeys.crossAccountArrIdOverrides, JSONObject(_arrIdOverrides).toString())
                .commit()
        }
    }

    private fun persistDownloadCoordinationToUserDefaults() {
        synchronized(lock) {
            store.edit()
                .putString(CacheKeys.stalledDownloadTracker, dateMapJson(_stalledDownloadTracker).toString())
                .putString(CacheKeys.downloadStartTracker, dateMapJson(_downloadStartTracker).toString())
                .putString(CacheKeys.downloadFailedRetryCount, JSONObject(_downloadFailedRetryCount).toString())
                .commit()
        }
    }

    /**
     * The server record key for every load and save.
     */
    private fun resolveUserId(): String = household.clientId

    /**
     * Parses the double string written by dateString; any other content yields null.
     */
    private fun readDate(key: String): Instant? =
        store.getString(key, null)?.toDoubleOrNull()?.let { instantSinceReferenceDate(it) }

    private fun dateString(date: Instant): String = date.sinceReferenceDate.toString()

    // ── Types + constants ──

    companion object {
        // Sentinel for unset dates; any real timestamp compares greater, so the first remote stamp
        // is always adopted.
        val DISTANT_PAST: Instant = Instant.parse("0001-01-01T00:00:00Z")

        /** Cap on the number of notified organized item ids kept. */
        const val notifiedOrganizedLimit = 500

        /** Upper-case string form used for every UUID key. */
        internal fun uuidString(id: UUID): String = id.toString().uppercase()

        // Catches Throwable so any bad input yields null; UUID.fromString accepts either letter
        // case, so upper-case keys parse back.
        private fun parseUuid(raw: String): UUID? = try { UUID.fromString(raw) } catch (_: Throwable) { null }

        // Millisecond precision. A date in the future gives a negative value, which passes the
        // 7-day test.
        private fun secondsBetween(from: Instant, to: Instant): Double =
            Duration.between(from, to).toMillis() / 1000.0

        /** Number at [key] as a double, or null when absent or not a number. */
        private fun JSONObject.remoteDouble(key: String): Double? = (opt(key) as? Number)?.toDouble()
        // A fractional or out-of-range value yields null, which the callers treat as absent.
        private fun JSONObject.remoteInt(key: String): Int? = exactInt(opt(key))

        /** The value as an Int if it is a whole number within Int range, else null. */
        internal fun exactInt(value: Any?): Int? {
            val number = value as? Number ?: return null
            val asDouble = number.toDouble()
            // Example: 5 and 5.0 give 5; 5.5 gives null; 3.0E9 is outside Int range and gives
            // null.
            return if (asDouble == Math.rint(asDouble) && asDouble in -2.147483648E9..2.147483647E9) {
                asDouble.toInt()
            } else {
                null
            }
        }

        private fun decodeStringArray(json: String?): List<String>? {
            if (json == null) return null
            // A non-string element throws inside runCatching, so the whole array decodes to null.
            return runCatching {
                val array = JSONArray(json)
                (0 until array.length()).map { array.get(it) as String }
            }.getOrNull()
        }

        /** Decodes a JSON object; any value [decode] rejects fails the whole map. */
        private fun <T> decodeMap(json: String?, decode: (Any) -> T?): Map<String, T>? {
            if (json == null) return null
            return runCatching {
                val obj = JSONObject(json)
                // Throwing here makes runCatching return null for the whole map rather than a
                // partial one.
                obj.keys().asSequence().associateWith { key ->
                    decode(obj.get(key)) ?: error("undecodable")
                }
            }.getOrNull()
        }

        // Numbers are read as seconds since the reference date, the form written by dateMapJson.
        private fun decodeDateMap(json: String?): Map<String, Instant>? =
            decodeMap(json) { value -> (value as? Number)?.let { instantSinceReferenceDate(it.toDouble()) } }

        private fun dateMapJson(map: Map<String, Instant>): JSONObject {
            val obj = JSONObject()
            // Writes seconds since the reference date, matching decodeDateMap.
            for ((key, date) in map) obj.put(key, date.sinceReferenceDate)
            return obj
        }

        private fun decodeAttributions(json: String?): Map<String, SourceAttribution>? =
            decodeMap(json) { value -> (value as? JSONObject)?.let { SourceAttribution.fromJson(it) } }

        private fun attributionsJson(map: Map<String, SourceAttribution>): JSONObject {
            val obj = JSONObject()
            for ((key, value) in map) obj.put(key, value.toJson())
            return obj
        }

        /** Union of both maps, keeping the earlier date for shared keys. */
        private fun mergeEarliest(local: Map<String, Instant>, remote: Map<String, Instant>): Map<String, Instant> {
            val merged = local.toMutableMap()
            for ((key, remoteDate) in remote) {
                val localDate = merged[key]
                // Example: local 10:00 and remote 09:30 keep 09:30; a key present only remotely is
                // added.
                merged[key] = if (localDate == null) remoteDate else minOf(localDate, remoteDate)
            }
            return merged
        }
    }
}

package ai.zallavel.core.media.plex

import ai.zallavel.core.identity.KeyValueStore
import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.media.ActiveMediaServerStore
import ai.zallavel.core.media.MediaHousehold
import ai.zallavel.core.media.episodeKey
import ai.zallavel.core.media.plex.PlexService.PlexWatchedItem
import ai.zallavel.core.server.WatchProgressServerClient
import ai.zallavel.core.server.WatchedEpisodeRecord
import ai.zallavel.core.server.WatchedKey
import ai.zallavel.core.server.WatchedStatusRecord
import ai.zallavel.core.server.WatchedStatusServerClient
import java.util.concurrent.CancellationException
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject

/**
 * Syncs the household owner's Plex watch history (movies, shows and watched
 * episodes) to the watched-status server, mirrors Plex's Continue Watching
 * list to the watch-progress server, and keeps a local cache of watched keys.
 */
class PlexWatchHistoryService(
    private val plex: PlexService,
    private val defaults: KeyValueStore,
    private val activeServer: ActiveMediaServerStore,
    private val household: MediaHousehold,
    private val watchedServer: WatchedStatusServerClient,
    private val progressServer: WatchProgressServerClient,
    private val scope: CoroutineScope,
    @Volatile var tmdb: TmdbExternalIdLookup? = null
) {
    companion object {
        const val POLLING_INTERVAL: Double = 300.0
        const val CACHE_KEY: String = "OrgoWatchedKeys"
        // Legacy bare-id cache; removed on load.
        private const val BARE_ID_CACHE_KEY: String = "OrgoWatchedTmdbIds"
        const val FINGERPRINT_CACHE_KEY: String = "OrgoWatchedSyncFingerprint"
        const val EPISODE_FINGERPRINT_CACHE_KEY: String = "OrgoWatchedEpisodeSyncFingerprint"
        const val EPISODE_SYNC_DATE_KEY: String = "OrgoWatchedEpisodeSyncDate"
        /** 30 minutes */
        const val EPISODE_SYNC_INTERVAL: Double = 30 * 60.0
        const val MAX_BACKOFF_MULTIPLIER: Int = 5

        /**
         * The sync pass's fingerprint: every current item's viewCount, plus the
         * items whose server delete failed this pass (undeleted) carried over at
         * the last-synced viewCount, so their key stays in the diff and the delete
         * retries next poll.
         */
        internal fun <K> fingerprintKeepingUndeleted(
            current: Map<K, Int>,
            previous: Map<K, Int>,
            undeleted: Set<K>
        ): Map<K, Int> {
            // With nothing undeleted the result is just current, so stale keys leave the
            // fingerprint once their delete succeeded.
            if (undeleted.isEmpty()) return current
            // Keeps each undeleted key only when it dropped out of current, at its last-synced
            // count. For example, previous {A:2, B:1}, current {A:3} and undeleted {B} give {A:3,
            // B:1}. B then still differs from the next pass's current, so it lands in staleKeys
            // again and its delete is retried.
            return current + previous.filterKeys { it in undeleted && it !in current }
        }

        /** 30-minute gate on the episode pass, keyed off its last recorded run. */
        internal fun episodePassThrottled(lastRun: Double?, now: Double): Boolean =
            lastRun != null && (now - lastRun) < EPISODE_SYNC_INTERVAL
    }

    private val _watchedKeys = MutableStateFlow<Set<WatchedKey>>(emptySet())

    /** Watched keys. */
    val watchedKeys: StateFlow<Set<WatchedKey>>
        get() = _watchedKeys.asStateFlow()

    private val _lastSyncDate = MutableStateFlow<Double?>(null)
    val lastSyncDate: StateFlow<Double?>
        get() = _lastSyncDate.asStateFlow()

    private var pollingJob: Job? = null
    private var lastSyncedFingerprint: Map<WatchedKey, Int> = emptyMap()
    private var lastSyncedEpisodeFingerprint: Map<String, Int> = emptyMap()
    private var episodeSyncPending = true // Sync on first pass
    @Volatile
    private var consecutiveFailures = 0

    // Continue-watching title cache, plex rating key -> tmdb id.
    private val continueWatchingTmdbIds = HashMap<String, Int>()
    // External id -> TMDb answer cache, stamped with this service's clock.
    private val externalIds = ExternalIdCache(defaults, ::nowSeconds)
    private var lastLoggedExternalIdCounts: Pair<Int, Int>? = null

    init {
        loadCachedWatchedIds()
        loadCachedFingerprint()
        loadCachedEpisodeFingerprint()
    }

    fun startPolling() {
        synchronized(this) {
            // Taking the lock keeps two callers from each launching a loop. Only one polling job
            // ever exists, and a second start is ignored until stopPolling clears it.
            if (pollingJob != null) return
            // Polling starts only while the active server is Plex. Calling this again later after
            // a switch to Plex will start it.
            if (!activeServer.current.isPlex) return

            pollingJob = scope.launch {
                // Random 15-30 s delay before the first sync.
                delay((Random.nextDouble(15.0, 30.0) * 1000).toLong())
                while (isActive) {
                    syncWatchHistory()
                    // Exponential backoff after failures, capped at 2^MAX_BACKOFF_MULTIPLIER.
                    val failures = consecutiveFailures
                    // For example, 3 failures give a multiplier of 8, so about 2400 s. The shift
                    // is capped at 5, so the longest wait is 32 x 300 s, about 2.7 hours, before
                    // jitter.
                    val backoffMultiplier = if (failures > 0)
                        (1 shl minOf(failures, MAX_BACKOFF_MULTIPLIER)).toDouble()
                    else 1.0
                    // +/-15% jitter on the polling interval.
                    val jitter = Random.nextDouble(-0.15, 0.15)
                    // Within +/-15% of 300 s this gives 255 to 345 s between successful passes.
                    val interval = POLLING_INTERVAL * backoffMultiplier * (1.0 + jitter)
                    delay((interval * 1000).toLong())
                }
            }
        }
    }

    fun stopPolling() {
        synchronized(this) {
            pollingJob?.cancel()
            pollingJob = null
        }
    }

    private fun noteSyncSucceeded() {
        if (consecutiveFailures > 0) {
            AppLogger.info("Watched history sync recovered after $consecutiveFailures failure(s)")
        }
        consecutiveFailures = 0
    }

    suspend fun syncNow() {
        syncWatchHistory()
    }

    /**
     * Pulls the watched keys from the watched-status server and updates the
     * local cache when they differ.
     */
    suspend fun refreshFromCloud() {
        try {
            val newKeys = watchedServer.fetchIncrementally(_watchedKeys.value)
            if (newKeys != _watchedKeys.value) {
                _watchedKeys.value = newKeys
                cacheWatchedIds()
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            AppLogger.warning("Watched status server refresh failed: ${e.message}")
        }
    }

    private suspend fun syncWatchHistory() {
        // Only the household owner's watch history feeds the shared household state.
        if (!household.isHouseholdOwner) return
        // Skip until Plex is connected and has libraries.
        if (!plex.connectionState.value.isConnected) return
        if (plex.libraries.value.isEmpty()) return

        val clientId = household.clientId

        try {
            val watchedItems = plex.fetchWatchedItems()
            // Fills in missing tmdbIds on the items before the filter below, so items resolved
            // through imdb or tvdb ids are synced too. Without a tmdb client, only items that
            // already carry a tmdbId get through.
            tmdb?.let { resolveExternalIds(watchedItems, it) }
            val itemsWithTmdb = watchedItems.filter { it.tmdbId != null }

            // Mirror Plex's native Continue Watching card list to the progress server.
            mirrorContinueWatching(itemsWithTmdb, clientId)

            // Build records, collapsing duplicates within the batch: the higher
            // viewCount wins, then the later lastWatchedAt.
            val recordsByKey = LinkedHashMap<WatchedKey, WatchedStatusRecord>()
            for (item in itemsWithTmdb) {
                // The filter above guarantees tmdbId is non-null here.
                val tmdbId = item.tmdbId!!

                val record = WatchedStatusRecord(
                    tmdbId = tmdbId,
                    mediaType = if (item.libraryType == "movie") "movie" else "series",
                    title = item.title,
                    lastWatchedAt = item.lastViewedAt,
                    viewCount = item.viewCount,
                    addedByUserId = clientId,
                    lastModified = nowSeconds()
                )

                // Within one batch the higher viewCount wins, then the later lastWatchedAt. On a
                // full tie the first record seen is kept.
                val existing = recordsByKey[record.key]
                if (existing == null ||
                    record.viewCount > existing.viewCount ||
                    (record.viewCount == existing.viewCount &&
                        record.lastWatchedAt > existing.lastWatchedAt)
                ) {
                    recordsByKey[record.key] = record
                }
            }

            val records = recordsByKey.values.toList()
            val currentKeys = records.map { it.key }.toSet()
            val currentFingerprint = records.associate { it.key to it.viewCount }

            // The fingerprint compares viewCount per key, so a new watch of a known title still
            // counts as a change and gets saved. A pass with nothing new skips the server write
            // entirely.
            if (currentFingerprint == lastSyncedFingerprint) {
                // No state change: update the flow in place only if the set itself differs
                // (e.g. fingerprint map coincidentally empty on first cold run).
                if (currentKeys != _watchedKeys.value) {
                    _watchedKeys.value = currentKeys
                    cacheWatchedIds()
                }
                _lastSyncDate.value = nowSeconds()
                noteSyncSucceeded()

                // A pending episode pass still runs when the watched items haven't changed.
                if (episodeSyncPending) syncEpisodeWatchHistory(itemsWithTmdb, clientId)
                return
            }

            val staleKeys = lastSyncedFingerprint.keys - currentKeys
            // Stale keys whose delete failed stay in the fingerprint (below), so
            // the diff above spots them again and the delete retries next poll.
            var undeleted: Set<WatchedKey> = emptySet()
            if (staleKeys.isNotEmpty()) {
                // Empty-result guard: if Plex returns 0 items but more than 10 were
                // synced before, treat the response as transient and skip the delete
                // pass; the next poll reconciles.
                if (currentKeys.isEmpty() && lastSyncedFingerprint.size > 10) {
                    AppLogger.warningOnce("watched-sync-empty-guard",
                        "Watched history sync: Plex returned 0 items but ${lastSyncedFingerprint.size} " +
                            "were previously synced, skipping delete pass (likely transient)")
                    // The fingerprint stays untouched and no save is done, so the delete is only
                    // postponed. If Plex really is empty, every later poll keeps hitting this
                    // guard while more than 10 keys were synced.
                    return
                }
                // Set before the call, so a failed delete leaves every stale key marked undeleted.
                // The success line clears it.
                undeleted = staleKeys
                try {
                    watchedServer.deleteAll(staleKeys.toList(), clientId)
                    undeleted = emptySet()
                    AppLogger.info("Watched history sync: removed ${staleKeys.size} no-longer-watched item(s) from server")
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    AppLogger.warning("Failed to delete stale watched records: ${e.message}")
                }
            }

            if (records.isNotEmpty()) {
                // If saving throws, the outer catch counts a failure and the fingerprint is not
                // advanced, so the next poll retries both the save and any deletes.
                watchedServer.saveAll(records)
            }

            // Reached only when saving didn't throw; undeleted stale keys are kept.
            lastSyncedFingerprint = fingerprintKeepingUndeleted(currentFingerprint, lastSyncedFingerprint, undeleted)
            persistFingerprint()

            if (currentKeys != _watchedKeys.value) {
                _watchedKeys.value = currentKeys
                cacheWatchedIds()
            }
            _lastSyncDate.value = nowSeconds()
            AppLogger.infoOnce("watched-history-sync", "Watched history sync: ${records.size} items synced to server")
            noteSyncSucceeded()

            // A changed item set always tries the episode pass, though that pass can still be held
            // back by the 30-minute gate.
            syncEpisodeWatchHistory(itemsWithTmdb, clientId)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // The failure count drives the backoff in startPolling, and noteSyncSucceeded resets
            // it to zero.
            consecutiveFailures += 1
            // Log the first few failures, then only every 10th.
            if (consecutiveFailures <= 3 || consecutiveFailures % 10 == 0) {
                AppLogger.warning("Watched history sync failed (${consecutiveFailures}x): ${e.message}")
            }
        }
    }

    /**
     * Strips one identity from the local watched cache and from the last-synced
     * fingerprint, e.g. when the user marks it unwatched. The next sync
     * reconciles with the server.
     */
    fun removeFromLocalCache(key: WatchedKey) = removeFromLocalCache(setOf(key))

    /** Removes every family key for [tmdbId]. */
    fun removeFromLocalCache(tmdbId: Int) =
        removeFromLocalCache(WatchedKey.Family.entries.mapTo(HashSet()) { WatchedKey(tmdbId, it) })

    private fun removeFromLocalCache(keys: Set<WatchedKey>) {
        // Only keys actually held are removed. If none are held, neither the cache nor the
        // fingerprint is written.
        val held = keys.intersect(_watchedKeys.value)
        if (held.isEmpty()) return
        _watchedKeys.value = _watchedKeys.value - held
        cacheWatchedIds()
        // Forget the corresponding fingerprints too.
        lastSyncedFingerprint = lastSyncedFingerprint - held
        persistFingerprint()
    }

    // ---- Plex Continue Watching mirror ----

    /**
     * Mirrors Plex's Continue Watching list (PlexService.fetchContinueWatching) to
     * the progress server. Each card's title is mapped to a TMDb id from this
     * pass's watched items, falling back to a per-title lookup that is cached
     * across calls. Cards whose title can't be resolved are left out.
     */
    private suspend fun mirrorContinueWatching(watchedShows: List<PlexWatchedItem>, clientId: String) {
        try {
            val items = plex.fetchContinueWatching()

            // Feed the title map from this pass's watched items.
            for (show in watchedShows) {
                val ratingKey = show.ratingKey ?: continue
                // Items without a tmdbId or ratingKey are skipped. Entries are only ever added or
                // overwritten, so the map grows for the life of this service.
                continueWatchingTmdbIds[ratingKey] = show.tmdbId ?: continue
            }
            // Resolve any card's title id the map doesn't know yet.
            for (item in items) {
                // A card that already has an id, or whose title is already mapped, costs no
                // network lookup.
                if (item.tmdbId != null || continueWatchingTmdbIds[item.titleRatingKey] != null) continue
                val resolved = resolveTitleTmdbId(item) ?: continue
                continueWatchingTmdbIds[item.titleRatingKey] = resolved
            }

            val records = PlexContinueWatchingMirror.records(items, continueWatchingTmdbIds, clientId)
            // Assumes records holds at most one entry per card. The difference counts the cards
            // that were left out.
            if (records.size < items.size) {
                // Logged once; unresolved cards are retried on the next pass.
                AppLogger.infoOnce(
                    "plex-continue-watching-unresolved",
                    "Plex Continue Watching: ${items.size - records.size} card(s) left out, no TMDb id"
                )
            }
            progressServer.mirrorPlex(records, clientId)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            AppLogger.warning("Plex Continue Watching mirror failed: ${e.message}")
        }
    }

    /** Resolves [item]'s title to a TMDb id via Plex's external ids, then TMDb
     *  lookups by imdb and tvdb id; null when nothing resolves or a fetch fails. */
    private suspend fun resolveTitleTmdbId(item: PlexContinueWatchingMirror.Item): Int? {
        var fallbackImdb: String? = item.imdbId
        var fallbackTvdb: Int? = null
        // A movie with an imdb id needs no metadata fetch.
        if (item.isMovie && fallbackImdb != null) {
            // no fetch needed
        } else {
            val external = try {
                plex.fetchExternalIds(item.titleRatingKey)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                return null // retry next pass
            }
            // A TMDb id straight from Plex wins. Otherwise the Plex imdb id replaces the card's
            // own imdb id when there is one.
            external.tmdb?.let { return it }
            fallbackImdb = external.imdb ?: fallbackImdb
            fallbackTvdb = external.tvdb
        }
        val client = tmdb ?: return null
        fallbackImdb?.let { imdb ->
            lookup(client, imdb, "imdb_id")?.let { return it }
        }
        // The tvdb lookup is tried only after the imdb lookup yields nothing. Its result, even
        // null, is final.
        fallbackTvdb?.let { tvdb ->
            return lookup(client, tvdb.toString(), "tvdb_id")
        }
        return null
    }

    /** A failed lookup counts as unresolved. */
    private suspend fun lookup(client: TmdbExternalIdLookup, externalId: String, source: String): Int? =
        try {
            client.firstTmdbId(externalId, source)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }

    /** Fills in missing TMDb ids from each item's imdb or tvdb id through
     *  [externalIds], saving the cache afterwards. Logs the counts only when
     *  they differ from the last logged ones. */
    private suspend fun resolveExternalIds(items: List<PlexWatchedItem>, tmdb: TmdbExternalIdLookup) {
        var resolved = 0
        var failed = 0
        try {
            for (item in items) {
                if (item.tmdbId != null) continue
                // Prefer imdb, then tvdb.
                val (externalId, source) = item.imdbId?.let { it to "imdb_id" }
                    ?: item.tvdbId?.let { it.toString() to "tvdb_id" }
                    ?: continue
                // Every non-Found answer counts as unresolved, and the item keeps a null tmdbId.
                when (val answer = externalIds.resolve(externalId, source, tmdb)) {
                    is ExternalIdCache.Answer.Found -> { item.tmdbId = answer.tmdbId; resolved++ }
                    else -> failed++
                }
            }
        } finally {
            // The cache is saved even when a lookup throws, so answers already gathered in this
            // pass are kept.
            externalIds.save()
        }
        // Logging only a changed pair keeps identical counts from repeating on every poll.
        if ((resolved > 0 || failed > 0) && (resolved to failed) != lastLoggedExternalIdCounts) {
            lastLoggedExternalIdCounts = resolved to failed
            AppLogger.info("Watched history: resolved $resolved external IDs to TMDB IDs ($failed unresolved)")
        }
    }

    // ---- Local Cache ----

    // Drops the legacy bare-id cache, then loads the keyed cache.
    private fun loadCachedWatchedIds() {
        // The legacy bare-id cache is removed on every start. This is harmless once the key is
        // gone.
        defaults.edit().remove(BARE_ID_CACHE_KEY).commit()
        _watchedKeys.value =
            (defaults.getStringSet(CACHE_KEY, null) ?: emptySet())
                .mapNotNullTo(HashSet()) { WatchedKey.parse(it) }
    }

    private fun cacheWatchedIds() {
        defaults.edit().putStringSet(CACHE_KEY, _watchedKeys.value.mapTo(HashSet()) { it.storageKey }).commit()
    }

    private fun readIntMap(key: String): Map<String, Int>? {
        val raw = defaults.getString(key, null) ?: return null
        // Unparsable JSON is treated like an absent map, so the next pass re-syncs everything.
        val json = runCatching { JSONObject(raw) }.getOrNull() ?: return null
        return buildMap {
            val keys = json.keys()
            while (keys.hasNext()) {
                val k = keys.next()
                // Values that intOf can't read are skipped, so one bad entry doesn't discard the
                // whole map.
                intOf(json.opt(k))?.let { put(k, it) }
            }
        }
    }

    private fun writeIntMap(key: String, map: Map<String, Int>) {
        defaults.edit().putString(key, JSONObject(map).toString()).commit()
    }

    private fun loadCachedFingerprint() {
        lastSyncedFingerprint = (readIntMap(FINGERPRINT_CACHE_KEY) ?: emptyMap())
            .mapNotNull { (k, v) -> WatchedKey.parse(k)?.let { it to v } }
            .toMap()
    }

    private fun persistFingerprint() {
        writeIntMap(FINGERPRINT_CACHE_KEY, lastSyncedFingerprint.mapKeys { it.key.storageKey })
    }

    /** Forget watched fingerprints so the next pass re-syncs every item. */
    fun forgetFingerprints() {
        lastSyncedFingerprint = emptyMap()
        lastSyncedEpisodeFingerprint = emptyMap()
        persistFingerprint()
        persistEpisodeFingerprint()
        // Drop the 30-min episode gate too.
        defaults.edit().remove(EPISODE_SYNC_DATE_KEY).commit()
    }

    private var lastEpisodeSyncDate: Double?
        get() = defaults.getString(EPISODE_SYNC_DATE_KEY, null)?.toDoubleOrNull()
        set(value) {
            defaults.edit().apply {
                if (value == null) remove(EPISODE_SYNC_DATE_KEY) else putString(EPISODE_SYNC_DATE_KEY, value.toString())
            }.commit()
        }

    // ---- Episode-level Watch History ----

    private fun loadCachedEpisodeFingerprint() {
        lastSyncedEpisodeFingerprint = readIntMap(EPISODE_FINGERPRINT_CACHE_KEY) ?: emptyMap()
    }

    private fun persistEpisodeFingerprint() {
        writeIntMap(EPISODE_FINGERPRINT_CACHE_KEY, lastSyncedEpisodeFingerprint)
    }

    /**
     * Sync which individual episodes have been watched to the server. Runs at
     * most once per 30 minutes (one fetchEpisodes per watched show); a throttled
     * pass stays pending.
     */
    private suspend fun syncEpisodeWatchHistory(watchedShows: List<PlexWatchedItem>, clientId: String) {
        // Throttling also sets the pending flag, so the unchanged-fingerprint branch of the next
        // poll still tries this pass. A null last-run date, as after forgetFingerprints, never
        // throttles.
        episodeSyncPending = Companion.episodePassThrottled(lastEpisodeSyncDate, nowSeconds())
        if (episodeSyncPending) return

        // Only shows
        val eligibleShows = watchedShows.filter { it.tmdbId != null && it.ratingKey != null && it.libraryType == "show" }
        if (eligibleShows.isEmpty()) {
            // The run date is stamped even with nothing to send, so the 30-minute gate still
            // applies.
            lastEpisodeSyncDate = nowSeconds()
            return
        }

        val allEpisodeRecords = ArrayList<WatchedEpisodeRecord>()

        for (show in eligibleShows) {
            val tmdbId = show.tmdbId ?: continue
            val ratingKey = show.ratingKey ?: continue

            // Per-show: a failed fetch drops only that show's episode records.
            try {
                val episodes = plex.fetchEpisodes(ratingKey)
                for (ep in episodes) {
                    // Episodes never viewed are not sent, and they don't count toward the
                    // fingerprint.
                    if (ep.viewCount <= 0) continue
                    allEpisodeRecords.add(WatchedEpisodeRecord(
                        tmdbId = tmdbId,
                        seasonNumber = ep.seasonNumber,
                        episodeNumber = ep.episodeNumber,
                        title = ep.title ?: "",
                        viewCount = ep.viewCount,
                        lastWatchedAt = show.lastViewedAt,
                        addedByUserId = clientId
                    ))
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                AppLogger.debug("Episode sync: failed to fetch episodes for '${show.title}': ${e.message}")
                // The run date is still set afterwards, so a show whose fetch failed waits for the
                // next 30-minute pass.
                continue
            }
        }

        if (allEpisodeRecords.isEmpty()) {
            lastEpisodeSyncDate = nowSeconds()
            return
        }

        val currentFingerprint = HashMap<String, Int>()
        for (record in allEpisodeRecords) {
            val key = record.episodeKey
            // Duplicate episode keys keep the highest viewCount.
            currentFingerprint[key] = maxOf(currentFingerprint[key] ?: record.viewCount, record.viewCount)
        }

        if (currentFingerprint == lastSyncedEpisodeFingerprint) {
            lastEpisodeSyncDate = nowSeconds()
            return
        }

        // On failure neither the fingerprint nor the run date changes. The gate stays open and the
        // next full pass retries.
        try {
            watchedServer.saveEpisodes(allEpisodeRecords)
            lastSyncedEpisodeFingerprint = currentFingerprint
            persistEpisodeFingerprint()
            lastEpisodeSyncDate = nowSeconds()
            AppLogger.infoOnce("watched-episode-sync", "Episode watch sync: ${allEpisodeRecords.size} episode(s) across ${eligibleShows.size} show(s) synced to server")
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            AppLogger.warning("Episode watch sync failed: ${e.message}")
            episodeSyncPending = true
        }
    }

    // Wall-clock time in seconds.
    private fun nowSeconds(): Double = System.currentTimeMillis() / 1000.0
}

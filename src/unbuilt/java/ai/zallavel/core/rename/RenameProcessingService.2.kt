package ai.zallavel.core.rename

import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.settings.SettingsStore
import java.io.File
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

class RenameProcessingService(
    val engine: AppRenamerEngine,
    private val settings: SettingsStore,
    private val history: HistoryStore,
    private val statistics: StatisticsStore,
    private val trasher: FileTrasher,
    private val dedupCacheDirectory: File = File(System.getProperty("user.home"), "ZallaVelAI"),
    private val watchlistService: CoordinatorWatchlistServiceSeam? = null,
    private val arrConnections: CoordinatorArrConnectionSettingsSeam? = null,
    private val radarrService: CoordinatorRadarrServiceSeam? = null,
    private val sonarrService: CoordinatorSonarrServiceSeam? = null,
    private val plexService: PlexServiceSeam? = null,
    private val statusPollingService: StatusPollingServiceSeam? = null,
    private val pipelineStatusEngine: PipelineStatusEngineSeam? = null,
    private val subtitleService: SubtitleServiceSeam? = null,
    internal val subtitleRetryQueue: SubtitleRetryQueueSeam? = null,
    private val placedFileLedger: PlacedFileLedgerSeam? = null,
    private val audioHealthCheck: AudioHealthCheckSeam? = null,
    dispatcher: CoroutineDispatcher = Dispatchers.Default,
) {
    companion object {
        // Sibling path for a rejected file, kept hidden and made unique by a random id.
        fun setAsideURL(fileURL: File): File {
            // absoluteFile gives a relative path a parent, so the set-aside file lands in the same
            // directory as the original.
            val parent = fileURL.absoluteFile.parentFile
            val id = UUID.randomUUID().toString().uppercase(Locale.ROOT)
            return File(parent, ".orgo-rejected-$id-${fileURL.name}")
        }

        private const val maxProcessedURLs = 10000
        private const val MAX_HISTORICAL_OUTPUTS = 20000
        private const val LEGACY_OUTPUT_LIFETIME_MS = 2592000000L
    }

    /**
     * With a SupervisorJob, one failing launched task does not cancel the others or the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + dispatcher)
    private val lock = Any()

    // ------------------------------------------------------------------
    // Tracking
    // ------------------------------------------------------------------
    var processedURLs: Set<File> = emptySet()
        private set
    private val processedOriginalPaths: MutableSet<String> = mutableSetOf()

    // Durable output index of ABSOLUTE output paths, so an unrelated file with the same
    // title cannot collide. Seeded from the dedup cache and local history, and grown as
    // files are placed. Capped at MAX_HISTORICAL_OUTPUTS by evicting the oldest entry.
    private val historicalOutputPaths: LinkedHashSet<String> = LinkedHashSet()
    private var legacyOutputFilenames: MutableSet<String> = mutableSetOf()
    private var legacyOutputExpiry: Long? = null

    // Waiters suspended until dedup seeding has completed.
    private val seedingContinuations = mutableListOf<CompletableDeferred<Unit>>()
    private var seedingComplete = false

    private var dedupCacheDirty = false
    private var dedupPersistTask: Job? = null

    // Add to the output index, evicting the oldest entry when at capacity. O(1).
    private fun recordOutputPath(path: String) {
        // A path that is already present returns early, so re-adding never moves it to the newest
        // position. Eviction therefore follows first insertion, not most recent use.
        if (!historicalOutputPaths.add(path)) return
        val iterator = historicalOutputPaths.iterator()
        // LinkedHashSet iterates in insertion order, so the iterator removes the oldest entries
        // first until the size is back at MAX_HISTORICAL_OUTPUTS.
        while (historicalOutputPaths.size > MAX_HISTORICAL_OUTPUTS && iterator.hasNext()) {
            iterator.next()
            iterator.remove()
        }
    }

    // Persist the output paths across restarts so a relaunch does not reprocess files
    // that were already renamed.
    private fun getDedupCacheURL(): File {
        // The directory is created on every call, so both reading and writing find it in place.
        dedupCacheDirectory.mkdirs()
        return File(dedupCacheDirectory, "dedup-cache.json")
    }

    // ------------------------------------------------------------------
    // Service connections (via coordinator protocols)
    // ------------------------------------------------------------------
    private fun getRealRadarrConnection(): CoordinatorRadarrConnection? {
        // A connection is returned only when the matching service is present as well as its
        // settings.
        if (radarrService == null) return null
        return arrConnections?.getRealRadarrConnection()
    }

    private fun getRealSonarrConnection(): CoordinatorSonarrConnection? {
        if (sonarrService == null) return null
        return arrConnections?.getRealSonarrConnection()
    }

    private fun getEffectiveAnimeAllowOriginalLanguage(): Boolean {
        if (!settings.animeAllowOriginalLanguage) return false
        // Original language is allowed unless the Sonarr preference is exactly "dubbed". This
        // includes the case where there is no connection.
        return arrConnections?.getSonarrConnection()?.getEffectiveAnimePreference() != "dubbed"
    }

    private fun getWatchlistItems(): List<CoordinatorWatchlistItem> {
        return watchlistService?.getItems() ?: emptyList()
    }

    // ------------------------------------------------------------------
    // Init
    // ------------------------------------------------------------------
    init {
        seedFromHistory()
        seedFromCloudKit()
        // Save on a normal (non-kill) shutdown: catches a debounced write that never
        // fired before the process exited.
        Runtime.getRuntime().addShutdownHook(Thread { flushDedupCacheIfDirty() })
    }

    // ------------------------------------------------------------------
    // Destination claims (collision-safe claim-before-move)
    // ------------------------------------------------------------------
    private val destinationClaims = HashMap<String, RenameSource>()

    // Suspends until dedup seeding has completed. Callers must be in a coroutine.
    suspend fun waitForSeeding() {
        val deferred: CompletableDeferred<Unit>
        // The waiter is registered under the same lock that sets seedingComplete, so it cannot
        // miss the release. The await happens outside the lock.
        synchronized(lock) {
            if (seedingComplete) return
            deferred = CompletableDeferred()
            seedingContinuations.add(deferred)
        }
        deferred.await()
    }

    private fun seedFromHistory() {
        try {
            if (getDedupCacheURL().exists()) {
                val cache = DedupCache.fromJson(JSONObject(getDedupCacheURL().readText()))
                for (path in cache.outputPaths) recordOutputPath(path)
                // restore a formerly pruned legacy filename set only if it has not expired
                val now = System.currentTimeMillis()
                // A cache with no stored expiry gets a full LEGACY_OUTPUT_LIFETIME_MS counted from
                // this load, so the clock restarts from now.
                val expiry = cache.legacyExpiry ?: (now + LEGACY_OUTPUT_LIFETIME_MS)
                // An empty filename set is never restored, which keeps legacyOutputExpiry null
                // when there is nothing to expire.
                if (expiry > now && cache.outputFilenames.isNotEmpty()) {
                    legacyOutputFilenames = cache.outputFilenames.toMutableSet()
                    legacyOutputExpiry = expiry
                }
            }
        } catch (_: Exception) {}

        // supplement from local rename records
        for (record in history.records.value.flatten()) {
            val outNorm = record.newURL.absoluteFile.normalize().path
            recordOutputPath(outNorm)
        }
    }

    private fun seedFromCloudKit() {
        // Mark seeding as complete and release every waiter.
        scope.launch {
            // The flag is set and the waiters are released in one locked step. Any later
            // waitForSeeding call then returns at once.
            val (outputCount, legacyCount) = synchronized(lock) {
                seedingComplete = true
                for (c in seedingContinuations) c.complete(Unit)
                seedingContinuations.clear()
                historicalOutputPaths.size to legacyOutputFilenames.size
            }
            AppLogger.info("Dedup seeding complete: $outputCount output paths, $legacyCount output names from an older cache")
        }
    }

    private fun persistDedupCache() {
        val snapshot: DedupCache
        synchronized(lock) {
            // prune an expired legacy filename set on write
            val expiry = legacyOutputExpiry
            // An expired legacy set is dropped before the snapshot is taken, so it is never
            // written back.
            if (expiry != null && expiry <= System.currentTimeMillis()) {
                legacyOutputFilenames = mutableSetOf()
                legacyOutputExpiry = null
            }
            val expiryCopy = legacyOutputExpiry
            snapshot = DedupCache(
                outputPaths = historicalOutputPaths.toList(),
                outputFilenames = legacyOutputFilenames.toSet(),
                legacyExpiry = if (legacyOutputFilenames.isEmpty()) null else expiryCopy,
            )
        }
        // Serializing and writing happen outside the lock, so file I/O never blocks isProcessed or
        // markInFlight. Failures are swallowed, and the in-memory index stays authoritative.
        try {
            val json = snapshot.toJson().toString()
            SwiftCodable.writeAtomically(getDedupCacheURL(), json)
        } catch (_: Exception) {}
    }

    // ------------------------------------------------------------------
    // Tracking
    // ------------------------------------------------------------------
    fun isProcessed(url: File): Boolean = synchronized(lock) {
        // The checks run in a fixed order: in-flight files first, then originals, then known
        // outputs, then legacy names. Each hit triggers its own handler.
        if (processedURLs.contains(url)) return true
        // This uses the same absolute, normalized form as seeding and markInFlight, so all three
        // compare equal paths.
        val path = url.absoluteFile.normalize().path
        if (processedOriginalPaths.contains(path)) {
            // The follow-up work is launched rather than called directly, so it does not run while
            // the lock is held.
            scope.launch { handleAlreadyProcessedOriginal(url) }
            return true
        }
        if (historicalOutputPaths.contains(path)) {
            scope.launch { handleAlreadyProcessedOutput(url) }
            return true
        }
        // Legacy cache compatibility: old cache entries only hold output filenames. A match
        // migrates the entry to its full path so it is matched by exact path from now on.
        if (legacyOutputFilenames.remove(url.name)) {
            // Migrating the entry changes the cache on disk, so a debounced write is scheduled.
            // This runs while the lock is held, as the Locked suffix requires.
            recordOutputPath(path)
            scheduleDedupPersistLocked()
            scope.launch { handleLegacyOutputHit(url) }
            return true
        }
        false
    }

    // Claim a file into the in-flight set. Returns true only if it was NOT already there,
    // so the caller can skip a file another task has already claimed.
    fun markInFlight(url: File): Boolean = synchronized(lock) {
        val isNew = !processedURLs.contains(url)
        if (isNew) {
            // A new set is assigned instead of mutating the old one. A caller already holding
            // processedURLs keeps an unchanged snapshot.
            processedURLs = processedURLs + url
            processedOriginalPaths.add(url.absoluteFile.normalize().path)
        }
        isNew
    }

    private fun scheduleDedupPersistLocked() {
        dedupCacheDirty = true
        // Each call cancels the pending write and restarts the one-second delay. A burst of
        // changes therefore ends in a single write.
        dedupPersistTask?.cancel()
        dedupPersistTask = scope.launch {
            delay(1000)
            persistDedupCache()
            // The dirty flag is cleared only after the write runs. A cancelled task leaves it set
            // for the shutdown hook.
            synchronized(lock) { dedupCacheDirty = false }
        }
    }

}

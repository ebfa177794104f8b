package ai.zallavel.core.rename

import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.media.plex.PostImportMonitoring
import ai.zallavel.core.pipeline.WatchlistStatus
import ai.zallavel.core.settings.DuplicateFileHandlingPolicy
import ai.zallavel.core.settings.SettingsStore
import java.io.File
import java.nio.file.Files
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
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
    var watchlistService: CoordinatorWatchlistServiceSeam? = null,
    var arrConnections: CoordinatorArrConnectionSettingsSeam? = null,
    private val radarrService: CoordinatorRadarrServiceSeam? = null,
    private val sonarrService: CoordinatorSonarrServiceSeam? = null,
    private val plexService: PlexServiceSeam? = null,
    var statusPollingService: StatusPollingServiceSeam? = null,
    var pipelineStatusEngine: PipelineStatusEngineSeam? = null,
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
        return arrConnections?.realRadarrConnection
    }

    private fun getRealSonarrConnection(): CoordinatorSonarrConnection? {
        if (sonarrService == null) return null
        return arrConnections?.realSonarrConnection
    }

    private fun getEffectiveAnimeAllowOriginalLanguage(): Boolean {
        if (!settings.animeAllowOriginalLanguage) return false
        // Original language is allowed unless the Sonarr preference is exactly "dubbed". This
        // includes the case where there is no connection.
        return arrConnections?.sonarrConnection?.effectiveAnimePreference != "dubbed"
    }

    private fun getWatchlistItems(): List<CoordinatorWatchlistItem> {
        return watchlistService?.items ?: emptyList()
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
            scope.launch { logSkipOriginalProcessed(url) }
            return true
        }
        if (historicalOutputPaths.contains(path)) {
            scope.launch { logSkipAlreadyPlaced(url) }
            return true
        }
        // Legacy cache compatibility: old cache entries only hold output filenames. A match
        // migrates the entry to its full path so it is matched by exact path from now on.
        if (legacyOutputFilenames.remove(url.name)) {
            // Migrating the entry changes the cache on disk, so a debounced write is scheduled.
            // This runs while the lock is held, as the Locked suffix requires.
            recordOutputPath(path)
            scheduleDedupPersistLocked()
            scope.launch { logSkipOlderCacheOutput(url) }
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


    fun markProcessed(url: File, originalURL: File? = null) {
        // Snapshot the threshold-check under the lock; run purgeStale() only
        // after unlocking (its per-file exists() probes would otherwise block
        // every concurrent caller waiting on the lock).
        val overCap = synchronized(lock) {
            // The set is replaced, not mutated, so anyone holding the previous Set reference never
            // sees it change.
            processedURLs = processedURLs + url
            // Paths are made absolute and normalized so the same file reached through different
            // relative paths dedups to one entry.
            recordOutputPath(url.absoluteFile.normalize().path)
            originalURL?.let {
                processedOriginalPaths.add(it.absoluteFile.normalize().path)
            }
            // Every mark is one dedup entry; persisting is scheduled so
            // bursts coalesce into one write.
            scheduleDedupPersistLocked()
            // Above 10000 entries, the cap check triggers a purge of entries whose files no longer
            // exist; a purge that removes nothing leaves the set over the cap, so every later mark
            // purges again.
            processedURLs.size > maxProcessedURLs
        }
        if (overCap) purgeStale()
    }

    /**
     * Synchronously flush the dedup cache if dirty, cancelling any pending
     * scheduled write first.
     */
    fun flushDedupCacheIfDirty() {
        val dirty: Boolean
        synchronized(lock) {
            // The pending write is cancelled before the flag is read, so the scheduled task cannot
            // write concurrently with the synchronous persist below.
            dedupPersistTask?.cancel()
            dedupPersistTask = null
            dirty = dedupCacheDirty
        }
        // The persist runs outside the lock so slow I/O doesn't block markProcessed; a mark
        // landing mid-write is then cleared as dirty at line 55 without being in this write.
        if (dirty) {
            persistDedupCache()
            synchronized(lock) { dedupCacheDirty = false }
        }
    }

    fun unmark(url: File) {
        synchronized(lock) {
            processedURLs = processedURLs - url
            // Only the original-path entry equal to this url is dropped; an original recorded
            // under a different source path stays.
            processedOriginalPaths.remove(url.absoluteFile.normalize().path)
        }
    }

    fun purgeStale() {
        synchronized(lock) {
            // exists() runs for every entry while holding the lock, so a large set stalls other
            // callers for the whole scan.
            val stale = processedURLs.filter { !it.exists() }.toSet()
            processedURLs = processedURLs - stale
        }
    }

    /**
     * True if this result should be treated as anime for this decision: either
     * the parse says so, or the watchlist item with the matched TMDB id is anime.
     */
    fun effectiveIsAnime(result: RenamerResult): Boolean {
        // A parsed anime flag wins outright; the watchlist is consulted only to upgrade a
        // non-anime parse.
        if (result.isAnime) return true
        // The first watchlist item with this TMDB id decides, whatever its media type, so a
        // non-anime item sharing the id returns false.
        val item = getWatchlistItems().firstOrNull {
            it.tmdbId == result.chosenMatch.id
        } ?: return false
        return item.mediaType == MediaType.anime
    }

    /**
     * The media type this decision should be treated as: anime when
     * [effectiveIsAnime] says so, otherwise the parsed media type.
     */
    fun effectiveMediaType(result: RenamerResult): MediaType =
        if (effectiveIsAnime(result)) MediaType.anime else result.parsedInfo.mediaType

    /**
     * Detect a language mismatch for the result's audio languages.
     *
     * Returns null when there is no mismatch. Otherwise returns the mismatch
     * info, with `allUndetermined = true` when audio languages were reported
     * but every one of them is undetermined ("und" or blank).
     */
    fun checkLanguageMismatch(result: RenamerResult): LanguageMismatchInfo? {
        val isAnime = effectiveIsAnime(result)
        if (!RenamerCoordinator.detectLanguageMismatch(
            audioLanguages = result.audioLanguages,
            isAnime = isAnime,
            preferredLanguage = settings.preferredAudioLanguage,
            animeAllowOriginal = getEffectiveAnimeAllowOriginalLanguage(),
            originalLanguage = result.chosenMatch.originalLanguage,
            allowOriginalForForeignShows = settings.allowOriginalLanguageForForeignShows
        )) return null
        val meaningfulLangs = result.audioLanguages
            .map { RenamerCoordinator.normalizeLanguageCode(it) }
            .filter { it != "und" && it.isNotEmpty() }
        // Blank or "und" codes are dropped after normalizing. An empty input list is not
        // all-undetermined: ["und", ""] gives true, [] gives false.
        val allUndetermined = meaningfulLangs.isEmpty() && result.audioLanguages.isNotEmpty()
        return LanguageMismatchInfo(
            detectedLanguages = result.audioLanguages,
            preferredLanguage = settings.preferredAudioLanguage,
            allUndetermined = allUndetermined,
            mediaType = effectiveMediaType(result),
            tmdbId = result.chosenMatch.id
        )
    }

    /**
     * Single entry point for removing a language-mismatched file. Leaves it in
     * place when no replacement can be requested; otherwise removes it and
     * tells Radarr/Sonarr to blocklist it and search for a replacement.
     */
    suspend fun handleLanguageMismatch(
        info: LanguageMismatchInfo,
        result: RenamerResult,
        fileURL: File
    ): LanguageMismatchOutcome {
        val filename = fileURL.name
        AppLogger.warning("Language mismatch for '$filename'", "RP.1")

        // Resolve tracked state first. The route decision knows whether a
        // replacement can be requested; if it can't, the file stays put.
        // Removing it would leave nothing to watch AND nothing fetching another,
        // which is strictly worse than a wrong-language file.
        val watchlistItem = getWatchlistItems().firstOrNull {
            // Matching on TMDB id alone could hit a movie and a show sharing a number;
            // sharesTMDBNumbering keeps the lookup within one id space.
            it.tmdbId == info.tmdbId && it.mediaType.sharesTMDBNumbering(info.mediaType)
        }
        val route = replacementRoute(result, info.mediaType, watchlistItem)

        if (route is ReplacementRoute.Unavailable) {
            AppLogger.warning(
                "Wrong-language release '$filename' left in place: ${route.reason}, " +
                "so removing it would leave nothing to watch and nothing " +
                "fetching another."
            )
            return LanguageMismatchOutcome.Kept(reason = route.reason)
        }

        // Removal happens only after a usable route exists, so a deleted file always has a
        // replacement request behind it.
        val removal = removeUnplayableFile(fileURL)
        // A null removal means the file is still present, so nothing is blocklisted or searched;
        // asking for a replacement would leave two copies once it arrives.
        if (removal == null) {
            AppLogger.error(
                "Wrong-language release '$filename' could not be removed, so it has NOT been " +
                "blocklisted and no replacement was requested. The file is still in place."
            )
            return LanguageMismatchOutcome.RemovalFailed
        }

        return when (route) {
            is ReplacementRoute.Movie -> try {
                // The Movie route is only produced when a Radarr replacement can be requested; the
                // Unavailable early return above keeps the file otherwise, so the non-null
                // assertion relies on replacementRoute never yielding Movie without radarrService.
                val blocklisted = radarrService!!.blocklistAndSearch(route.tmdbId, route.connection)
                LanguageMismatchOutcome.Removed(
                    how = removal.userDescription,
                    blocklistedIn = if (blocklisted) "Radarr" else null
                )
            } catch (e: Exception) {
                AppLogger.error(
                    "Radarr blocklist failed for TMDB ${route.tmdbId}: ${desc(e)}"
                )
                // The file is already gone at this point, so a failed blocklist still reports
                // Removed, just with no blocklister named.
                LanguageMismatchOutcome.Removed(how = removal.userDescription, blocklistedIn = null)
            }
            is ReplacementRoute.Episode -> try {
                val blocklisted = sonarrService!!.blocklistAndSearchEpisode(
                    route.sonarrId, route.season, route.episode, route.connection
                )
                if (blocklisted) {
                    AppLogger.info(
                        "Sonarr blocklisted wrong-language release '$filename' and is searching for another"
                    )
                } else {
                    AppLogger.warning(
                        "Sonarr could not blocklist wrong-language release '$filename'; " +
                        "a replacement search was still requested"
                    )
                }
                LanguageMismatchOutcome.Removed(
                    how = removal.userDescription,
                    blocklistedIn = if (blocklisted) "Sonarr" else null
                )
            } catch (e: Exception) {
                AppLogger.error(
                    "Sonarr blocklist failed for '$filename': ${desc(e)}"
                )
                LanguageMismatchOutcome.Removed(how = removal.userDescription, blocklistedIn = null)
            }
            // Unreachable: the early return above already handled it.
            is ReplacementRoute.Unavailable -> LanguageMismatchOutcome.Kept(reason = route.reason)
        }
    }


    // ── Destination Claims ────────────────────────────────────────────────────────

    internal suspend fun claimDestination(newURL: File, source: RenameSource): String {
        // The claim key is the destination directory plus the base name without extension, so
        // "Show.mkv" and "Show.srt" in one folder compete for the same claim.
        val normalizedDest = newURL.absoluteFile.normalize()
        val destDir = normalizedDest.parentFile
        val destBase = newURL.nameWithoutExtension
        val claim = File(destDir, destBase).path

        // A reconciler never waits. It fails at once with RenameClaimError if any source,
        // including another reconciler, already holds the key.
        if (source == RenameSource.reconciler) {
            synchronized(lock) {
                if (destinationClaims[claim] != null) {
                    throw RenameClaimError(claim)
                }
                destinationClaims[claim] = source
            }
            return claim
        }

        // Non-reconciler: wait up to 120 seconds if reconciler holds it
        var waitSteps = 0
        while (true) {
            synchronized(lock) {
                // The counter counts 500 ms polls, not seconds, so 240 polls is about 120 seconds.
                // After that, the caller takes the claim even though the reconciler still holds
                // it.
                if (destinationClaims[claim] == RenameSource.reconciler && waitSteps < CLAIM_WAIT_STEPS) {
                    return@synchronized
                }
                // This also overwrites a claim held by another non-reconciler source, because only
                // reconciler claims make the caller wait.
                destinationClaims[claim] = source
                return claim
            }
            delay(CLAIM_WAIT_MS)
            waitSteps++
        }
    }

    internal fun releaseDestination(claim: String, source: RenameSource) {
        synchronized(lock) {
            // A claim is removed only if the stored source still matches. A reconciler whose claim
            // was taken over after the timeout therefore does not remove the new holder's entry.
            if (destinationClaims[claim] == source) {
                destinationClaims.remove(claim)
            }
        }
    }

    // ── Apply Rename ──────────────────────────────────────────────────────────────

    suspend fun applyRename(initialResult: RenamerResult, source: RenameSource): RenameRecord {
        // Both paths are made absolute and normalized first, so relative or "."/".." spellings of
        // the same file count as a no-op.
        val isNoOp = initialResult.originalURL.absoluteFile.normalize() == initialResult.newURL.absoluteFile.normalize()

        // Nothing is moved for a no-op rename, so no destination claim is needed
        if (isNoOp) {
            return applyRenameClaimed(initialResult, source, isNoOpRename = true)
        }

        val claim = claimDestination(initialResult.newURL, source)
        // The finally block releases the claim even when the rename throws or the coroutine is
        // cancelled.
        try {
            return applyRenameClaimed(initialResult, source, isNoOpRename = false)
        } finally {
            releaseDestination(claim, source)
        }
    }

    private suspend fun applyRenameClaimed(
        initialResult: RenamerResult,
        source: RenameSource,
        isNoOpRename: Boolean,
    ): RenameRecord {
        var result = initialResult

        if (!isNoOpRename) {
            val isAutomatic = source.isAutomatic
            // Automatic sources cannot keep both copies. KEEP_BOTH is treated as REPLACE_IF_LARGER
            // for them.
            val policy = if (isAutomatic && settings.duplicateFileHandlingPolicy == DuplicateFileHandlingPolicy.KEEP_BOTH) {
                DuplicateFileHandlingPolicy.REPLACE_IF_LARGER
            } else {
                settings.duplicateFileHandlingPolicy
            }

            val effectiveIsAnime = effectiveIsAnime(result)
            // A preferred audio language is passed only for anime when original-language audio is
            // not allowed. Otherwise it is null.
            val preferredLanguage = if (effectiveIsAnime && !getEffectiveAnimeAllowOriginalLanguage()) {
                settings.preferredAudioLanguage
            } else {
                null
            }

            val newURL = engine.applyRename(result, policy, isAutomatic, preferredLanguage)
            // The engine may return a different path than requested, so later steps use the
            // returned URL.
            result = result.copy(newURL = newURL)
        }

        markProcessed(result.newURL, result.originalURL)

        val record = RenameRecord(
            original = result.originalURL,
            new = result.newURL,
            tmdbId = result.chosenMatch.id,
        )

        val mediaType = effectiveMediaType(result)

        // Record statistics
        val statsTitle = if (mediaType == MediaType.series || mediaType == MediaType.anime) {
            result.chosenMatch.title
        } else null
        statistics.recordRename(
            mediaType = mediaType,
            seriesName = statsTitle,
            episodeCount = 1,
            wasSuccessful = true,
        )
        statistics.recordRenameHistoryEntry(result.originalURL.name, result.newURL.name, mediaType)

        // Plex hook for movies (non-no-op only)
        if (mediaType == MediaType.movie && !isNoOpRename) {
            // The path and service are copied into locals before launching, so the coroutine uses
            // these values.
            val capturedPath = result.newURL.path
            val capturedPlex = plexService
            if (capturedPlex != null) {
                scope.launch {
                    scanLibraryFor(capturedPlex, capturedPath)
                }
            }
        }

        // Post-rename watchlist + unmonitor
        val capturedResult = result
        val capturedType = mediaType
        // This runs for no-op renames too, unlike the Plex hook.
        scope.launch {
            postRenameWatchlistAndUnmonitor(capturedResult, capturedType, source)
        }

        // Auto-subtitle wiring
        val isForeignSubtitleFallbackNeeded = settings.foreignLanguageSubtitleFallback &&
            result.chosenMatch.originalLanguage?.lowercase()
                ?.takeIf { it.isNotEmpty() }
                ?.let { it != settings.preferredAudioLanguage.lowercase() } == true

        if (subtitleService != null && (settings.autoDownloadSubtitles || isForeignSubtitleFallbackNeeded)) {
            val capturedId = result.chosenMatch.id
            val capturedTitle = result.chosenMatch.title
            val parsedInfo = result.parsedInfo
            // Settings are read now, so a later settings change does not affect this download.
            val capturedSubLang = settings.subtitleLanguage
            val capturedSub = subtitleService
            val capturedNewURL = result.newURL
            val isEpisodic = mediaType == MediaType.series || mediaType == MediaType.anime
            // Original season and episode numbers take priority over parsed ones. Movies get null
            // for both.
            val capturedSeason = if (isEpisodic) parsedInfo.originalSeason ?: parsedInfo.season else null
            val capturedEpisode = if (isEpisodic) parsedInfo.originalEpisode ?: parsedInfo.episode else null

            scope.launch(Dispatchers.IO) {
                downloadSubtitleFor(
                    subtitles = capturedSub,
                    tmdbId = capturedId,
                    season = capturedSeason,
                    episode = capturedEpisode,
                    title = capturedTitle,
                    mediaFileURL = capturedNewURL,
                    lang = capturedSubLang,
                )
            }
        }

        return record
    }

    private suspend fun postRenameWatchlistAndUnmonitor(
        result: RenamerResult,
        mediaType: MediaType,
        source: RenameSource,
    ) {
        val tmdbId = result.chosenMatch.id
        val parsed = result.parsedInfo

        AppLogger.debug("Post-rename side effects starting for '${result.chosenMatch.title}' (tmdbId=$tmdbId, mediaType=$mediaType, source=$source)")

        // Automatic sources go through the playability check and item linking; manual sources only
        // link the renamed file through the watchlist service, if one is set.
        if (source.isAutomatic) {
            val preSkip = rejectIfUnplayable(result, mediaType)
            // An automatic rename rejected as unplayable stops here, so it is neither linked to a
            // watchlist item nor unmonitored in any arr.
            if (preSkip != null) return
            linkToWatchlistItem(result)
        } else {
            watchlistService?.linkRenamedFile(tmdbId, mediaType, parsed)
        }

        when (mediaType) {
            MediaType.movie -> unmonitorInRadarr(tmdbId)
            MediaType.series, MediaType.anime -> unmonitorEpisodeInSonarr(tmdbId, parsed)
            else -> AppLogger.debug("Post-rename unmonitor: mediaType '$mediaType' is not movie/series/anime — skipping unmonitor")
        }
    }

    /**
     * Unmonitors the renamed movie in Radarr, using the matching watchlist item's
     * [CoordinatorWatchlistItem.radarrId].
     *
     * Scenarios:
     * - **Cached radarrId**: gate-decided via
     *   shouldUnmonitor(unmonitorAfterPlex, upgradeExistingFiles).
     *   When the gate returns false, the item is only marked unmonitored internally;
     *   otherwise the movie is unmonitored in Radarr and then marked.
     * - **API-lookup fallback** (radarrId null): resolves the ID via [resolveRadarrId],
     *   then proceeds with the same gate-based logic. If lookup fails, skips.
     * - **Radarr not available**: logs a warning and skips.
     */
    private suspend fun unmonitorInRadarr(
        tmdbId: Int,
    ) {
        val movieItems = getWatchlistItems()
            .filter { it.tmdbId == tmdbId && it.mediaType.sharesTMDBNumbering(MediaType.movie) }
        val item = movieItems.firstOrNull()

        if (item == null) {
            AppLogger.info("Post-rename unmonitor: no watchlist item found for tmdbId=$tmdbId — skipping Radarr unmonitor (item may have been removed)")
            return
        }

        // Without a watchlist service nothing can be resolved or marked, so the method returns
        // quietly, without the warning logged below.
        val service = watchlistService ?: return
        val rs = radarrService
        val conn = getRealRadarrConnection()
        if (rs != null && conn != null && conn.isConnected) {
            val rid = item.radarrId
            if (rid == null) {
                // No cached ID: resolve it via API lookup
                AppLogger.debug("Post-rename unmonitor: '${item.title}' has no cached radarrId — attempting API lookup")
                // The resolved ID is used for this call only; whether it is stored on the item
                // depends on resolveRadarrId.
                val resolvedRid = service.resolveRadarrId(item)
                if (resolvedRid == null) {
                    AppLogger.info("Post-rename unmonitor: '${item.title}' (tmdbId=$tmdbId) has no cached radarrId and API lookup failed — skipping Radarr unmonitor")
                    return
                }
                AppLogger.info("Post-rename unmonitor: resolved Radarr ID $resolvedRid for '${item.title}' via API lookup")

                // When the gate says no, Radarr is left untouched but the item is still marked, so
                // it is not retried on each rename.
                if (!PostImportMonitoring.shouldUnmonitor(conn.unmonitorAfterPlex, conn.upgradeExistingFiles)) {
                    service.markAsArrUnmonitored(item, resolvedRid)
                    AppLogger.info("Post-rename unmonitor: '${item.title}' marked internally as unmonitored (unmonitorAfterPlex disabled, radarrId=$resolvedRid)")
                } else {
                    // On failure the item is not marked unmonitored, so a later rename of the same
                    // movie will try Radarr again.
                    try {
                        rs.unmonitorMovie(resolvedRid, conn)
                        service.markAsArrUnmonitored(item, resolvedRid)
                        AppLogger.info("Post-rename unmonitor: successfully unmonitored '${item.title}' in Radarr (ID: $resolvedRid)")
                    } catch (e: Exception) {
                        // Keyed on the Radarr ID, so repeated failures for the same movie log one
                        // warning, not one per rename.
                        AppLogger.warningOnce(
                            "unmonitor-radarr-$resolvedRid",
                            "Post-rename unmonitor: failed to unmonitor '${item.title}' in Radarr (ID: $resolvedRid): ${desc(e)}",
                        )
                    }
                }
                // Returns so the cached-ID path below is not run a second time with a null ID.
                return
            }

            if (!PostImportMonitoring.shouldUnmonitor(conn.unmonitorAfterPlex, conn.upgradeExistingFiles)) {
                service.markAsArrUnmonitored(item, rid)
                AppLogger.info("Post-rename unmonitor: '${item.title}' marked internally as unmonitored (unmonitorAfterPlex disabled, radarrId=${rid})")
            } else {
                try {
                    rs.unmonitorMovie(rid, conn)
                    service.markAsArrUnmonitored(item, rid)
                    AppLogger.info("Post-rename unmonitor: successfully unmonitored '${item.title}' in Radarr (ID: $rid)")
                } catch (e: Exception) {
                    AppLogger.warningOnce(
                        "unmonitor-radarr-$rid",
                        "Post-rename unmonitor: failed to unmonitor '${item.title}' in Radarr (ID: $rid): ${desc(e)}",
                    )
                }
            }
        } else {
            // The connection is fetched again only to report which condition failed.
            val hasConn: Boolean = getRealRadarrConnection() != null
            val connected: Boolean = getRealRadarrConnection()?.isConnected ?: false
            AppLogger.warning("Post-rename unmonitor: Radarr not available for '${item.title}' (hasConnection=${hasConn}, isConnected=${connected}) — skipping")
        }
    }


    /**
     * Unmonitors the renamed episode in Sonarr, using the Sonarr ID stored in the watchlist item.
     * Failures are logged once per series/episode and not rethrown.
     */
    private suspend fun unmonitorEpisodeInSonarr(tmdbId: Int, parsedInfo: ParsedInfo) {
        // Without both services this method does nothing.
        val watchlist = watchlistService ?: return
        val sonarr = sonarrService ?: return

        // Look up the watchlist item to get the stored Sonarr ID
        val item = getWatchlistItems().find {
            // This matches any media type that shares series TMDB numbering, not only an exact
            // series type.
            it.tmdbId == tmdbId && it.mediaType.sharesTMDBNumbering(MediaType.series)
        } ?: return

        val sonarrId = item.sonarrId ?: return

        // Get Sonarr connection for the targeted API call
        val sonarrConnection = getRealSonarrConnection() ?: return
        if (!sonarrConnection.isConnected) return

        // If season or episode is missing, nothing is marked and the item remains pending.
        val season = parsedInfo.season ?: return
        val episode = parsedInfo.episode ?: return

        // Check via the shared utility whether the episode should be unmonitored
        if (!PostImportMonitoring.shouldUnmonitor(
            unmonitorAfterPlex = sonarrConnection.unmonitorAfterPlex,
            upgradesEnabled = sonarrConnection.upgradeExistingFiles
        )) {
            // Mark as processed without calling Sonarr
            watchlist.markAsArrUnmonitored(item, sonarrId)
            // When unmonitoring is turned off, the item is marked just as after a successful call,
            // so it is not picked up again.
            return
        }

        // Sonarr uses the pre-remap numbering: prefer originalSeason/originalEpisode
        // when available, falling back to season/episode otherwise.
        val sonarrSeason = parsedInfo.originalSeason ?: season
        val sonarrEpisode = parsedInfo.originalEpisode ?: episode

        try {
            sonarr.unmonitorEpisode(sonarrId, sonarrSeason, sonarrEpisode, sonarrConnection)
            // Mark as processed only on successful API response
            watchlist.markAsArrUnmonitored(item, sonarrId)
            // Logs only when a remap changed the numbers, e.g. Sonarr S01E13 against TMDB S02E01.
            if (sonarrSeason != season || sonarrEpisode != episode) {
                AppLogger.debug("Sonarr unmonitor used pre-remap S${twoDigits(sonarrSeason)}E${twoDigits(sonarrEpisode)} (TMDB: S${twoDigits(season)}E${twoDigits(episode)})")
            }
            return
        } catch (unmonitorError: Exception) {
            // The key holds the series ID and the pre-remap numbers, so repeated failures for one
            // episode log only once. The item stays unmarked, so a later rename can try again.
            AppLogger.warningOnce("unmonitor-sonarr-$sonarrId-S${sonarrSeason}E${sonarrEpisode}", "Post-rename unmonitor: failed to unmonitor S${twoDigits(sonarrSeason)}E${twoDigits(sonarrEpisode)} in Sonarr (series ID: $sonarrId): ${desc(unmonitorError)}")
        }
    }


    /**
     * Rejects the file outright when [audioHealthCheck] judges it unplayable, routing it to Sonarr or
     * Radarr to blocklist and find a replacement.
     *
     * @return a one-line reason describing what was found, or null when the file is left in place.
     */
    suspend fun rejectIfUnplayable(
        result: RenamerResult,
        mediaType: MediaType,
    ): String? {
        val fileURL = result.newURL
        val filename = fileURL.name

        // Without an audio check the verdict is Inconclusive, which never counts as a bad release,
        // so the file is always kept.
        val verdict = audioHealthCheck?.evaluate(fileURL)
            ?: AudioHealthVerdict.Inconclusive("no audio health check on this platform")

        if (!verdict.isBadRelease) {
            when (verdict) {
                is AudioHealthVerdict.Inconclusive ->
                    AppLogger.debug("Audio check skipped for '$filename': ${verdict.reason}")
                else ->
                    AppLogger.debug("Audio check passed for '$filename': ${verdict.summary}")
            }

            // Null tells the caller the file stays where it is and nothing was rejected.
            return null
        }

        // TMDB ids only mean one thing per media type, so the TV/movie branch has to be honoured when
        // looking the item up.
        val tmdbId = result.chosenMatch.id
        // A missing watchlist item is allowed: the replacement route is still worked out, and only
        // the watchlist event and the movie re-grab intent are skipped.
        val watchlistItem = getWatchlistItems().find { it.tmdbId == tmdbId && it.mediaType.sharesTMDBNumbering(mediaType) }

        val route = replacementRoute(result, mediaType, watchlistItem)

        // Nothing would fetch another copy, so trashing the file would only destroy it. Leave it in place.
        if (route is ReplacementRoute.Unavailable) {
            AppLogger.warning(
                "Unplayable release '$filename' — ${verdict.summary}. Leaving it in place: ${route.reason}, so trashing it would destroy the only copy without anything fetching another.",
            )

            return null
        }

        AppLogger.warning("Unplayable release '$filename' — ${verdict.summary}. Trashing, blocklisting and searching for a replacement.")

        // Remove the file before asking Sonarr/Radarr to replace it.
        val removal = removeUnplayableFile(fileURL)

        // The file could not be removed: neither blocklist it nor request a replacement.
        if (removal == null) {
            AppLogger.error(
                "Unplayable release '$filename' could not be removed, so it has NOT been blocklisted and no replacement was requested. The file is still in the library and will still play silent.",
            )

            return null
        }

        // The file is only unmarked once removal has succeeded; a failed removal returns earlier
        // with the mark intact.
        unmark(fileURL)

        // These steps run before the blocklist call, so Plex gating and the re-grab intent are in
        // place before a new release can arrive.
        when (route) {
            is ReplacementRoute.Episode ->
                statusPollingService?.suspendPlexGateForReplacement(route.sonarrId, route.season, route.episode)

            is ReplacementRoute.Movie ->
                watchlistItem?.let { watchlistService?.openReGrabIntentForRejectedRelease(it) }

            is ReplacementRoute.Unavailable -> Unit
        }

        var replaced = false

        // Route is Movie or Episode here, since Unavailable returned earlier; the Unavailable
        // branches only keep the when exhaustive.
        when (route) {
            is ReplacementRoute.Movie ->
                try {
                    // A failure is logged instead of thrown, because the file is already gone and
                    // the event below still has to report it.
                    radarrService!!.blocklistAndSearch(route.tmdbId, route.connection)

                    // Set only after the call returns, so a thrown exception leaves replaced false
                    // and the event says no replacement was requested.
                    replaced = true
                } catch (e: Exception) {
                    AppLogger.error("Radarr blocklist failed for unplayable '$filename': ${desc(e)}")
                }

            is ReplacementRoute.Episode ->
                try {
                    sonarrService!!.blocklistAndSearchEpisode(route.sonarrId, route.season, route.episode, route.connection)

                    replaced = true
                } catch (e: Exception) {
                    AppLogger.error("Sonarr blocklist failed for unplayable '$filename': ${desc(e)}")
                }

            is ReplacementRoute.Unavailable -> Unit
        }

        watchlistItem?.let { item ->
            val season = result.parsedInfo.season
            val episode = result.parsedInfo.episode
            // The tag needs both season and episode; for a movie, or an episode with a missing
            // number, it is null and the message leaves it blank.
            val episodeTag = if (season != null && episode != null) episodeTagOf(season, episode) else null
            // Both fragments carry their own leading punctuation so they join directly onto the
            // removal description.
            val outcome = if (replaced) " and a different release is being searched for." else ", but a replacement could not be requested — Sonarr or Radarr was unreachable."

            pipelineStatusEngine?.emitEvent(
                item, RenamePipelineEventType.error,
                message = "${item.title} ${episodeTag ?: ""}: the release had no usable audio, so it was ${removal.userDescription}$outcome",
                severity = RenamePipelineSeverity.warning,
                episodeTag = RenameSome(episodeTag),
                episodeTitle = RenameSome(result.chosenMatch.title),
            )
        }

        // The summary is returned even when the blocklist call failed, because the file has
        // already been removed either way.
        return verdict.summary
    }




    // removeUnplayableFile.

    /**
     * Removes a file that will not play, so it stays out of the library.
     *
     * Trash is the first choice. Where trashing fails, the file is moved inside its own folder,
     * under a hidden name, where it stays recoverable.
     *
     * Returns null only when neither was possible, and after logging why, so the caller knows the
     * file is still in the library and still needs removing by hand.
     */
    private suspend fun removeUnplayableFile(fileURL: File): UnplayableRemoval? {
        val fileName = fileURL.name
        if (!fileURL.exists()) {
            // Already gone: nothing to remove, so report it as trashed.
            return UnplayableRemoval.Trashed
        }
        // A file with no parent falls back to itself as the folder whose access is checked and
        // later released.
        val libraryFolder = (fileURL.absoluteFile.parentFile ?: fileURL.absoluteFile)
        val accessState = CoordinatorFolderAccess.hasAccess(settings, libraryFolder, false)
        try {
            if (!accessState) {
                // Attempt it anyway; the warning explains a refusal if one follows.
                AppLogger.warning(
                    "No folder access granted covers '$fileName'. Removing it is likely to be refused; " +
                        "re-select the library folder in Settings if it is."
                )
            }
            return try {
                trasher.trashItem(fileURL)
                AppLogger.info("Trashed unplayable file: $fileName")
                UnplayableRemoval.Trashed
            } catch (exception: Exception) {
                // Trashing failed: set the file aside in its own folder instead.
                AppLogger.warning(
                    "Could not trash unplayable file '$fileName': ${desc(exception)}. Setting it aside in place instead."
                )
                val setAsideURL = setAsideURL(fileURL)
                try {
                    // Files.move without REPLACE_EXISTING throws if the target exists; the random
                    // id in setAsideURL keeps that from happening in practice.
                    Files.move(fileURL.toPath(), setAsideURL.toPath())
                    AppLogger.info("Set aside unplayable file, recoverable at: ${setAsideURL.path}")
                    UnplayableRemoval.SetAside(setAsideURL)
                } catch (setAsideException: Exception) {
                    AppLogger.error("Could not set aside unplayable file '$fileName' either: ${desc(setAsideException)}")
                    // Returning from inside the catch still runs the finally block, so folder
                    // access is released on this path too.
                    return null
                }
            }
        } finally {
            // Release the folder access when it was granted.
            if (accessState) {
                CoordinatorFolderAccess.stopAccessingIfNeeded(settings, libraryFolder)
            }
        }
    }

    /**
     * Picks where a replacement for the file must be requested: Radarr for a movie, Sonarr for an
     * episode, or the reason neither is possible.
     */
    private suspend fun replacementRoute(
        result: RenamerResult,
        mediaType: MediaType,
        watchlistItem: CoordinatorWatchlistItem?
    ): ReplacementRoute {
        val tmdbId = result.chosenMatch.id
        return when (mediaType) {
            MediaType.movie -> {
                val connection =
                    getRealRadarrConnection() ?: return ReplacementRoute.Unavailable("Radarr is not configured")
                // The force unwrap assumes radarrService is set whenever a Radarr connection
                // exists; a null service would throw here.
                val blocker = movieReplacementBlocker(radarrService!!, tmdbId, connection)
                // A non-null blocker from Radarr turns into an Unavailable route with its text,
                // which takes precedence over requesting the movie.
                blocker?.let { ReplacementRoute.Unavailable(it) }
                    ?: ReplacementRoute.Movie(tmdbId, connection)
            }
            else -> {
                val connection =
                    getRealSonarrConnection() ?: return ReplacementRoute.Unavailable("Sonarr is not configured")
                // A watchlist item's stored Sonarr id wins, and only without one is Sonarr itself
                // searched by TMDB id.
                val seriesId = watchlistItem?.sonarrId
                    ?: try {
                        sonarrService?.findSeriesId(tmdbId, connection)
                    } catch (exception: Exception) {
                        null
                    }
                if (seriesId == null) {
                    // Without a Sonarr series id there is nothing to ask for a replacement.
                    val reason =
                        if (watchlistItem != null) "'${watchlistItem.title}' has no resolved Sonarr series id"
                        else "no watchlist item or Sonarr series matches TMDB id $tmdbId"
                    ReplacementRoute.Unavailable(reason)
                } else {
                    // Prefer the original season and episode numbers over the normalised ones.
                    val season = result.parsedInfo.originalSeason ?: result.parsedInfo.season
                    val episode = result.parsedInfo.originalEpisode ?: result.parsedInfo.episode
                    if (season != null && episode != null) {
                        ReplacementRoute.Episode(seriesId, season, episode, connection)
                    } else {
                        ReplacementRoute.Unavailable("the filename yielded no season and episode number")
                    }
                }
            }
        }
    }




    /** Links a rename result to its watchlist item: resolves the Plex rating key,
     *  announces TV episodes that land on an already organized item, and moves
     *  the item to `organized`. */
    private suspend fun linkToWatchlistItem(renamerResult: RenamerResult) {
        val tmdbId = renamerResult.chosenMatch.id
        val watchlist = watchlistService ?: return
        val mediaType = effectiveMediaType(renamerResult)
        val matchingItem = watchlist.items.firstOrNull {
            // Matches on TMDB id only within media types that share TMDB numbering, since the same
            // id can mean different titles across types.
            it.tmdbId == tmdbId && it.mediaType.sharesTMDBNumbering(mediaType)
        } ?: return

        // Series and anime are both treated as TV; anything else follows the movie path.
        val isTv = matchingItem.mediaType == MediaType.series || matchingItem.mediaType == MediaType.anime
        // Movies are only linked while the item still waits for an import.
        if (!isTv && matchingItem.status !in WatchlistStatus.awaitingImport) return

        AppLogger.info(
            "Watchlist match found: '" + renamerResult.newURL.name +
                "' matches watchlist item '" + matchingItem.title + "'"
        )

        val parsed = renamerResult.parsedInfo
        val ps = parsed.season
        val pe = parsed.episode
        val epTag: RenameSome<String?>? = if (ps != null && pe != null) RenameSome(episodeTagOf(ps, pe)) else null
        val pt = parsed.episodeTitle
        // An empty episode title is wrapped as an explicit null rather than left absent, so the
        // update clears any earlier title.
        val epTitle: RenameSome<String?> = if (pt != null && pt.isNotEmpty()) RenameSome(pt) else RenameSome(null)
        val tmdbEp = parsed.tmdbEpisodeNumber
        val tmdbEpTag: RenameSome<String?>? = if (ps != null && tmdbEp != null) RenameSome(episodeTagOf(ps, tmdbEp)) else null

        var plexRatingKey: String? = null
        // A TV result without both season and episode gets no rating key.
        if (isTv && ps != null && pe != null) {
            plexRatingKey = resolveEpisodeRatingKey(tmdbId, matchingItem.title, matchingItem.year, ps, pe)
        } else if (!isTv) {
            plexRatingKey = resolveMovieRatingKey(
                tmdbId,
                matchingItem.title,
                matchingItem.year,
                renamerResult.newURL.name,
            )
            val key = plexRatingKey
            if (key != null) {
                // Only movies get their Plex match corrected, and only once a rating key was
                // found.
                correctPlexMatch(matchingItem, key, tmdbId)
            }
        }

        // An organized TV item is not moved again; each further episode is announced as an event
        // instead.
        if (isTv && matchingItem.status == WatchlistStatus.organized) {
            val tag = epTag?.value
            if (tag != null && ps != null && pe != null) {
                // A repeat of a tag Plex already knows, or a replacement Sonarr requested, counts
                // as a file swap and is not announced again.
                if (PlexEpisodeLedger.isReplacementImport(
                        watchlist.knownPlexEpisodeTags(matchingItem),
                        tag,
                        statusPollingService?.isReplacementRequested(matchingItem.sonarrId, ps, pe) ?: false,
                    )
                ) {
                    AppLogger.info(
                        matchingItem.title + " " + tag +
                            " was already announced; this import replaced the file, so no new Ready to Watch"
                    )
                    return
                }
            }
            pipelineStatusEngine?.emitEvent(
                matchingItem,
                RenamePipelineEventType.statusChanged,
                WatchlistStatus.processing,
                WatchlistStatus.organized,
                matchingItem.title + " " + (epTag?.value ?: "") + " is ready to be watched",
                RenamePipelineSeverity.info,
                epTag,
                epTitle,
                plexRatingKey,
                tmdbEpTag,
            )
            recordAnnouncementIfConfirmed(matchingItem, epTag, plexRatingKey)
            return
        }

        if (plexRatingKey != null) {
            watchlist.markAsAvailableInPlex(matchingItem)
        } else if (matchingItem.status != WatchlistStatus.organized) {
            placedFileLedger?.record(matchingItem.id, matchingItem.mediaType, renamerResult.newURL.path)
        }

        if (matchingItem.status == WatchlistStatus.organized) return
        watchlist.updateItemStatus(
            matchingItem,
            WatchlistStatus.organized,
            episodeTag = epTag,
            episodeTitle = epTitle,
            tmdbEpisodeTag = tmdbEpTag,
            plexRatingKey = plexRatingKey,
        )

        // The first TV episode is recorded only after the status update, so the announcement
        // follows the transition.
        if (isTv) {
            recordAnnouncementIfConfirmed(matchingItem, epTag, plexRatingKey)
        }
    }


    /**
     * Records the episode as announced only when both a Plex rating key and an episode tag are
     * present; otherwise it does nothing.
     */
    private fun recordAnnouncementIfConfirmed(
        item: CoordinatorWatchlistItem,
        epTag: RenameSome<String?>?,
        plexRatingKey: String?
    ) {
        plexRatingKey ?: return
        val tag = epTag?.value ?: return
        watchlistService?.recordAnnouncedPlexEpisode(item, tag)
    }

    // Best-effort Plex rating key resolution for an episode: polls Plex up to 6 times,
    // 5 seconds apart, and returns null when Plex is unavailable or the episode never
    // shows up with a rating key.
    private suspend fun resolveEpisodeRatingKey(tmdbId: Int, title: String, year: Int?, season: Int, episode: Int): String? {
        val plex = plexService ?: return null
        if (!plex.isConnected()) return null
        val epTag = episodeTagOf(season, episode)
        repeat(6) { attempt ->
            val match = plex.isEpisodeInPlex(title, year, tmdbId, season, episode)
            // Only the entry with the exact requested season and episode counts; a null episode
            // list yields no key.
            val key = match.episodes
                ?.firstOrNull { it.seasonNumber == season && it.episodeNumber == episode }
                ?.ratingKey
            // A match with a null or empty rating key counts as not found and is retried.
            if (match.found && !key.isNullOrEmpty()) {
                AppLogger.info("Plex ratingKey resolved for $title $epTag: $key (attempt ${attempt + 1}/6)")
                return key
            }
            // No wait follows the last attempt, so the longest run is five 5-second delays, about
            // 25 seconds, before giving up.
            if (attempt < 5) {
                delay(5_000)
            }
        }
        AppLogger.info("Plex ratingKey not yet available for $title $epTag after 6 attempts — notification will proceed without it")
        return null
    }

    // Verify Plex matched the rating key to the expected TMDB id, and re-match it when Plex
    // decided on a different title. Best-effort: returns quietly when Plex isn't configured
    // or the match was already correct.
    private suspend fun correctPlexMatch(item: CoordinatorWatchlistItem, ratingKey: String, tmdbId: Int) {
        val plex = plexService ?: return
        val correction = plex.correctMatch(
            ratingKey,
            tmdbId,
            // The announcement's own year is passed along for the re-match.
            item.year
        )
        // A null wasMismatched is treated like false, so nothing is logged or emitted.
        if (correction.wasMismatched != true) return
        AppLogger.warning(
            "Plex match check: '${item.title}' (tmdb:$tmdbId) ratingKey $ratingKey " +
                "was matched to another title — re-match: $correction"
        )
        // Record the correction as a pipeline event so the rename timeline shows it.
        val note = PlacedFileWatchdog.rematchNote(item.title, correction) ?: return
        pipelineStatusEngine?.emitEvent(
            item = item,
            type = RenamePipelineEventType.info,
            message = note,
            severity = if (correction.isCorrected) RenamePipelineSeverity.info else RenamePipelineSeverity.warning
        )
    }

    // Best-effort Plex ratingKey resolution for a movie. Same shape as
    // resolveEpisodeRatingKey: up to 6 attempts, 5 seconds apart, null when Plex is
    // unavailable or the movie is never found with a rating key.
    private suspend fun resolveMovieRatingKey(tmdbId: Int, title: String, year: Int?, fileName: String? = null): String? {
        val plex = plexService ?: return null
        if (!plex.isConnected()) return null
        // The "?" is only for log text; the real nullable year is still passed to Plex.
        val yearText = year?.toString() ?: "?"
        repeat(6) { attempt ->
            val match = plex.isMovieInPlex(title, year, tmdbId, fileName)
            val key = match.ratingKey
            if (match.found && !key.isNullOrEmpty()) {
                AppLogger.info("Plex ratingKey resolved for $title ($yearText): $key (attempt ${attempt + 1}/6)")
                return key
            }
            if (attempt < 5) {
                delay(5_000)
            }
        }
        AppLogger.info("Plex ratingKey not yet available for $title ($yearText) after 6 attempts — Plex reconciliation will backfill")
        return null
    }

    // Where a replacement comes from: a Radarr movie, a Sonarr episode, or nowhere (with a reason).
    private sealed class ReplacementRoute {
        class Movie(
            val tmdbId: Int,
            val connection: CoordinatorRadarrConnection,
        ) : ReplacementRoute()

        class Episode(
            val sonarrId: Int,
            val season: Int,
            val episode: Int,
            val connection: CoordinatorSonarrConnection,
        ) : ReplacementRoute()

        /**
         * The reason is carried along so a file that cannot be routed can still be reported.
         */
        class Unavailable(
            val reason: String,
        ) : ReplacementRoute()
    }

    // How an unplayable file was removed, with a user-facing description of the removal.
    private sealed class UnplayableRemoval {
        data object Trashed : UnplayableRemoval()
        data class SetAside(
            val url: File,
        ) : UnplayableRemoval()

        /**
         * The getter exhausts the sealed subclasses, so adding a removal kind fails to compile
         * until it gets a description here.
         */
        val userDescription: String
            get() =
                when (this) {
                    Trashed -> "moved to the trash"
                    is SetAside -> "set aside"
                }
    }
}

/**
 * 240 steps of 500 ms gives 120,000 ms, two minutes of waiting.
 */
const val CLAIM_WAIT_STEPS = 240
const val CLAIM_WAIT_MS = 500L

/**
 * Locale.ROOT keeps ASCII digits; values above 99 are not truncated.
 */
internal fun twoDigits(n: Int): String = String.format(Locale.ROOT, "%02d", n)

/**
 * Season 1, episode 5 gives "S01E05".
 */
internal fun episodeTagOf(season: Int, episode: Int): String =
    "S${twoDigits(season)}E${twoDigits(episode)}"

// Error message, or the error's string form when it has no message.
internal fun desc(error: Throwable): String = error.message ?: error.toString()

// Precondition for replacing an existing Radarr movie file. Asks Radarr
// whether its catalogue holds the movie with this TMDB id.
// Returns null when replacement is allowed, otherwise one sentence saying
// why not. Fail-closed: any error while asking Radarr blocks replacement.
suspend fun movieReplacementBlocker(
    radarr: CoordinatorRadarrServiceSeam,
    tmdbId: Int,
    connection: CoordinatorRadarrConnection,
): String? = try {
    if (radarr.holdsMovie(tmdbId, connection)) {
        null  // owned
    } else {
        "Radarr does not hold a movie with TMDB id $tmdbId"
    }
} catch (e: CancellationException) {
    // Rethrown so coroutine cancellation is not turned into a blocker message.
    throw e
} catch (e: Exception) {
    "Radarr could not be asked about TMDB id $tmdbId: ${e.message}"
}

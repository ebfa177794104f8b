package ai.zallavel.core.pipeline.polling

import ai.zallavel.core.arr.DownloadCompletionLedger
import ai.zallavel.core.arr.LanguageProfile
import ai.zallavel.core.arr.QualityProfile
import ai.zallavel.core.arr.RadarrQueueItem
import ai.zallavel.core.arr.RadarrService
import ai.zallavel.core.arr.ReGrabWindows
import ai.zallavel.core.arr.RootFolder
import ai.zallavel.core.arr.SonarrRelease
import ai.zallavel.core.arr.SonarrSeries
import ai.zallavel.core.arr.SonarrQueueItem
import ai.zallavel.core.arr.SonarrService
import ai.zallavel.core.arr.StallBudget
import ai.zallavel.core.arr.StallCount
import ai.zallavel.core.arr.StallLedger
import ai.zallavel.core.arr.SwiftDate
import ai.zallavel.core.identity.KeyValueStore
import ai.zallavel.core.media.ActiveMediaServerStore
import ai.zallavel.core.media.jellyfin.JellyfinLibraryService
import ai.zallavel.core.media.jellyfin.MediaLibraryKeys
import ai.zallavel.core.media.mdblist.MDBListService
import ai.zallavel.core.media.plex.PlexEpisodeInfo
import ai.zallavel.core.media.plex.PlexService
import ai.zallavel.core.notifications.NotificationCenterService
import ai.zallavel.core.pipeline.DeviceStateCloudKitManager
import ai.zallavel.core.pipeline.DownloadProgress
import ai.zallavel.core.pipeline.GenericFileCache
import ai.zallavel.core.pipeline.PipelineHousehold
import ai.zallavel.core.pipeline.PipelineStatusEngine
import ai.zallavel.core.pipeline.TMDBOriginalLanguages
import ai.zallavel.core.pipeline.WatchlistCloudKitManager
import ai.zallavel.core.pipeline.WatchlistItem
import ai.zallavel.core.pipeline.watchlist.WatchlistService
import ai.zallavel.core.rename.StatusPollingServiceSeam
import ai.zallavel.core.server.EpisodeSearchRequestServerClient
import ai.zallavel.core.server.RenameHistoryServerClient
import ai.zallavel.core.server.WatchedStatusServerClient
import ai.zallavel.core.settings.SettingsStore
import ai.zallavel.core.tmdb.TMDBClientProtocol
import ai.zallavel.core.watcher.WatcherArrQueue
import ai.zallavel.core.watcher.WatcherArrQueueRow
import ai.zallavel.core.watcher.WatcherArrQueueSkipper
import java.io.File
import java.time.Instant
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import okhttp3.OkHttpClient
import org.json.JSONArray
import org.json.JSONObject

/**
 * Watches Radarr, Sonarr and the media servers and moves watchlist items along the pipeline.
 *
 * The work lives in the `StatusPolling*.kt` extension files; this class holds what they share:
 * the services they call, the state one cycle hands to the next, and the caches that survive a
 * restart. The loop that drives them ([start], [stop], [pollSoon]) is in StatusPollingLoop.kt.
 *
 * [watchlistService] holds this service too (it calls [pollSoon] and [markLastGrabAsFailed]), so
 * the start builds the watchlist service first and hands this one to it afterwards.
 */
class StatusPollingService(
    val watchlistService: WatchlistService,
    val radarrService: RadarrService,
    val sonarrService: SonarrService,
    val plexService: PlexService,
    val jellyfinLibraryService: JellyfinLibraryService,
    val mdbListService: MDBListService,
    val deviceStateCloudKitManager: DeviceStateCloudKitManager,
    val watchlistCloudKitManager: WatchlistCloudKitManager,
    val pipelineEngine: PipelineStatusEngine,
    val householdManager: PipelineHousehold,
    val episodeSearchRequestServerClient: EpisodeSearchRequestServerClient,
    val watchedStatusServerClient: WatchedStatusServerClient,
    val renameHistoryServerClient: RenameHistoryServerClient,
    val notificationCenterService: NotificationCenterService,
    val activeMediaServerStore: ActiveMediaServerStore,
    /** Null until TMDB is configured; the start sets it with the watchlist service's. */
    var tmdbClient: TMDBClientProtocol?,
    val settings: SettingsStore,
    val defaults: KeyValueStore,
    val originalLanguages: TMDBOriginalLanguages,
    /** Folder of the persisted caches (release candidates, backoff, stall budget, Plex gate...). */
    cacheDirectory: File,
    val scope: CoroutineScope,
    /** The clock every rule reads; tests move it instead of sleeping. */
    var clock: () -> Instant = { Instant.now() },
) : StatusPollingServiceSeam, WatcherArrQueueSkipper {

    // Every time read in polling goes through here, so replacing clock moves all thresholds
    // together.
    fun now(): Instant = clock()

    /** Remembers which downloads were seen finished, so a moved download can be settled. */
    val completionLedger = DownloadCompletionLedger(File(cacheDirectory, DownloadCompletionLedger.FILENAME))

    /** The reachability probe answers within seconds, unlike the Arr clients' long search timeouts. */
    val reachabilitySession: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .callTimeout(15, TimeUnit.SECONDS)
        .build()

    // Read through on each access, so keys changed in the watchlist service show up here at once.
    val mediaLibraryKeys: MediaLibraryKeys
        get() = watchlistService.mediaLibraryKeys

    // MARK: - Tunables (seconds)

    /** Poll interval while something is in flight (see effectivePollingInterval). */
    var activePollingInterval: Double = 30.0
    /** Poll interval when nothing is in flight. */
    var idlePollingInterval: Double = 300.0
    /** Quality profiles, root folders and the anime release profile are re-read hourly. */
    var configSyncInterval: Double = 3600.0
    /** A failed download is searched again at most this many times before the item is marked failed. */
    var maxDownloadFailedRetries: Int = 3
    /** How long smart grabs pause after Radarr could not be reached. */
    var connectionCooldownDuration: Double = 300.0
    /** Radarr runs its own search when a movie is added; the smart grab waits this long after the status change. */
    var radarrSmartGrabDelay: Double = 300.0
    /** A download stalled this long is removed. */
    var stalledThreshold: Double = 3600.0
    /** A transfer still incomplete in the client after this long is removed. */
    var incompleteThreshold: Double = 86400.0

    // MARK: - Loop state (StatusPollingLoop.kt)

    internal val wakeSignal = Channel<Unit>(Channel.CONFLATED)
    // Null or inactive means start() may launch a new loop.
    internal var loopJob: Job? = null
    // Not persisted, so the first tick after a restart always runs the config sync and the hourly
    // library work.
    internal var lastConfigSync: Instant? = null

    // MARK: - Cycle state

    var polling: Boolean = false
    var lastPollDate: Instant? = null
    var smartGrabsThisCycle: Int = 0
    var timeoutProbesThisCycle: Int = 0
    var loggedInvalidTransitions: Set<String> = emptySet()
    var downloadFailedRetriedThisCycle: Set<String> = emptySet()
    var downloadFailedSkipLoggedThisCycle: Set<String> = emptySet()
    var radarrReachable: Boolean = true
    var sonarrReachable: Boolean = true
    /** Set when a first library sync suppressed event saves; the loop lifts the suppression after the next poll. */
    var clearCloudKitSuppressionAfterNextPoll: Boolean = false
    var activeDownloads: List<DownloadProgress> = emptyList()

    // MARK: - Circuit breakers (handed to recordServiceFailure/Success as property references)

    var radarrConsecutiveFailures: Int = 0
    var sonarrConsecutiveFailures: Int = 0
    var radarrCircuitOpenUntil: Instant? = null
    var sonarrCircuitOpenUntil: Instant? = null

    // MARK: - Smart grab

    var knownReleaseCandidates: Map<String, Set<String>> = emptyMap()
    var releaseCandidatesDirty: Boolean = false
    var zeroResultBackoff: Map<String, BackoffEntry> = emptyMap()
    var backoffDirty: Boolean = false
    var smartGrabServerErrors: Map<String, ServerErrorEntry> = emptyMap()
    var lastRadarrSmartGrabErrors: Map<String, String> = emptyMap()
    var lastSonarrGrabErrors: Map<String, String> = emptyMap()
    var lastRadarrSmartGrabConnectionError: String? = null
    // DISTANT_PAST means no cooldown: now() is always after it, so the first grab check passes.
    var radarrConnectionCooldownUntil: Instant = DISTANT_PAST
    var grabClientCooldownUntil: Instant = DISTANT_PAST
    var consecutiveGrabClientFailures: Int = 0
    var hasNotifiedGrabClientFailure: Boolean = false
    var failedReleaseTitles: Map<String, Set<String>> = emptyMap()
    var failedReleaseGUIDs: Map<String, Set<String>> = emptyMap()
    var lastGrabbedReleaseTitle: Map<String, String> = emptyMap()
    var lastGrabbedReleaseGUID: Map<String, String> = emptyMap()
    var consecutiveDeadGrabs: Map<String, DeadGrabEntry> = emptyMap()
    var availabilityFallbackFailures: Map<String, Int> = emptyMap()
    var radarrNoCandidatesTitles: List<String> = emptyList()
    var sonarrNoViableTitles: List<String> = emptyList()

    // MARK: - History

    var processedRadarrHistoryIds: Set<Int> = emptySet()
    // These two sets live in the key-value store as JSON arrays (see loadSet/persistSet), not in
    // the cache directory.
    var processedSonarrHistoryIds: Set<Int> = emptySet()
    var historyIdsDirty: Boolean = false
    var organizedCooldownTimestamps: Map<String, Instant> = emptyMap()

    // MARK: - Queue and stalls

    var stalledRemovalCount: Map<String, StallCount> = emptyMap()
    var stalledDownloadLedger: Map<String, Instant> = emptyMap()
    var unimportableFirstSeen: Map<String, Instant> = emptyMap()
    /** Also changed by the removal follow-ups (RadarrRemovalFollowUp, SonarrRemovalFollowUp). */
    var lastSearchTriggerDate: Map<String, Instant> = emptyMap()
    var lastPlacementBackfillAt: Map<String, Instant> = emptyMap()
    var stallFollowUpIdleReported: Boolean = false

    // MARK: - Episode requests

    var transientEpisodeRequestFailures: Map<String, Int> = emptyMap()
    var heldForSonarrEpisodes: Map<String, Int> = emptyMap()
    var deliveredEpisodeRequests: Set<String> = emptySet()
    var episodeSearchFollowUps: Set<String> = emptySet()
    var seasonSearchFallbacksInFlight: Set<String> = emptySet()
    var staleFileRecordRetried: Set<String> = emptySet()
    var unresolvableRequestIDs: Set<String> = emptySet()
    var lastEpisodeSearchPollError: String? = null
    var lastEpisodeRequestActivity: Instant? = null

    // MARK: - Plex / Jellyfin episode gate

    var plexConfirmedTimestamps: Map<String, Instant> = emptyMap()
    var plexConfirmedEpisodes: Set<String> = emptySet()
    var reGrabWindows: ReGrabWindows = ReGrabWindows()
    var plexEpisodeCache: Map<String, List<PlexEpisodeInfo>> = emptyMap()
    var plexShowRatingKeys: Map<Int, String> = emptyMap()
    var plexUnmonitorFailures: Map<String, Int> = emptyMap()
    var sonarrSeriesForGateCache: SonarrSeriesGateCache? = null
    var missingSearchedEpisodes: Map<String, Instant> = emptyMap()

    // MARK: - Library sync and protection

    var radarrProtectionActive: Boolean = false
    var sonarrProtectionActive: Boolean = false
    var librarySyncProtectionActive: Boolean = false
    var librarySyncProtectionDismissed: Boolean = false
    var hasNotifiedLibrarySyncProtection: Boolean = false
    var isRestoringToServers: Boolean = false
    var protectedItems: List<WatchlistItem> = emptyList()
    var protectedItemCount: Int = 0
    var restoreProgress: Double = 0.0
    var restoreErrors: List<RestoreError> = emptyList()
    var confirmedNonAnimeTmdbIds: Set<Int> = emptySet()
    var lastEnforcedLanguageFormat: String? = null
    var loggedNoTvdbIdItems: Set<UUID> = emptySet()
    var unresolvableArrIdItems: Set<UUID> = emptySet()
    var unmonitorFailureCounts: Map<UUID, Int> = emptyMap()
    var plexSweepFailureCount: Map<UUID, Int> = emptyMap()
    var cachedRadarrProfiles: CachedRadarrProfiles? = null
    var cachedSonarrProfiles: CachedSonarrProfiles? = null
    var didEnsureRadarrBlockedFormats: Boolean = false
    var didEnsureSonarrBlockedFormats: Boolean = false
    var radarrBlockedFormatPasses: Int = 0
    var sonarrBlockedFormatPasses: Int = 0

    // MARK: - Persisted caches

    val releaseCandidatesCache = GenericFileCache<Map<String, List<String>>>(
        cacheDirectory, "releaseCandidatesV1.json", scope,
        { map -> JSONObject(map.mapValues { JSONArray(it.value) }).toString() },
        { text -> JSONObject(text).let { o -> o.keySet().associateWith { k -> o.getJSONArray(k).strings() } } },
    )
    // A missing or unreadable date decodes to DISTANT_PAST (see instant()), so the entry reads as
    // old rather than failing the load.
    val zeroResultBackoffCache = GenericFileCache<Map<String, BackoffEntry>>(
        cacheDirectory, "zeroResultBackoffV1.json", scope,
        { map -> encodeMap(map) { JSONObject().put("count", it.count).put("lastCheck", SwiftDate.encode(it.lastCheck)) } },
        { text -> decodeMap(text) { o -> BackoffEntry(o.getInt("count"), o.instant("lastCheck")) } },
    )
    val serverErrorCache = GenericFileCache<Map<String, ServerErrorEntry>>(
        cacheDirectory, "smartGrabServerErrorsV1.json", scope,
        { map -> encodeMap(map) { JSONObject().put("count", it.count).put("lastError", SwiftDate.encode(it.lastError)) } },
        { text -> decodeMap(text) { o -> ServerErrorEntry(o.getInt("count"), o.instant("lastError")) } },
    )
    // Persisted as StallEntry and converted to StallCount on load.
    val stalledRemovalBudgetCache = GenericFileCache<Map<String, StallEntry>>(
        cacheDirectory, "stalledRemovalBudgetV1.json", scope,
        { map -> encodeMap(map) { JSONObject().put("count", it.count).put("lastSeen", SwiftDate.encode(it.lastSeen)) } },
        { text -> decodeMap(text) { o -> StallEntry(o.getInt("count"), o.instant("lastSeen")) } },
    )
    val stalledDownloadLedgerCache = instantMapCache(cacheDirectory, "stalledDownloadLedgerV1.json")
    val unimportableFirstSeenCache = instantMapCache(cacheDirectory, "unimportableFirstSeenV1.json")
    // Only the timestamps are written; the confirmed set is rebuilt from their keys on load.
    val plexConfirmedEpisodesCache = GenericFileCache<PlexConfirmedEpisodesCache>(
        cacheDirectory, "plexConfirmedEpisodesV1.json", scope,
        { cache -> JSONObject().put("timestamps", encodeInstants(cache.timestamps)).toString() },
        { text -> PlexConfirmedEpisodesCache(decodeInstants(JSONObject(text).getJSONObject("timestamps"))) },
    )
    val reGrabWindowCache = GenericFileCache<ReGrabWindows>(
        cacheDirectory, "reGrabWindowsV1.json", scope,
        { it.toJson().toString() },
        { ReGrabWindows.fromJson(JSONObject(it)) },
    )
    /** Episode key to the ISO 8601 time its missing-episode search ran. */
    val missingSearchedEpisodesCache = GenericFileCache<Map<String, String>>(
        cacheDirectory, "missingSearchedEpisodesV1.json", scope,
        { JSONObject(it).toString() },
        { text -> JSONObject(text).let { o -> o.keySet().associateWith { k -> o.getString(k) } } },
    )

    // Kotlin runs initializers and init blocks in source order. Every cache above must be declared
    // before this block, or load() would run on an unset property.
    init {
        loadPersistedState()
    }

    /** Reads every cache and stored id set back, so a restart keeps the backoff, budgets and gates. */
    private fun loadPersistedState() {
        // Lists are turned back into sets; duplicate GUIDs in the file collapse.
        releaseCandidatesCache.load()?.let { cached -> knownReleaseCandidates = cached.mapValues { it.value.toSet() } }
        zeroResultBackoffCache.load()?.let { zeroResultBackoff = it }
        serverErrorCache.load()?.let { smartGrabServerErrors = it }
        stalledRemovalBudgetCache.load()?.let { cached ->
            val counts = cached.mapValues { StallCount(it.value.count, it.value.lastSeen) }
            // Pruned against the current clock on load, so entries that aged out while the app was
            // stopped are dropped.
            stalledRemovalCount = StallBudget.pruned(counts, now())
        }
        // Pruned on load, like the stall budget.
        stalledDownloadLedgerCache.load()?.let { stalledDownloadLedger = StallLedger.pruned(it, now()) }
        unimportableFirstSeenCache.load()?.let { unimportableFirstSeen = it }
        plexConfirmedEpisodesCache.load()?.let { cached ->
            plexConfirmedTimestamps = cached.timestamps
            plexConfirmedEpisodes = cached.timestamps.keys.toSet()
        }
        reGrabWindowCache.load()?.let { reGrabWindows = it }
        missingSearchedEpisodesCache.load()?.let { cached ->
            missingSearchedEpisodes = cached.mapNotNull { (key, text) ->
                runCatching { Instant.from(ISO8601.parse(text)) }.getOrNull()?.let { key to it }
            }.toMap()
        }
        // A missing key or unreadable JSON yields an empty set, so history ids are processed
        // again.
        processedRadarrHistoryIds = loadSet("processedRadarrHistoryIds", defaults)
        processedSonarrHistoryIds = loadSet("processedSonarrHistoryIds", defaults)
    }

    // Reads scope, a constructor parameter, so it is set before the cache properties call this.
    private fun instantMapCache(directory: File, filename: String) = GenericFileCache<Map<String, Instant>>(
        directory, filename, scope,
        { encodeInstants(it).toString() },
        { decodeInstants(JSONObject(it)) },
    )

    // MARK: - The watcher's RAR release skip: the queues of the connected Sonarr and Radarr

    override val sonarr: WatcherArrQueue?
        get() = watchlistService.watchlistSettings.realSonarrConnection?.takeIf { it.isConnected }?.let { connection ->
            object : WatcherArrQueue {
                // The getter builds a new adapter on each read and captures the connection as it
                // is then. It is null when Sonarr is missing or not connected.
                override suspend fun fetchQueue() = sonarrService.fetchQueue(connection)
                override suspend fun deleteQueueItem(row: WatcherArrQueueRow) =
                    sonarrService.deleteQueueItem(row as SonarrQueueItem, connection)
            }
        }

    // Same shape as the Sonarr adapter, bound to the connected Radarr.
    override val radarr: WatcherArrQueue?
        get() = watchlistService.watchlistSettings.realRadarrConnection?.takeIf { it.isConnected }?.let { connection ->
            object : WatcherArrQueue {
                override suspend fun fetchQueue() = radarrService.fetchQueue(connection)
                override suspend fun deleteQueueItem(row: WatcherArrQueueRow) =
                    radarrService.deleteQueueItem(row as RadarrQueueItem, connection)
            }
        }

    // MARK: - Re-grab window seam (rename)

    /** Rename is replacing this episode: hold the Plex gate open so the old file does not count. */
    override fun suspendPlexGateForReplacement(sonarrId: Int, season: Int, episode: Int) {
        // The key is built from sonarrId, season and episode, the same parts
        // isReplacementRequested checks.
        beginReGrabWindow(sonarrId, season, episode)
    }

    override fun isReplacementRequested(sonarrId: Int?, season: Int, episode: Int): Boolean {
        // With no Sonarr series there is no gate key, so no replacement can be open.
        if (sonarrId == null) {
            return false
        }
        return hasOpenReGrabWindow(plexGateKey(sonarrId, season, episode))
    }

    // MARK: - Nested types

    /** Zero-result backoff of one search key: how many empty checks in a row, and the last one. */
    data class BackoffEntry(val count: Int, val lastCheck: Instant)

    /** 5xx grab failures of one item, and when the last one happened. */
    data class ServerErrorEntry(val count: Int, val lastError: Instant)

    /** The persisted form of [StallCount]. */
    data class StallEntry(val count: Int, val lastSeen: Instant)

    /** Grabs of one item in a row that never became a download, and when the last one failed. */
    data class DeadGrabEntry(val count: Int, val lastFailure: Instant)

    // The persisted form of plexConfirmedTimestamps.
    data class PlexConfirmedEpisodesCache(val timestamps: Map<String, Instant>)

    /** All Sonarr series by id, read at [at], for the episode gate. */
    data class SonarrSeriesGateCache(val at: Instant, val series: Map<Int, SonarrSeries>)

    /** An item that could not be put back on its server, for the protection banner. */
    data class RestoreError(val item: WatchlistItem, val error: String)

    data class CachedRadarrProfiles(
        val profiles: List<QualityProfile>,
        val folders: List<RootFolder>,
        val fetchDate: Instant,
    )

    data class CachedSonarrProfiles(
        val profiles: List<QualityProfile>,
        val folders: List<RootFolder>,
        val languages: List<LanguageProfile>?,
        val fetchDate: Instant,
    )

    /**
     * What a season-pack attempt did. [episodeSearch] keeps the episode's interactive search
     * when one ran, so the outcome report can reuse it instead of searching again.
     */
    data class SeasonPackOutcome(val grabbed: Boolean, val episodeSearch: EpisodeSearch?) {
        data class EpisodeSearch(val episodeId: Int, val releases: List<SonarrRelease>)
    }

    companion object {
        /** The named key-value store the start hands in as [defaults]. */
        const val PREFERENCES_NAME = "zallavel.polling"

        /** The "never" date, the same value the device-state store uses for an unset date. */
        val DISTANT_PAST: Instant = DeviceStateCloudKitManager.DISTANT_PAST

        /**
         * ISO_INSTANT writes UTC with a trailing Z, for example 2000-01-01T00:00:00Z.
         */
        val ISO8601: DateTimeFormatter = DateTimeFormatter.ISO_INSTANT
        val ISO8601_UNIT: ChronoUnit = ChronoUnit.SECONDS

        /** How long a season search gets before the still-missing episodes are searched one by one. */
        val seasonSearchFallbackDelay: Long = 10 * 60 * 1000L

        /** A 32-to-64 character hex run standing alone: a hash, not a release name. */
        internal val hexHashRegex = Regex("(?i)^[0-9a-f]{32,64}$")
        /** A long unbroken base64 run, optionally padded. */
        internal val base64Regex = Regex("^[A-Za-z0-9+/]{24,}={0,2}$")
        /**
         * Not anchored: this finds an 8-4-4-4-12 UUID anywhere in a name.
         */
        internal val uuidHexRegex = Regex("(?i)[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")
        /**
         * Strips dots, whitespace, underscores and hyphens.
         */
        internal val separatorStripRegex = Regex("[.\\s_-]")
        /**
         * Anchored and needs at least one character, so an empty string never matches.
         */
        internal val pureHexRegex = Regex("(?i)^[0-9a-f]+$")
        /** S01 standing alone (not S01E02): a season pack. */
        internal val seasonPatternRegex = Regex("(?i)\\bS\\d{1,2}\\b(?![.\\s_-]?E\\d)")
        /**
         * Matches "Season 2" or "seasons.02", but not "Season 2 Episode 3" or "Season.2.E03".
         */
        internal val seasonWordRegex = Regex("(?i)\\bseasons?[.\\s_-]?\\d{1,2}\\b(?![.\\s_-]?(episode|ep|e)[.\\s_-]?\\d)")
        internal val completeSeasonRegex = Regex("(?i)\\b(complete[.\\s_-](series|season|seasons)|full[.\\s_-]season)\\b")
        /**
         * A whole token from 1900 to 2099.
         */
        internal val yearWordRegex = Regex("^(19|20)\\d{2}$")
        /** Words too common to tell one title from another. */
        internal val relevanceStopWords: Set<String> = setOf(
            "the", "and", "for", "from", "with", "les", "der", "die", "das", "und", "una", "los", "las",
            "del", "con", "movie", "film", "part",
        )

        /** Store [set] as a JSON array string under [key]. */
        fun persistSet(set: Set<Int>, key: String, defaults: KeyValueStore) {
            // Sorted so the same set always writes the same text.
            defaults.edit().putString(key, JSONArray(set.sorted()).toString()).commit()
        }

        internal fun loadSet(key: String, defaults: KeyValueStore): Set<Int> {
            // An absent key returns empty without parsing.
            val text = defaults.getString(key, null) ?: return emptySet()
            // Malformed JSON or a non-integer element gives an empty set, not an exception.
            return runCatching {
                val array = JSONArray(text)
                (0 until array.length()).map { array.getInt(it) }.toSet()
            }.getOrDefault(emptySet())
        }

        private fun JSONArray.strings(): List<String> = (0 until length()).map { getString(it) }

        /**
         * A missing key or a value SwiftDate cannot read becomes DISTANT_PAST.
         */
        private fun JSONObject.instant(key: String): Instant = SwiftDate.decode(opt(key)) ?: DISTANT_PAST

        private fun <T> encodeMap(map: Map<String, T>, encode: (T) -> JSONObject): String =
            JSONObject().also { o -> map.forEach { (k, v) -> o.put(k, encode(v)) } }.toString()

        private fun <T> decodeMap(text: String, decode: (JSONObject) -> T): Map<String, T> =
            JSONObject(text).let { o -> o.keySet().associateWith { decode(o.getJSONObject(it)) } }

        private fun encodeInstants(map: Map<String, Instant>): JSONObject =
            JSONObject().also { o -> map.forEach { (k, v) -> o.put(k, SwiftDate.encode(v)) } }

        private fun decodeInstants(o: JSONObject): Map<String, Instant> =
            o.keySet().mapNotNull { k -> SwiftDate.decode(o.opt(k))?.let { k to it } }.toMap()
    }
}

/** The key polling uses for an item in its per-item maps: the upper-case UUID. */
val WatchlistItem.uuidKey: String
    get() = id.toString().uppercase(Locale.ROOT)

/**
 * Duplicate items give one key.
 */
fun List<WatchlistItem>.uuidKeys(): Set<String> = mapTo(HashSet()) { it.uuidKey }

/** Ask the loop to run a cycle now instead of at the end of its interval. */
fun StatusPollingService.pollSoon() {
    // trySend on a conflated channel does not suspend and keeps only the latest signal, so bursts
    // wake the loop once.
    wakeSignal.trySend(Unit)
}

/**
 * The last release grabbed for [itemKey] never became a usable download: remember its title and
 * GUID so the smart grab skips it, and count the dead grab so the item cools down before the next
 * search.
 */
fun StatusPollingService.markLastGrabAsFailed(itemKey: String) {
    // The title moves from last-grabbed to failed only if a grab recorded one; otherwise no title
    // is added.
    lastGrabbedReleaseTitle[itemKey]?.let { title ->
        lastGrabbedReleaseTitle = lastGrabbedReleaseTitle - itemKey
        failedReleaseTitles = failedReleaseTitles + (itemKey to ((failedReleaseTitles[itemKey] ?: emptySet()) + title))
    }
    lastGrabbedReleaseGUID[itemKey]?.let { guid ->
        lastGrabbedReleaseGUID = lastGrabbedReleaseGUID - itemKey
        failedReleaseGUIDs = failedReleaseGUIDs + (itemKey to ((failedReleaseGUIDs[itemKey] ?: emptySet()) + guid))
    }
    // The streak counts up from 0. The third call stores count 3, which attemptSonarrSmartGrab
    // turns into a 3 * 600 = 1800 s wait.
    val dead = consecutiveDeadGrabs[itemKey]
    consecutiveDeadGrabs = consecutiveDeadGrabs +
        (itemKey to StatusPollingService.DeadGrabEntry((dead?.count ?: 0) + 1, now()))
}

/** The item imported: forget the releases that failed for it and its dead-grab streak. */
fun StatusPollingService.clearFailedReleases(itemKey: String) {
    // Also drops the last-grabbed entries, so a later markLastGrabAsFailed has nothing to move.
    failedReleaseTitles = failedReleaseTitles - itemKey
    failedReleaseGUIDs = failedReleaseGUIDs - itemKey
    lastGrabbedReleaseTitle = lastGrabbedReleaseTitle - itemKey
    lastGrabbedReleaseGUID = lastGrabbedReleaseGUID - itemKey
    consecutiveDeadGrabs = consecutiveDeadGrabs - itemKey
}

package ai.zallavel.core.pipeline.watchlist

import ai.zallavel.core.arr.RadarrService
import ai.zallavel.core.arr.SonarrService
import ai.zallavel.core.identity.KeyValueStore
import ai.zallavel.core.media.ActiveMediaServerStore
import ai.zallavel.core.media.jellyfin.MediaLibraryKeys
import ai.zallavel.core.media.mdblist.MDBListService
import ai.zallavel.core.media.plex.PlexIndexFingerprint
import ai.zallavel.core.media.plex.PlexRemovalTracker
import ai.zallavel.core.media.plex.PlexService
import ai.zallavel.core.media.plex.PlexTokenSync
import ai.zallavel.core.media.plex.PlexWatchHistoryService
import ai.zallavel.core.network.NetworkMonitor
import ai.zallavel.core.pipeline.DeviceStateCloudKitManager
import ai.zallavel.core.pipeline.GenericFileCache
import ai.zallavel.core.pipeline.PipelineHousehold
import ai.zallavel.core.pipeline.PipelineStatusEngine
import ai.zallavel.core.pipeline.PipelineWatchlistSettings
import ai.zallavel.core.pipeline.SearchingStateManager
import ai.zallavel.core.pipeline.WatchlistCloudKitManager
import ai.zallavel.core.pipeline.WatchlistItem
import ai.zallavel.core.pipeline.WatchlistStatus
import ai.zallavel.core.pipeline.polling.StatusPollingService
import ai.zallavel.core.pipeline.watchlist.knownPlexEpisodeTags as knownPlexEpisodeTagsOf
import ai.zallavel.core.pipeline.watchlist.linkRenamedFile as linkRenamedFileTo
import ai.zallavel.core.pipeline.watchlist.markAsArrUnmonitored as markItemArrUnmonitored
import ai.zallavel.core.pipeline.watchlist.markAsAvailableInPlex as markItemAvailableInPlex
import ai.zallavel.core.pipeline.watchlist.openReGrabIntentForRejectedRelease as openReGrabIntentFor
import ai.zallavel.core.pipeline.watchlist.recordAnnouncedPlexEpisode as recordAnnouncedPlexEpisodeFor
import ai.zallavel.core.pipeline.watchlist.resolveRadarrId as resolveRadarrIdFor
import ai.zallavel.core.pipeline.watchlist.updateItemStatus as updateStatusOf
import ai.zallavel.core.rename.CoordinatorWatchlistItem
import ai.zallavel.core.rename.CoordinatorWatchlistServiceSeam
import ai.zallavel.core.rename.MediaType
import ai.zallavel.core.rename.ParsedInfo
import ai.zallavel.core.rename.RenameSome
import ai.zallavel.core.rename.SwiftCodable
import ai.zallavel.core.rename.WatchlistServiceSeam
import ai.zallavel.core.server.PipelineEventServerClient
import ai.zallavel.core.server.WatchedStatusServerClient
import ai.zallavel.core.settings.SettingsStore
import ai.zallavel.core.tmdb.TMDBClientProtocol
import java.io.File
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * The watchlist: its items, their way through Radarr/Sonarr and Plex, and the state that keeps
 * that work from repeating itself across launches.
 *
 * The operations live as extension functions in the files beside this one (management, media
 * server integration, timers, reconciliation, failed deletions, demo data); this class holds what
 * they share. State that must survive a restart is written by those extensions under the keys read
 * back in `init`, so every field read here is one an extension persists.
 *
 * The status polling service holds this service and this service calls back into it (`pollSoon`,
 * the Jellyfin library, a failed grab), so the start sets [statusPollingService] once both exist.
 *
 * It is the watchlist the renamer and the folder watcher see through their seams; the seam members
 * hand on to the extensions of the same name.
 */
class WatchlistService(
    val household: PipelineHousehold,
    val watchlistSettings: PipelineWatchlistSettings,
    val cloudKitManager: WatchlistCloudKitManager,
    val deviceStateCloudKitManager: DeviceStateCloudKitManager,
    val pipelineEngine: PipelineStatusEngine,
    val pipelineEventServerClient: PipelineEventServerClient,
    val watchedStatusServerClient: WatchedStatusServerClient,
    val radarrService: RadarrService,
    val sonarrService: SonarrService,
    val mdblistService: MDBListService,
    val plexService: PlexService,
    val plexTokenSync: PlexTokenSync,
    val plexRemovalTracker: PlexRemovalTracker,
    val plexWatchHistoryService: PlexWatchHistoryService,
    val mediaLibraryKeys: MediaLibraryKeys,
    val activeMediaServerStore: ActiveMediaServerStore,
    val searchingStateManager: SearchingStateManager,
    val settings: SettingsStore,
    val networkMonitor: NetworkMonitor,
    val defaults: KeyValueStore,
    /** Folder for the two Plex episode caches, which grow too large for [defaults]. */
    cacheDirectory: File,
    val scope: CoroutineScope,
    /** Null until TMDB is configured; items are then failed with "TMDb client not configured". */
    var tmdbClient: TMDBClientProtocol? = null,
    /** Tells the user about items other members added; null sends nothing. */
    var watchlistNotifications: WatchlistNotifications? = null,
    /** The clock every age and backoff is measured with. */
    val now: () -> Instant = Instant::now,
) : CoordinatorWatchlistServiceSeam, WatchlistServiceSeam {
    /** Set by the start right after both services are built (each holds the other). */
    lateinit var statusPollingService: StatusPollingService

    // ── Items ────────────────────────────────────────────────────────────────────────────────

    /** Backing flow; mutateItemAtomically compare-and-sets it directly. */
    internal val _items = MutableStateFlow<List<WatchlistItem>>(emptyList())

    /** The items for observers (views, the activity feed). */
    val itemsFlow: StateFlow<List<WatchlistItem>> = _items.asStateFlow()

    /**
     * Reads and writes go straight to _items. A plain get, modify and set through this property
     * can lose a concurrent change. Assigning a list equal to the current one emits nothing to
     * itemsFlow.
     */
    override var items: List<WatchlistItem>
        get() = _items.value
        set(value) {
            _items.value = value
        }

    // ── Run state ────────────────────────────────────────────────────────────────────────────

    /** True while processWatchlistItem sends an item on; the retry timer skips a cycle then. */
    var processing: Boolean = false
    val isProcessing: Boolean get() = processing

    /** True while a full reload from the server runs; periodic sync skips its cycle then. */
    var isSyncing: Boolean = false

    var lastError: String? = null

    /** Message for the view when a removal the user asked to hear about failed. */
    var removalFailure: String? = null

    var radarrOnline: Boolean = true
    var sonarrOnline: Boolean = true

    /** Whether a real Radarr or Sonarr connection is up; without one retries have nowhere to go. */
    val hasAnyServerEnabled: Boolean
        get() = watchlistSettings.realRadarrConnection?.isConnected == true ||
            watchlistSettings.realSonarrConnection?.isConnected == true

    // ── Persisted state ──────────────────────────────────────────────────────────────────────

    /** Revert cycles per item uuid string; reset on forward progress. */
    var revertCycleCount: Map<String, Int> =
        decoded(KEY_REVERT_CYCLE_COUNT, WatchlistStateCodec::decodeStringIntMap) ?: emptyMap()

    /** Items removed locally whose server delete has not finished; periodic sync skips them. */
    var pendingDeletionIds: Set<UUID> =
        decoded(KEY_PENDING_DELETION_IDS, WatchlistStateCodec::decodeUUIDSet) ?: emptySet()
        set(value) {
            field = value
            // Assigning a new set is the only way to change it, so the flag is raised on every
            // change, including the assignment of an equal set.
            pendingDeletionDirty = true
        }
    var pendingDeletionDirty: Boolean = false

    /**
     * Persisted under KEY_RECENTLY_PROCESSED_ITEM_IDS; a missing or unreadable value starts empty.
     */
    var recentlyProcessedItemIds: Map<UUID, Instant> =
        decoded(KEY_RECENTLY_PROCESSED_ITEM_IDS, WatchlistStateCodec::decodeUUIDDateMap) ?: emptyMap()
        set(value) {
            field = value
            // Raised on every assignment, equal or not, like pendingDeletionDirty.
            recentlyProcessedDirty = true
        }
    var recentlyProcessedDirty: Boolean = false

    /** Items whose retries ran out, with when; the retry timer leaves them alone for 30 minutes. */
    var recentlyExhaustedItemIds: Map<UUID, Instant> =
        decoded(KEY_RECENTLY_EXHAUSTED_ITEM_IDS, WatchlistStateCodec::decodeUUIDDateMap) ?: emptyMap()
        set(value) {
            field = value
            // Raised on every assignment, equal or not, like pendingDeletionDirty.
            recentlyExhaustedDirty = true
        }
    var recentlyExhaustedDirty: Boolean = false

    /** Ids the retry timer is working on right now, so one item is never retried twice at once. */
    var retryInProgressIds: Set<UUID> = emptySet()

    /**
     * Read once at construction. Unlike the sets above, it has no dirty flag.
     */
    var absenceDismissedKeys: Set<String> =
        decoded(KEY_ABSENCE_DISMISSED, WatchlistStateCodec::decodeStringSet) ?: emptySet()

    /**
     * Malformed stored JSON gives an empty list here rather than an exception. A bad save
     * therefore loses the pending retries instead of failing construction.
     */
    var _failedDeletions: List<FailedArrDeletion> =
        decoded(KEY_FAILED_ARR_DELETIONS, FailedArrDeletion::decodeList) ?: emptyList()

    var _failedExternalDeletions: List<FailedExternalDeletion> =
        decoded(KEY_FAILED_EXTERNAL_DELETIONS, FailedExternalDeletion::decodeList) ?: emptyList()

    // ── Plex episode ledger ──────────────────────────────────────────────────────────────────

    val knownPlexEpisodesCache: GenericFileCache<Map<String, List<String>>> = GenericFileCache(
        cacheDirectory, "knownPlexEpisodes.json", scope,
        WatchlistServiceKnownPlexEpisodesCacheEncoder(WatchlistStateCodec),
        WatchlistServiceKnownPlexEpisodesCacheDecoder(WatchlistStateCodec),
    )

    /**
     * Both caches live under fixed file names in cacheDirectory, and a load that returns null is
     * taken as empty below. Loaded lists become sets, so a tag or id repeated in a file collapses
     * to one.
     */
    val plexEpisodeSyncedIdsCache: GenericFileCache<List<String>> = GenericFileCache(
        cacheDirectory, "plexEpisodesSyncedIds.json", scope,
        WatchlistServicePlexEpisodeSyncedIdsCacheEncoder(WatchlistStateCodec),
        WatchlistServicePlexEpisodeSyncedIdsCacheDecoder(WatchlistStateCodec),
    )

    /** Episode tags already announced, per item key and per tmdb key (see PlexEpisodeLedger). */
    val knownPlexEpisodes: MutableMap<String, Set<String>> =
        knownPlexEpisodesCache.load().orEmpty().mapValues { it.value.toSet() }.toMutableMap()

    /** Ids of items whose Plex episodes were seeded, so a first sync announces nothing. */
    var plexEpisodesSyncedIds: Set<String> = plexEpisodeSyncedIdsCache.load().orEmpty().toSet()
    var plexEpisodeDedupDirty: Boolean = false

    /** Per "tmdbId:maxSeason": whether TMDB numbers episodes continuously, and the offset. */
    val tmdbNumberingSchemeCache: MutableMap<String, Pair<Boolean, Int>> = mutableMapOf()

    val plexIndexFingerprint = PlexIndexFingerprint(defaults)

    // ── Timer bookkeeping ────────────────────────────────────────────────────────────────────

    var periodicSyncCycleCount: Int = 0
    var lastValidPlexIndexCount: Int = 0
    var lastLoggedPlexRefreshCount: Int = 0
    var lastLoggedStuckSummary: String? = null
    var lastLoggedPlexIndexSummary: String? = null

    /**
     * True until the Plex check has run its one-time movie event backfill; stored, so the
     * backfill runs once per install rather than once per launch.
     */
    var didRunEpisodeEventMigration: Boolean = defaults.getString(KEY_EPISODE_EVENT_MIGRATION, null) == null
        set(value) {
            field = value
            // The property is true whenever no marker is stored. Setting it false writes the
            // marker with commit(), so the write has finished before the setter returns. Setting
            // it true again writes nothing and leaves the marker in place, so after the next
            // launch it reads false.
            if (!value) defaults.edit().putString(KEY_EPISODE_EVENT_MIGRATION, "done").commit()
        }

    var syncTask: Job? = null
    var retryTask: Job? = null
    var plexCheckTask: Job? = null

    /**
     * Runs after every property initializer above, so the persisted maps and both file caches are
     * already loaded when the resolver and the household collector start. The collector runs until
     * [scope] is cancelled.
     */
    init {
        // A delayed save writes the item as the list holds it when the save fires, so a status
        // changed within the delay is not undone by the copy taken when the save was scheduled.
        cloudKitManager.latestItemResolver = { id -> items.firstOrNull { it.id == id } }
        // A household change (joined, left, member renamed) changes whose items are fetched.
        scope.launch { household.changes.collect(WatchlistServiceEmitCollector<Unit>(this@WatchlistService)) }
    }

    // ── Rename seams ─────────────────────────────────────────────────────────────────────────

    /** The renamer hands back items it read from [items]; any other copy is looked up by id. */
    private fun stored(item: CoordinatorWatchlistItem): WatchlistItem? =
        item as? WatchlistItem ?: items.firstOrNull { it.id == item.id }

    /**
     * Each seam member finds the stored item first. If the item is no longer in [items], the
     * member does nothing, returns null, or returns an empty set.
     */
    override suspend fun resolveRadarrId(item: CoordinatorWatchlistItem): Int? =
        stored(item)?.let { resolveRadarrIdFor(it) }

    override fun markAsArrUnmonitored(item: CoordinatorWatchlistItem, arrId: Int?) {
        stored(item)?.let { markItemArrUnmonitored(it, arrId) }
    }

    override fun openReGrabIntentForRejectedRelease(item: CoordinatorWatchlistItem) {
        stored(item)?.let { openReGrabIntentFor(it) }
    }

    override fun knownPlexEpisodeTags(item: CoordinatorWatchlistItem): Set<String> =
        stored(item)?.let { knownPlexEpisodeTagsOf(it) } ?: emptySet()

    override fun recordAnnouncedPlexEpisode(item: CoordinatorWatchlistItem, tag: String) {
        stored(item)?.let { recordAnnouncedPlexEpisodeFor(it, tag) }
    }

    override suspend fun markAsAvailableInPlex(item: CoordinatorWatchlistItem) {
        stored(item)?.let { markItemAvailableInPlex(it) }
    }

    override suspend fun updateItemStatus(
        item: CoordinatorWatchlistItem,
        status: WatchlistStatus,
        errorMessage: String?,
        episodeTag: RenameSome<String?>?,
        episodeTitle: RenameSome<String?>?,
        tmdbEpisodeTag: RenameSome<String?>?,
        plexRatingKey: String?,
    ) {
        // An item that is gone from the list is skipped without an error.
        val target = stored(item) ?: return
        // An outer null stays null, and a present wrapper keeps its value even when that value is
        // null. This keeps "not given" apart from "given as null".
        updateStatusOf(
            target, status, errorMessage,
            episodeTag = episodeTag?.let { RenameSome(it.value) },
            episodeTitle = episodeTitle?.let { RenameSome(it.value) },
            tmdbEpisodeTag = tmdbEpisodeTag?.let { RenameSome(it.value) },
            plexRatingKey = plexRatingKey,
        )
    }

    /**
     * Works from the tmdb id and the media type, so no stored item is looked up.
     */
    override suspend fun linkRenamedFile(tmdbId: Int, mediaType: MediaType, parsedInfo: ParsedInfo) {
        linkRenamedFileTo(tmdbId, mediaType, parsedInfo)
    }

    /**
     * Null when the key is absent or the decoder rejects the string; every caller then falls back
     * to an empty value.
     */
    private fun <T> decoded(key: String, decode: (String) -> T?): T? =
        defaults.getString(key, null)?.let(decode)

    // ── Failed deletions ─────────────────────────────────────────────────────────────────────

    /**
     * A Radarr or Sonarr delete that failed after its immediate retry; retried with backoff from
     * [deletionRetryDelays]. [mediaType] is "movie" or "show".
     */
    data class FailedArrDeletion(
        val tmdbId: Int,
        val tvdbId: Int?,
        val title: String,
        val mediaType: String,
        val service: String,
        val arrId: Int,
        val failedAt: Instant,
        var retryCount: Int = 0,
        var lastRetryAt: Instant? = null,
    ) {
        /** One entry per title and service; a new failure replaces the old entry. */
        val key: String get() = "$service:$tmdbId:$mediaType"

        // Nullable fields are written as JSON null rather than left out, because decodeList checks
        // isNull on them. Dates are written with SwiftCodable.dateValue and read back as doubles
        // through SwiftCodable.date, so the two must change together.
        fun toJson(): JSONObject = JSONObject()
            .put("tmdbId", tmdbId)
            .put("tvdbId", tvdbId ?: JSONObject.NULL)
            .put("title", title)
            .put("mediaType", mediaType)
            .put("service", service)
            .put("arrId", arrId)
            .put("failedAt", SwiftCodable.dateValue(failedAt))
            .put("retryCount", retryCount)
            .put("lastRetryAt", lastRetryAt?.let(SwiftCodable::dateValue) ?: JSONObject.NULL)

        companion object {
            fun encodeList(list: List<FailedArrDeletion>): String =
                JSONArray(list.map { it.toJson() }).toString()

            /** Null on malformed input, like the other state codecs. */
            fun decodeList(raw: String): List<FailedArrDeletion>? = runCatching {
                // runCatching covers the whole loop, so one entry with a missing or mistyped field
                // makes the result null, and the caller then drops every entry. A missing
                // retryCount on its own is read as 0.
                val array = JSONArray(raw)
                (0 until array.length()).map { i ->
                    val o = array.getJSONObject(i)
                    FailedArrDeletion(
                        tmdbId = o.getInt("tmdbId"),
                        tvdbId = if (o.isNull("tvdbId")) null else o.getInt("tvdbId"),
                        title = o.getString("title"),
                        mediaType = o.getString("mediaType"),
                        service = o.getString("service"),
                        arrId = o.getInt("arrId"),
                        failedAt = SwiftCodable.date(o.getDouble("failedAt")),
                        retryCount = o.optInt("retryCount", 0),
                        lastRetryAt = if (o.isNull("lastRetryAt")) null else SwiftCodable.date(o.getDouble("lastRetryAt")),
                    )
                }
            }.getOrNull()
        }
    }

    /** A list removal (MDBList) that removed nothing although lists are synced. */
    data class FailedExternalDeletion(
        val tmdbId: Int,
        val title: String,
        val mediaType: String,
        val service: String,
        val failedAt: Instant,
        var retryCount: Int = 0,
        var lastRetryAt: Instant? = null,
    ) {
        /**
         * Same key shape as FailedArrDeletion: tmdbId 603 with mediaType "movie" gives
         * "<service>:603:movie".
         */
        val key: String get() = "$service:$tmdbId:$mediaType"

        fun toJson(): JSONObject = JSONObject()
            .put("tmdbId", tmdbId)
            .put("title", title)
            .put("mediaType", mediaType)
            .put("service", service)
            .put("failedAt", SwiftCodable.dateValue(failedAt))
            .put("retryCount", retryCount)
            .put("lastRetryAt", lastRetryAt?.let(SwiftCodable::dateValue) ?: JSONObject.NULL)

        companion object {
            fun encodeList(list: List<FailedExternalDeletion>): String =
                JSONArray(list.map { it.toJson() }).toString()

            // Same all-or-nothing rule as FailedArrDeletion.decodeList.
            fun decodeList(raw: String): List<FailedExternalDeletion>? = runCatching {
                val array = JSONArray(raw)
                (0 until array.length()).map { i ->
                    val o = array.getJSONObject(i)
                    FailedExternalDeletion(
                        tmdbId = o.getInt("tmdbId"),
                        title = o.getString("title"),
                        mediaType = o.getString("mediaType"),
                        service = o.getString("service"),
                        failedAt = SwiftCodable.date(o.getDouble("failedAt")),
                        retryCount = o.optInt("retryCount", 0),
                        lastRetryAt = if (o.isNull("lastRetryAt")) null else SwiftCodable.date(o.getDouble("lastRetryAt")),
                    )
                }
            }.getOrNull()
        }
    }

    /**
     * Both retry schedules are in seconds and have five steps. The list-removal one runs 5 min, 15
     * min, 1 h, 4 h, 12 h.
     */
    companion object {
        /** Wait before retry n of an Arr delete, in seconds: 1 min, 5 min, 15 min, 1 h, 4 h. */
        val deletionRetryDelays: List<Double> = listOf(60.0, 300.0, 900.0, 3_600.0, 14_400.0)

        /** Same schedule for list removals, which MDBList rate-limits more tightly. */
        val externalDeletionRetryDelays: List<Double> = listOf(300.0, 900.0, 3_600.0, 14_400.0, 43_200.0)

        /**
         * Stable ids of the twelve demo items. They carry `-DE00-DE00-DE00-` so the server
         * clients refuse to send them (DemoFixtureRefusal).
         */
        val demoItemIds: List<UUID> = (1..12).map {
            // With it = 10 the pattern gives D000000A-DE00-DE00-DE00-00000000000A. The number
            // fills both the first and the last group in hex, so the twelve ids are distinct and
            // the same on every launch.
            UUID.fromString("D%07X-DE00-DE00-DE00-%012X".format(it, it))
        }

        /** The demo event ids, in the same order as [demoItemIds]. */
        val demoEventIds: List<UUID> = PipelineStatusEngine.demoEventIds.toList()

        /**
         * These strings name stored values. Changing one means the next launch finds nothing under
         * it and starts that state empty.
         */
        const val KEY_REVERT_CYCLE_COUNT = "revertCycleCountV1"
        const val KEY_PENDING_DELETION_IDS = "pendingDeletionIds"
        const val KEY_RECENTLY_PROCESSED_ITEM_IDS = "recentlyProcessedItemIds"
        const val KEY_RECENTLY_EXHAUSTED_ITEM_IDS = "recentlyExhaustedItemIds"
        const val KEY_ABSENCE_DISMISSED = "absenceDismissedSyncKeys"
        const val KEY_FAILED_ARR_DELETIONS = "failedArrDeletions"
        const val KEY_FAILED_EXTERNAL_DELETIONS = "failedExternalDeletions"
        /**
         * Changing this key also makes every install run the one-time backfill again, since an
         * absent value reads as not yet run.
         */
        const val KEY_EPISODE_EVENT_MIGRATION = "episodeEventMigrationV5"
    }
}

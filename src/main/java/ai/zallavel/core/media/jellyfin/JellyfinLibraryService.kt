package ai.zallavel.core.media.jellyfin

import ai.zallavel.core.identity.KeyValueStore
import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.media.ActiveMediaServer
import ai.zallavel.core.media.ActiveMediaServerStore
import ai.zallavel.core.media.JellyfinConfig
import ai.zallavel.core.media.MediaHousehold
import ai.zallavel.core.media.MediaHttp
import ai.zallavel.core.media.MediaServerKind
import ai.zallavel.core.media.episodeKey
import ai.zallavel.core.media.plex.PlexIndexFingerprint
import ai.zallavel.core.media.plex.PlexWatchHistoryService
import ai.zallavel.core.server.WatchedKey
import ai.zallavel.core.server.WatchedStatusServerClient
import java.time.Instant
import kotlin.math.max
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
 * Keeps the Jellyfin library index, the household's member links, their
 * watched history and their placements in sync for the active Jellyfin
 * server.
 */
class JellyfinLibraryService(
    private val scope: CoroutineScope,
    private val store: ActiveMediaServerStore,
    private val connections: JellyfinConnectionStore,
    private val keychain: JellyfinKeychain,
    private val http: MediaHttp,
    private val defaults: KeyValueStore,
    private val household: MediaHousehold,
    private val keys: MediaLibraryKeys,
    private val knownIds: JellyfinKnownIdsStore,
    private val sonarr: SonarrService,
    private val indexServer: JellyfinIndexServerClient,
    private val fingerprints: PlexIndexFingerprint,
    private val libraryCache: PlexLibraryCacheInvalidator,
    private val userLinks: JellyfinUserLinkServerClient,
    private val quickConnectServer: JellyfinQuickConnectServerClient,
    private val watchedServer: WatchedStatusServerClient,
    private val placements: JellyfinPlacementSync,
    private val plexWatchHistory: PlexWatchHistoryService,
) {
    data class Status(
        val indexedAt: Instant? = null,
        val movies: Int = 0,
        val series: Int = 0,
        val episodes: Int = 0,
        val unnumbered: Int = 0,
        val disagreements: Int = 0,
        val knownOnlyToJellyfin: Int = 0,
        val jellyfinIdKept: Int = 0,
        /** The reason the last refresh failed, if it did. */
        val failure: String? = null,
    )

    private val _index = MutableStateFlow<JellyfinLibraryIndex?>(null)

    /** The last built index, or null when none has been built. */
    val index: StateFlow<JellyfinLibraryIndex?> = _index.asStateFlow()

    private val _status = MutableStateFlow(Status())

    val status: StateFlow<Status> = _status.asStateFlow()

    @Volatile
    private var loop: Job? = null

    @Volatile
    private var quickConnectLoop: Job? = null

    /** The config the running loop is scoped to — also the stop guard for
     *  in-flight network awaits. */
    @Volatile
    var runningConfig: JellyfinConfig? = null
        private set

    /** The members from the last reconcile pass. */
    @Volatile
    private var enabledMembers: List<JellyfinMemberLink> = emptyList()

    /** The raw records from the last listing, for restore's finder. */
    @Volatile
    private var entries: List<JellyfinLibraryEntry> = emptyList()

    /** Which members' placements have already been restored. */
    private val ledger = JellyfinPlacementLedger(defaults)

    /** Whether the last read of Sonarr's show list failed. */
    @Volatile
    private var sonarrReadFailed = false

    /**
     * [sonarrReadFailed] as of the last built index; the watched-history
     * deletion breaker reads it.
     */
    @Volatile
    private var sonarrIdsUnread = false

    private fun client(config: JellyfinConfig): JellyfinClient =
        JellyfinClient(config.baseUrl, config.serverId, http, keychain)

    // ---- lifecycle ----

    /** Start the sync loops for a config, if no loop is running and it is
     *  the active Jellyfin server's config. */
    @Synchronized
    fun start(config: JellyfinConfig) {
        val active = store.current
        // A second start while a loop runs is ignored, and a config that is not the active
        // Jellyfin server's config never starts a loop.
        if (loop != null || active !is ActiveMediaServer.Jellyfin || active.config != config) return
        runningConfig = config
        loop = scope.launch {
            while (isActive) {
                pass(config)
                delay(PASS_INTERVAL_MS)
            }
        }
        // Quick Connect runs on its own cadence: each pass returns the
        // seconds to wait before the next one.
        quickConnectLoop = scope.launch {
            while (isActive) {
                // A pass that returns zero loops again with no delay other than the pass's own
                // work.
                delay(quickConnectPass(config) * 1000L)
            }
        }
    }

    /** Tear down the loop and the published state (local sign-out). */
    suspend fun stop() {
        val task: Job?
        val quickConnectTask: Job?
        synchronized(this) {
            task = loop
            quickConnectTask = quickConnectLoop
            loop = null
            quickConnectLoop = null
            // Cleared under the lock first, so in-flight passes see the mismatch and drop their
            // results before the published state is reset below.
            runningConfig = null
        }
        // Wait for both loops to finish before clearing the published state.
        val loops = listOfNotNull(task, quickConnectTask)
        loops.forEach(Job::cancel)
        // Joining before clearing stops a finishing pass from writing the index or keys back after
        // they were cleared.
        loops.forEach { it.join() }
        _index.value = null
        entries = emptyList()
        enabledMembers = emptyList()
        keys.setJellyfin(null)
    }

    /**
     * One sync pass. Non-owners only refresh the keys from the server; the
     * owner publishes user links and reconciles members before building the
     * index, then syncs watched history and restores placements.
     */
    suspend fun pass(config: JellyfinConfig) {
        if (!household.isHouseholdOwner) {
            keys.refreshFromServer()
            return
        }
        publishUserLinks(config)
        reconcileMembers(config)
        // Without a fresh index, watched sync and placement restore are skipped for this pass.
        val built = refreshIndex(config) ?: return
        syncWatchHistory(config)
        restorePlacements(config)
    }

    // ---- index ----

    /**
     * Read the library, build the index and publish it. Returns null when
     * the read failed or the config changed meanwhile.
     */
    suspend fun refreshIndex(config: JellyfinConfig, client: JellyfinClient? = null): JellyfinLibraryIndex? {
        val jf = client ?: client(config)
        return try {
            val entries = jf.libraryEntries(
                kinds = listOf(
                    JellyfinLibraryEntry.Kind.MOVIE,
                    JellyfinLibraryEntry.Kind.SERIES,
                    JellyfinLibraryEntry.Kind.EPISODE,
                ),
            )
            // The stored ids go in first, then Sonarr's own pairs are merged
            // over them.
            val known = knownIds.load(config.serverId)
            known.merge(sonarrKnownIds())
            // Captured here so the deletion breaker uses the Sonarr state belonging to the index
            // the watched records were built from, not a later read.
            sonarrIdsUnread = sonarrReadFailed
            val built = JellyfinLibraryIndex.build(config.serverId, entries, known)

            // A config change mid-pass must not overwrite the published state.
            if (runningConfig != config) return null
            _index.value = built
            this.entries = entries
            keys.setJellyfin(built.published)
            _status.value = Status(
                indexedAt = Instant.now(),
                movies = built.movies.size,
                series = built.series.size,
                episodes = built.episodeCount,
                unnumbered = built.unnumberedEpisodeCount,
                disagreements = built.disagreements.size,
                knownOnlyToJellyfin = built.knownOnlyToJellyfin.size,
                jellyfinIdKept = built.jellyfinIdKept.size,
                failure = null,
            )
            publish(built)
            built
        } catch (e: Exception) {
            // Cancellation must propagate so stop()'s join can finish; any other failure keeps the
            // previous index and only records the reason.
            e.rethrowIfCancelled()
            _status.value = _status.value.copy(failure = e.described)
            AppLogger.warningOnce(
                "jellyfin-index-${e.described}",
                "Jellyfin library index: could not read ${config.baseUrl}: " +
                    "${e.described}. Keeping the previous index",
            )
            null
        }
    }

    /**
     * Upload the published index — household owner only, and only when its
     * fingerprint differs from the one last stored.
     */
    private suspend fun publish(built: JellyfinLibraryIndex) {
        if (!household.isHouseholdOwner) return
        val published = built.published
        val digest = published.fingerprint
        // An unchanged fingerprint skips the upload. The fingerprint is stored only after save
        // succeeds, so a failed upload is retried on the next pass.
        if (digest == fingerprints.loadStored(server = MediaServerKind.JELLYFIN)) return
        try {
            indexServer.save(published)
            fingerprints.store(digest, server = MediaServerKind.JELLYFIN)
            // Cached library data is invalidated only after the new index is actually stored on
            // the server.
            libraryCache.invalidatePlexLibraryCache()
            AppLogger.info(
                "Jellyfin library index published: " +
                    "${published.movies.size} movies, ${published.series.size} series, " +
                    "${built.episodeCount} episodes (${built.unnumberedEpisodeCount} not numbered yet), " +
                    "${built.disagreements.size} of Jellyfin's ids overridden by path, " +
                    "${built.knownOnlyToJellyfin.size} titles known only to Jellyfin, " +
                    "${built.jellyfinIdKept.size} keeping Jellyfin's id where the known one no longer exists",
            )
        } catch (e: Exception) {
            e.rethrowIfCancelled()
            AppLogger.warning("Jellyfin library index: the server did not take it: ${e.described}")
        }
    }

    /**
     * TMDB+TVDB pairs and folder paths from one read of Sonarr's series
     * list. When Sonarr can't be read the result is empty and
     * [sonarrReadFailed] is set.
     */
    suspend fun sonarrKnownIds(): KnownMediaIds {
        val known = KnownMediaIds()
        sonarrReadFailed = false
        val shows = try {
            sonarr.fetchAllSeries()
        } catch (e: Exception) {
            e.rethrowIfCancelled()
            sonarrReadFailed = true
            return known
        }
        for (show in shows) {
            // Shows without a folder path are skipped. A tvdb id of zero or below is recorded as
            // absent.
            val folder = show.path?.takeIf { it.isNotEmpty() } ?: continue
            known.record(
                ids = MediaProviderIds(tmdb = show.tmdbId, tvdb = show.tvdbId.takeIf { it > 0 }),
                path = trimmingSlash(folder),
                source = KnownMediaIds.Source.SONARR,
            )
        }
        return known
    }

    // ---- user mapping ----

    /** The owner's own link followed by the other enabled members; empty
     *  unless this device is the owner connected to [config]'s server. */
    fun memberLinks(config: JellyfinConfig): List<JellyfinMemberLink> {
        if (!household.isHouseholdOwner) return emptyList()
        val connection = connections.current ?: return emptyList()
        if (connection.config.serverId != config.serverId) return emptyList()
        val own = JellyfinMemberLink(
            orgoUserId = household.userId,
            jellyfinUserId = connection.userId,
            jellyfinUserName = connection.userName,
        )
        // The owner's own link always comes first; a reconciled entry for the owner's user id is
        // dropped so it isn't listed twice.
        return listOf(own) + enabledMembers.filter { it.orgoUserId != own.orgoUserId }
    }

    private fun quickConnect(client: JellyfinClient): JellyfinQuickConnectPass =
        JellyfinQuickConnectPass(
            client = client,
            server = quickConnectServer,
            defaults = defaults,
        )

    /** Owner-only Quick Connect pass; returns the seconds until the next one. */
    suspend fun quickConnectPass(config: JellyfinConfig): Int {
        if (!household.isHouseholdOwner || runningConfig != config) {
            // Non-owners, or a stale config, poll again after 300 seconds.
            return 300
        }
        return quickConnect(client(config)).run()
    }

    /**
     * Reconcile the household's members with the Jellyfin server and keep
     * the resulting links, if the config is still the running one.
     */
    suspend fun reconcileMembers(config: JellyfinConfig) {
        if (!household.isHouseholdOwner || runningConfig != config) return
        val pass = quickConnect(client(config))
        // A null result keeps the previous members. The config is checked again because
        // reconciling awaits the network.
        pass.reconcileMembers()?.let { if (runningConfig == config) enabledMembers = it }
    }

    /** Reconcile members now; without a running loop, the stored Jellyfin
     *  connection is used. */
    suspend fun reconcileMembersNow() {
        // With a loop running, the loop's config is used and the stored connection is ignored.
        runningConfig?.let { return reconcileMembers(it) }
        if (!household.isHouseholdOwner) return
        val connection = connections.current ?: return
        quickConnect(client(connection.config))
            .reconcileMembers(serverId = connection.config.serverId)
    }

    /**
     * Publish each member's Jellyfin user link. A link is sent again when
     * its value changes or a day after it was last sent; the last sent value
     * is kept in [defaults].
     */
    suspend fun publishUserLinks(config: JellyfinConfig, now: Instant = Instant.now()) {
        for (link in memberLinks(config)) {
            // Example: server "s1", user "u2", no name gives "s1/u2/"; any change to these parts
            // resends the link.
            val value = "${config.serverId}/${link.jellyfinUserId}/${link.jellyfinUserName.orEmpty()}"
            val dateKey = "OrgoJellyfinUserLinkV1.${link.orgoUserId}"
            val previous = defaults.getString(dateKey, null)?.let(::parseObject)
            val sentAt = previous?.let { double(it, "sentAt") }
            if (
                previous != null &&
                str(previous, "value") == value &&
                sentAt != null &&
                now.toEpochMilli() / 1000.0 - sentAt < 86_400.0
            ) {
                continue
            }
            try {
                userLinks.save(link.orgoUserId, config.serverId, link.jellyfinUserId, link.jellyfinUserName)
                defaults.edit()
                    .putString(
                        dateKey,
                        JSONObject()
                            .put("value", value)
                            .put("sentAt", now.toEpochMilli() / 1000.0)
                            .toString(),
                    ).commit()
                AppLogger.info("Jellyfin user link published for one member")
            } catch (e: Exception) {
                e.rethrowIfCancelled()
                AppLogger.warningOnce(
                    "jellyfin-user-link-${e.described}",
                    "Jellyfin user link: the server did not take it: ${e.described}",
                )
            }
        }
    }

    // ---- watched-history sync ----

    /**
     * Merge every member's Jellyfin-played titles and episodes into their
     * watched history. A failure for one member is logged and the others
     * still run.
     */
    suspend fun syncWatchHistory(config: JellyfinConfig) {
        val snapshot = _index.value ?: return
        val client = client(config)
        var mergedAny = false
        for (link in memberLinks(config)) {
            try {
                val played = client.libraryEntries(
                    kinds = listOf(JellyfinLibraryEntry.Kind.MOVIE, JellyfinLibraryEntry.Kind.EPISODE),
                    userId = link.jellyfinUserId,
                    playedOnly = true,
                )
                if (syncTitles(played, link, snapshot)) mergedAny = true
                if (syncEpisodes(played, link, snapshot)) mergedAny = true
            } catch (e: Exception) {
                e.rethrowIfCancelled()
                AppLogger.warningOnce(
                    "jellyfin-watched-${e.described}",
                    "Jellyfin watched history could not be synced: ${e.described}",
                )
            }
        }
        // Fold the merged rows into the visible watched list now rather than
        // on the next pass.
        if (mergedAny) plexWatchHistory.refreshFromCloud()
    }

    private fun readCounts(key: String): Map<String, Int> {
        val obj = defaults.getString(key, null)?.let(::parseObject) ?: return emptyMap()
        val counts = HashMap<String, Int>()
        for (name in obj.keys()) {
            int(obj, name)?.let { counts[name] = it }
        }
        return counts
    }

    private fun writeCounts(key: String, counts: Map<String, Int>) {
        defaults.edit().putString(key, JSONObject(counts).toString()).commit()
    }

    private fun watchedKey(fingerprintEntry: String): WatchedKey? {
        val parts = fingerprintEntry.split("-", limit = 2)
        // The key splits at the first "-" only, so "123-tv" gives tmdbId 123 and mediaType "tv"; a
        // non-numeric id gives null.
        return WatchedKey(tmdbId = parts.firstOrNull()?.toIntOrNull() ?: return null, mediaType = parts.getOrNull(1) ?: return null)
    }

    /**
     * Merge one member's watched titles. Nothing is sent when the play
     * counts match the last merge; returns whether anything was sent.
     */
    private suspend fun syncTitles(played: List<JellyfinLibraryEntry>, link: JellyfinMemberLink, snapshot: JellyfinLibraryIndex): Boolean {
        val records = JellyfinWatchedHistory.records(played, snapshot, link.orgoUserId)
        // tmdbId-mediaType -> highest play count.
        val current = HashMap<String, Int>()
        for (r in records) {
            val fpKey = "${r.tmdbId}-${r.mediaType}"
            // Several records sharing a tmdbId and mediaType keep the highest play count. Example:
            // counts 2 and 5 store 5.
            current.merge(fpKey, r.viewCount) { a, b -> max(a, b) }
        }
        val key = fingerprintKey(link)
        val stored = readCounts(key)
        if (current == stored) return false

        val staleKeys = stored.keys - current.keys
        val committed = records.map { it.key }.toSet()
        // A key whose WatchedKey is still produced by another record this pass is not deleted;
        // keys that don't parse as tmdbId-mediaType are dropped here rather than sent for
        // deletion.
        val staleTitles = staleKeys.mapNotNull(::watchedKey).filterNot(committed::contains).distinct()
        // A large drop, or any drop while Sonarr could not be read, keeps the
        // missing titles instead of deleting them. A drop to zero records is
        // handled below.
        if (staleKeys.isNotEmpty() && (sonarrIdsUnread || JellyfinWatchedHistory.isMassDrop(staleKeys.size, stored.size)) && records.isNotEmpty()) {
            AppLogger.warningOnce(
                "jellyfin-watched-drop-${link.orgoUserId}",
                "Jellyfin watched history: ${staleKeys.size} of ${stored.size} watched " +
                    "title(s) missing from one pass" +
                    (if (sonarrIdsUnread) " while Sonarr could not be read" else "") +
                    "; not deleting their badges",
            )
            // Missing keys keep their stored counts, so a later pass that sees them again compares
            // equal and sends nothing. Entries in current win over stored for keys present in
            // both.
            val guarded = current + stored.filterKeys { it in staleKeys }
            // Nothing new was seen beyond what was already stored, so there is nothing to send or
            // write.
            if (guarded == stored) return false
            watchedServer.saveAll(records)
            writeCounts(key, guarded)
            return true
        }

        if (staleTitles.isNotEmpty()) {
            // An empty answer for a member with much history is not taken as
            // a reason to delete it all.
            if (records.isEmpty() && stored.size > 10) {
                AppLogger.warningOnce(
                    "jellyfin-watched-empty-${link.orgoUserId}",
                    "Jellyfin watched history: no played items for a member who had " +
                        "${stored.size}; not deleting their badges",
                )
                return false
            }
            // Deletes run before the saves below, so a title both stale and re-recorded would be
            // removed; the committed filter above keeps such titles out of staleTitles.
            watchedServer.deleteAll(staleTitles, link.orgoUserId)
        }
        watchedServer.saveAll(records)
        // The counts are written only after the server calls return; if one throws, the stored
        // counts stay and the whole merge is retried on the next pass.
        writeCounts(key, current)
        AppLogger.info(
            "Jellyfin watched history: ${records.size} watched title(s) for one member " +
                "(${played.size} played items)",
        )
        return true
    }

    /**
     * Merge one member's watched episodes, sending only rows whose play
     * count changed since the last merge; returns whether any changed.
     */
    private suspend fun syncEpisodes(played: List<JellyfinLibraryEntry>, link: JellyfinMemberLink, snapshot: JellyfinLibraryIndex): Boolean {
        val records = JellyfinWatchedHistory.episodeRecords(played, snapshot, link.orgoUserId)
        val current = HashMap<String, Int>()
        for (r in records) {
            current.merge(r.episodeKey, r.viewCount) { a, b -> max(a, b) }
        }
        val key = episodeFingerprintKey(link)
        val stored = readCounts(key)
        if (current == stored) return false

        // Only rows whose count differs from the stored one are sent. Episodes that disappeared
        // are never deleted here, and the stored counts are replaced by the current map.
        val changed = records.filter { stored[it.episodeKey] != it.viewCount }
        watchedServer.saveEpisodes(changed)
        writeCounts(key, current)
        AppLogger.info("Jellyfin watched history: ${changed.size} watched episode(s) for one member")
        // If only removals changed the map, the counts are rewritten but this returns false, so no
        // cloud refresh is triggered.
        return changed.isNotEmpty()
    }

    // ---- placement restore ----

    /**
     * Restore the placements of members the ledger still has pending, at
     * the end of each pass. Members are marked restored only when nothing
     * failed, so failures are retried on the next pass.
     */
    suspend fun restorePlacements(config: JellyfinConfig) {
        val snapshot = _index.value ?: return
        if (runningConfig != config) return
        // Only members the ledger has not marked restored for this server are returned.
        val members = ledger.pending(memberLinks(config), config.serverId)
        if (members.isEmpty()) return

        val (summary, failedCopies) =
            placements.restore(members, client = client(config), entries = entries, index = snapshot)
        // Restoring awaits the network; a config change meanwhile leaves the ledger untouched.
        if (runningConfig != config) return

        if (failedCopies.isEmpty()) {
            ledger.markRestored(members, config.serverId)
        } else {
            // The key is built from the failure texts, so the same set of failures is logged once
            // while a new set is logged again.
            val failureKey = "jellyfin-placement-" + failedCopies.joinToString(separator = "")
            AppLogger.warningOnce(
                failureKey,
                "Jellyfin places: ${failedCopies.joinToString("; ")}. Trying again next pass",
            )
        }

        AppLogger.info(
            "Jellyfin places restored for ${members.size} " +
                (if (members.size == 1) "person" else "people") + ": " +
                "${summary.moved} placed, ${summary.alreadyThere} already there, " +
                "${summary.unmatched} with no matching file",
        )
    }

    // ---- episode presence / numbers ----

    /** Null until an index has been built. */
    fun episodePresence(seriesPath: String?, tvdb: Int?, tmdb: Int?, season: Int, episode: Int): EpisodePresence? {
        val snapshot = _index.value ?: return null
        // Trailing slashes are trimmed so the lookup matches paths recorded with trimmingSlash.
        return snapshot.episodePresence(seriesPath?.let { trimmingSlash(it) }, tvdb, tmdb, season, episode)
    }

    fun episodeNumbers(seriesPath: String?, tvdb: Int?, tmdb: Int?): Set<EpisodeNumber>? {
        val snapshot = _index.value ?: return null
        return snapshot.episodeNumbers(seriesPath?.let { trimmingSlash(it) }, tvdb, tmdb)
    }

    companion object {
        /** Time between sync passes. */
        const val PASS_INTERVAL_MS = 300_000L

        /** Drops trailing slashes, keeping a lone "/". */
        fun trimmingSlash(path: String): String {
            var trimmed = path
            // Example: "/tv/Show//" becomes "/tv/Show", and "/" stays "/".
            while (trimmed.length > 1 && trimmed.endsWith("/")) {
                trimmed = trimmed.dropLast(1)
            }
            return trimmed
        }

        /** Per-member title play counts from the last merge, keyed `tmdbId-mediaType`. */
        private fun fingerprintKey(link: JellyfinMemberLink): String =
            "OrgoJellyfinWatchedFingerprintV1.${link.orgoUserId}"

        /** Per-member episode play counts from the last merge. */
        private fun episodeFingerprintKey(link: JellyfinMemberLink): String =
            "OrgoJellyfinWatchedEpisodesFingerprintV1.${link.orgoUserId}"
    }
}

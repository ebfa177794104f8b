package ai.zallavel.core.viewmodels

import ai.zallavel.core.identity.KeyValueStore
import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.tmdb.CalendarDay
import ai.zallavel.core.tmdb.TMDBClientProtocol
import ai.zallavel.core.tmdb.TMDBEpisode
import ai.zallavel.core.tmdb.TMDBSeasonDetails
import ai.zallavel.core.tmdb.TMDBText
import java.time.Duration
import java.time.Instant
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject

/**
 * Resolves the per-episode state shown on the season-detail screen: TMDB episodes, the Plex
 * episode tags from pipeline events and the Plex episode index, in-flight and "Searching…" flags,
 * and owner-gated watched tags.
 *
 * Every dependency is constructor-injected so each rule can be driven in isolation.
 */
class SeasonDetailViewModel(
    /** Stable key for the TV show. */
    val seriesId: Int,
    val seriesTitle: String,
    val seasonNumber: Int,
    /** e.g. "Season 1". */
    val seasonName: String?,
    val posterPath: String?,
    /** Watchlist item id — keys the per-item pipeline-event lookup. */
    val watchlistItemId: String?,
    val sonarrId: Int?,
    private val tmdbClient: TMDBClientProtocol,
    private val scope: CoroutineScope,
    private val store: KeyValueStore,
    private val pipelineEvents: SeasonPipelineEventSource,
    private val episodeIndexStore: PlexEpisodeIndexStore,
    private val episodeIndexFetcher: PlexEpisodeIndexFetcher,
    private val plexLibraryTvIds: PlexLibraryTvIds,
    private val isHouseholdOwner: () -> Boolean,
    /** Injectable clock so the in-flight ceiling and searching expiry can be tested. */
    private val now: () -> Instant = { Instant.now() },
) {
    private val _seasonDetails = MutableStateFlow<TMDBSeasonDetails?>(null)
    val seasonDetails: StateFlow<TMDBSeasonDetails?> = _seasonDetails.asStateFlow()

    private val _episodes = MutableStateFlow<List<TMDBEpisode>>(emptyList())
    val episodes: StateFlow<List<TMDBEpisode>> = _episodes.asStateFlow()

    private val _isLoading = MutableStateFlow(true)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()

    private val _plexEpisodeTags = MutableStateFlow<Set<String>>(emptySet())
    val plexEpisodeTags: StateFlow<Set<String>> = _plexEpisodeTags.asStateFlow()

    private val _removedEpisodeTags = MutableStateFlow<Set<String>>(emptySet())
    val removedEpisodeTags: StateFlow<Set<String>> = _removedEpisodeTags.asStateFlow()

    private val _searchingEpisodeTags = MutableStateFlow<Set<String>>(emptySet())
    val searchingEpisodeTags: StateFlow<Set<String>> = _searchingEpisodeTags.asStateFlow()

    private val _inFlightEpisodeTags = MutableStateFlow<Set<String>>(emptySet())
    val inFlightEpisodeTags: StateFlow<Set<String>> = _inFlightEpisodeTags.asStateFlow()

    private val _watchedEpisodeTags = MutableStateFlow<Set<String>>(emptySet())
    val watchedEpisodeTags: StateFlow<Set<String>> = _watchedEpisodeTags.asStateFlow()

    private val _everOrganizedEpisodeTags = MutableStateFlow<Set<String>>(emptySet())
    val everOrganizedEpisodeTags: StateFlow<Set<String>> = _everOrganizedEpisodeTags.asStateFlow()

    private val _pipelineEventsLoaded = MutableStateFlow(false)
    val pipelineEventsLoaded: StateFlow<Boolean> = _pipelineEventsLoaded.asStateFlow()

    private val _showLevelInPlex = MutableStateFlow(false)
    val showLevelInPlex: StateFlow<Boolean> = _showLevelInPlex.asStateFlow()

    /** True once a non-empty Plex episode index has been adopted without a numbering remap. */
    private val _hasAuthoritativeEpisodeList = MutableStateFlow(false)
    val hasAuthoritativeEpisodeList: StateFlow<Boolean> = _hasAuthoritativeEpisodeList.asStateFlow()

    /** True once the Plex index lookup of [loadPlexEpisodeTags] has finished. */
    private val _plexResolutionAttempted = MutableStateFlow(false)
    val plexResolutionAttempted: StateFlow<Boolean> = _plexResolutionAttempted.asStateFlow()

    private val _plexEpisodeRatingKeys = MutableStateFlow<Map<String, String>>(emptyMap())
    val plexEpisodeRatingKeys: StateFlow<Map<String, String>> = _plexEpisodeRatingKeys.asStateFlow()

    /** UI-test/demo mode: substitute offline fixtures for all data fetches. */
    var isDemoMode: Boolean = false

    /** True when the last pipeline load saw an event whose TMDB tag differs from its library tag. */
    private var episodeNumberingIsRemapped: Boolean = false

    /** The `S%02dE` prefix for this season's episode tags (e.g. `S02E`). */
    private val seasonTagPrefix: String
        get() = "S%02dE".format(Locale.US, seasonNumber)

    /** True when any in-Plex or removed tag exists for THIS season. */
    private val hasPerEpisodeEvidenceForSeason: Boolean
        get() = _plexEpisodeTags.value.any { it.startsWith(seasonTagPrefix) } ||
            _removedEpisodeTags.value.any { it.startsWith(seasonTagPrefix) }

    /** Kick off the TMDB episode load. */
    fun load(): Job =
        scope.launch { loadEpisodes() }

    suspend fun loadEpisodes() {
        // UI-TEST / DEMO MODE: substitute deterministic offline fixtures for the network fetch.
        if (isDemoMode) {
            loadDemoEpisodes()
            return
        }
        try {
            val details = tmdbClient.seasonDetails(seriesId, seasonNumber, "en-US")
            _seasonDetails.value = details
            // A null episode list is treated as empty. Sorting by episode number keeps display
            // order independent of the response order.
            _episodes.value = (details.episodes ?: emptyList()).sortedBy { it.episodeNumber }
            _isLoading.value = false
        } catch (e: CancellationException) {
            // Cancellation must propagate instead of being reported as a load error.
            throw e
        } catch (e: Exception) {
            // Falls back to the exception's string form when there is no message, so the error
            // text is never null once set.
            _errorMessage.value = e.message ?: e.toString()
            _isLoading.value = false
        }
    }

    /** Fill the episode list and season details from [SeasonDemoData]. */
    private fun loadDemoEpisodes() {
        val demo = SeasonDemoData.forSeries(seriesId, seasonNumber)
        _episodes.value = demo.episodes
        _seasonDetails.value = TMDBSeasonDetails(
            id = seriesId,
            name = seasonName ?: "Season 1",
            overview = demo.overview,
            posterPath = posterPath,
            airDate = demo.episodes.firstOrNull()?.airDate,
            episodes = demo.episodes,
            seasonNumber = seasonNumber,
            episodeCount = demo.episodes.size,
            voteAverage = 8.3,
        )
        _isLoading.value = false
    }

    /** UI-TEST / DEMO MODE: seed episode 1 as in Plex and episode 2 as searching. */
    fun loadDemoPlexState() {
        val ep1Tag = episodeTag(1)
        // Plex has the first episode.
        _plexEpisodeTags.value = setOf(ep1Tag)
        _everOrganizedEpisodeTags.value = setOf(ep1Tag)
        _showLevelInPlex.value = true
        // Mark episode 2 as "Searching…".
        val ep2Tag = episodeTag(2)
        _searchingEpisodeTags.value = setOf(ep2Tag)
        writeSearching(readSearching() + (storageKey(ep2Tag) to nowSeconds()))
    }

    /**
     * Is this episode in Plex? Falls back to the show-level signal for aired episodes when there
     * is neither an authoritative index nor per-episode evidence for this season.
     */
    fun isEpisodeInPlex(tag: String, hasAired: Boolean): Boolean {
        if (_plexEpisodeTags.value.contains(tag)) return true
        // Unaired episodes never get the show-level fallback, and it stays off until the index
        // lookup has finished so the screen does not flash checkmarks that the index then
        // withdraws.
        if (hasAired && _showLevelInPlex.value && _plexResolutionAttempted.value) {
            // The show-level guess applies only when nothing per-episode is known: an
            // authoritative index or any in-Plex or removed tag for this season makes an untagged
            // episode read as not in Plex.
            return !_hasAuthoritativeEpisodeList.value && !hasPerEpisodeEvidenceForSeason
        }
        return false
    }

    /** Query Plex for downloaded episode tags and toggle the specific-episode checkmarks. */
    fun loadPlex(): Job =
        scope.launch { loadPlexEpisodeTags() }

    /**
     * Resolves the in-Plex state for this season: seeds from the cached episode index, merges the
     * per-item and tmdb-keyed pipeline events, derives the per-episode tags, then adopts the Plex
     * episode index (a first-pass lookup run concurrently, retried with the events' rating keys
     * as hints when it comes back empty).
     */
    suspend fun loadPlexEpisodeTags(): Unit = coroutineScope {
        val seasonLabel = "S%02d".format(Locale.US, seasonNumber)
        AppLogger.info("Season detail: loading Plex tags for $seriesTitle $seasonLabel")
        // Reset at the start so the show-level fallback stays off during a reload.
        _plexResolutionAttempted.value = false

        // Seed per-episode state from the remembered index before the slower lookups run.
        val cachedIndex = episodeIndexStore.ratingKeys(seriesId)
        if (cachedIndex.isNotEmpty()) {
            adoptEpisodeIndex(cachedIndex)
            // The cached index is enough to treat the per-episode state as loaded before the
            // events arrive.
            _pipelineEventsLoaded.value = true
            AppLogger.info(
                "Season detail: $seriesTitle $seasonLabel: seeded " +
                    "${_plexEpisodeTags.value.count { it.startsWith(seasonTagPrefix) }} " +
                    "episode(s) from the cached Plex index",
            )
        }

        // First-pass index lookup, run concurrently with the pipeline-event fetches.
        val firstPassIndex = async {
            episodeIndexFetcher.fetchEpisodeIndex(seriesId, seriesTitle, emptyList())
        }

        // The per-season item events (when a watchlist item id is known) and the tmdb-keyed events
        // are fetched concurrently and merged, skipping tmdb events already present by id.
        val itemTask = watchlistItemId?.let { itemId ->
            async { inSeason(pipelineEvents.fetchForWatchlistItem(itemId).orEmpty()) }
        }
        val tmdbTask = async { inSeason(pipelineEvents.fetchByTmdbId(seriesId).orEmpty()) }
        val itemEvents = itemTask?.await() ?: emptyList()
        val tmdbEvents = tmdbTask.await()
        val events = itemEvents.toMutableList()
        if (tmdbEvents.isNotEmpty()) {
            // Item events win when both sources carry the same id.
            val existingIds = events.map { it.id }.toSet()
            events += tmdbEvents.filter { it.id !in existingIds }
        }
        AppLogger.info(
            "Season detail: fetched ${events.size} pipeline event(s) for $seriesTitle $seasonLabel",
        )

        // Stage the per-episode ratingKeys and tags in local collections and publish each with a
        // single `.value =` assignment, so observers never see a half-built state.
        val ratingKeys = HashMap<String, String>()
        val organizedTags = HashSet<String>()
        val removedTags = HashSet<String>()
        val watchedTags = HashSet<String>()
        val historicalOrganizedTags = HashSet<String>()
        var showLevel = false
        var remapped = false

        // Phases are folded in time order, so the latest event for an episode decides whether it
        // ends up organized or removed.
        val sorted = events.sortedBy { it.timestamp }
        for (event in sorted) {
            val tag = event.episodeTag
            if (tag != null) {
                // Events are keyed by the TMDB numbering when one is given, so tags match
                // episodeTag on screen; any difference means the library numbers episodes
                // differently.
                val displayTag = event.tmdbEpisodeTag ?: tag
                if (displayTag != tag) remapped = true

                when (event.phase) {
                    SeasonEventPhase.ORGANIZED -> {
                        organizedTags += displayTag
                        historicalOrganizedTags += displayTag
                        removedTags -= displayTag
                        // Published after the loop completes.
                        event.plexRatingKey?.takeIf { it.isNotEmpty() }
                            ?.let { ratingKeys[displayTag] = it }
                        // Owner-gated: only the owning profile gets the watched checkmark.
                        if ((event.viewCount ?: 0) > 0 && isHouseholdOwner()) {
                            watchedTags += displayTag
                        }
                    }
                    SeasonEventPhase.UNAVAILABLE -> {
                        // A later unavailable event drops any prior organized state,
                        // rating key and watched checkmark for that episode.
                        removedTags += displayTag
                        organizedTags -= displayTag
                        ratingKeys.remove(displayTag)
                        watchedTags -= displayTag
                    }
                    else -> Unit
                }
            } else {
                // Show-level guess only: the last event carrying no episode, in time order, wins.
                if (event.phase == SeasonEventPhase.ORGANIZED) showLevel = true
                else if (event.phase == SeasonEventPhase.UNAVAILABLE) showLevel = false
            }
        }

        // When event tags were remapped, the cached index uses different numbering: forget it
        // and withdraw its authority.
        episodeNumberingIsRemapped = remapped
        if (remapped) {
            episodeIndexStore.remove(seriesId)
            _hasAuthoritativeEpisodeList.value = false
        }

        _plexEpisodeTags.value = organizedTags
        _removedEpisodeTags.value = removedTags
        _watchedEpisodeTags.value = watchedTags
        _everOrganizedEpisodeTags.value = historicalOrganizedTags
        _inFlightEpisodeTags.value = inFlightTags(sorted, now())
        _showLevelInPlex.value = showLevel
        _plexEpisodeRatingKeys.value = ratingKeys

        // Re-apply the cached index on top of the freshly published event state.
        if (cachedIndex.isNotEmpty()) adoptEpisodeIndex(cachedIndex)

        AppLogger.info(
            "Season detail: $seriesTitle $seasonLabel: ${organizedTags.size} in Plex, " +
                "${removedTags.size} removed, showLevel=$showLevel",
        )

        // Only now that the events are loaded, clear searching flags Plex has settled.
        _pipelineEventsLoaded.value = true
        clearSearchingWhereSettled(_plexEpisodeTags.value)
        // An episode with a newer pipeline event in flight is treated as settled, so its local
        // Searching flag is dropped.
        clearSearchingWhereSettled(_inFlightEpisodeTags.value)

        // Without any organized evidence, fall back to the Plex library's TV ids for the
        // show-level signal.
        if (!_showLevelInPlex.value && organizedTags.isEmpty() &&
            plexLibraryTvIds.tvTmdbIds()?.contains(seriesId) == true
        ) {
            _showLevelInPlex.value = true
        }

        var index = firstPassIndex.await().orEmpty()
        if (index.isEmpty()) {
            // Retry with the rating keys the pipeline events carry as hints.
            val hints = events.mapNotNull { it.plexRatingKey }
            if (hints.isNotEmpty()) {
                index = episodeIndexFetcher.fetchEpisodeIndex(seriesId, seriesTitle, hints).orEmpty()
            }
        }

        if (index.isNotEmpty()) {
            // Not persisted while remapped, because a stored index in library numbering would be
            // seeded as TMDB tags on the next load.
            if (!episodeNumberingIsRemapped) episodeIndexStore.store(index, seriesId)
            adoptEpisodeIndex(index)
            clearSearchingWhereSettled(_plexEpisodeTags.value)
        }

        // The index lookup has been attempted; this arms the show-level fallback in isEpisodeInPlex.
        _plexResolutionAttempted.value = true
        val afterIndex = _plexEpisodeTags.value
        AppLogger.info(
            "Season detail: $seriesTitle $seasonLabel: " +
                "${afterIndex.count { it.startsWith(seasonTagPrefix) }} episode(s) watchable, " +
                "authoritative=${_hasAuthoritativeEpisodeList.value}, showLevel=${_showLevelInPlex.value}",
        )
    }

    /** This season's events (by their TMDB tag when they carry one) and the show-level ones without a tag. */
    private fun inSeason(events: List<SeasonPipelineEvent>): List<SeasonPipelineEvent> =
        events.filter { event -> (event.tmdbEpisodeTag ?: event.episodeTag)?.startsWith(seasonTagPrefix) != false }

    /** Drop the searching flag for every tag in [tags] that is currently flagged. */
    private fun clearSearchingWhereSettled(tags: Set<String>) {
        for (tag in tags) {
            if (tag in _searchingEpisodeTags.value) clearSearching(tag)
        }
    }

    /**
     * Fold an episode index into the in-Plex state. Only THIS season's `S%02dE` tags are touched.
     * Rating keys and ever-organized tags are always merged in; while the numbering is remapped
     * the season's tags are only added, otherwise they replace this season's in-Plex tags, clear
     * their removed state and mark the episode list as authoritative.
     */
    fun adoptEpisodeIndex(index: Map<String, String>) {
        if (index.isEmpty()) return
        val seasonTags = HashSet<String>()
        val keys = HashMap(_plexEpisodeRatingKeys.value)
        val everOrganized = HashSet(_everOrganizedEpisodeTags.value)
        for ((tag, ratingKey) in index) {
            if (tag.startsWith(seasonTagPrefix)) {
                seasonTags += tag
                keys[tag] = ratingKey
                everOrganized += tag
            }
        }
        _everOrganizedEpisodeTags.value = everOrganized
        _plexEpisodeRatingKeys.value = keys
        // A remapped numbering means the index keys may not match the TMDB tags the events
        // produced, so replacing this season's tags could hide episodes that are really present.
        if (episodeNumberingIsRemapped) {
            // Additive only on a remapped numbering: never remove tags the events produced.
            _plexEpisodeTags.value = _plexEpisodeTags.value + seasonTags
            return
        }
        if (seasonTags.isNotEmpty()) {
            // Replaces only this season's tags: tags of other seasons and tags from events of
            // other seasons stay, and this season's event-derived tags are overwritten by the
            // index's view.
            _plexEpisodeTags.value = _plexEpisodeTags.value.filterNot { it.startsWith(seasonTagPrefix) }.toSet() + seasonTags
            // An episode the index lists as present cannot also show as removed, even if its last
            // event was unavailable.
            _removedEpisodeTags.value = _removedEpisodeTags.value - seasonTags
        }
        // Reached even when the index holds no tag for this season, so a non-empty index for other
        // seasons still marks this season's list authoritative and disables the show-level
        // fallback in isEpisodeInPlex.
        _hasAuthoritativeEpisodeList.value = true
    }

    // --- Per-device "Searching…" state, persisted across cold launches -----------
    private fun storageKey(tag: String): String = "$seriesId:$tag"

    // Seconds as a fraction, e.g. 1500 ms gives 1.5, matching the stored timestamps and
    // SEARCHING_DURATION_S.
    private fun nowSeconds(): Double = now().toEpochMilli() / MILLIS_PER_SECOND

    /** Load persisted searching keys → _searchingEpisodeTags; drop entries older than the expiry. */
    fun loadSearchingState() {
        val dict = readSearching()
        if (dict.isEmpty()) return
        val nowS = nowSeconds()
        val prefix = "$seriesId:"
        val myTags = HashSet<String>()
        val pruned = HashMap(dict)
        var didPrune = false
        for ((key, t0) in dict) {
            // Expired entries are pruned for every series in the shared store, not only this one,
            // and the pruned map is written back only if something was removed.
            if (nowS - t0 >= SEARCHING_DURATION_S) {
                pruned.remove(key)
                didPrune = true
                continue
            }
            // Keys are "seriesId:tag"; the prefix includes the colon so series 1 does not match
            // keys of series 12.
            if (key.startsWith(prefix)) myTags += key.removePrefix(prefix)
        }
        _searchingEpisodeTags.value = myTags
        if (didPrune) writeSearching(pruned)
    }

    /** Mark [tag] Searching and stamp now. */
    fun markSearching(tag: String) {
        _searchingEpisodeTags.value = _searchingEpisodeTags.value + tag
        writeSearching(readSearching() + (storageKey(tag) to nowSeconds()))
    }

    /** Drop the searching flag for [tag]. */
    fun clearSearching(tag: String) {
        _searchingEpisodeTags.value = _searchingEpisodeTags.value - tag
        writeSearching(readSearching() - storageKey(tag))
    }

    /** Whether [tag] should still render as "Searching…" — honours the expiry (drops expired). */
    fun isSearching(tag: String): Boolean {
        if (tag !in _searchingEpisodeTags.value) return false
        // A tag with no persisted timestamp is not searching, even if it is still in the in-memory
        // set.
        val t0 = readSearching()[storageKey(tag)] ?: return false
        if (nowSeconds() - t0 >= SEARCHING_DURATION_S) {
            clearSearching(tag)
            return false
        }
        return true
    }

    private fun readSearching(): Map<String, Double> {
        val raw = store.getString(SEARCHING_KEY, null) ?: return emptyMap()
        return try {
            val json = JSONObject(raw)
            // Values that are not numbers read as NaN and are skipped; JSON that cannot be parsed
            // yields an empty map instead of failing.
            json.keys().asSequence().mapNotNull { key ->
                val value = json.optDouble(key)
                if (value.isNaN()) null else key to value
            }.toMap()
        } catch (e: JSONException) {
            emptyMap()
        }
    }

    private fun writeSearching(entries: Map<String, Double>) {
        val json = JSONObject()
        for ((key, value) in entries) json.put(key, value)
        // Synchronous commit.
        store.edit().putString(SEARCHING_KEY, json.toString()).commit()
    }

    /** Whether an episode has aired. Falls back to the season air date. */
    fun episodeHasAired(episode: TMDBEpisode): Boolean =
        if (!episode.airDate.isNullOrEmpty()) {
            CalendarDay.hasPassed(episode.airDate, now())
        } else {
            // With no episode air date, the season air date decides; CalendarDay handles a null
            // season date.
            CalendarDay.hasPassed(_seasonDetails.value?.airDate, now())
        }

    /** Format a TMDB air date for display. */
    fun formatAirDate(dateString: String): String? = TMDBText.formattedDisplayDate(dateString)

    fun formatRuntime(minutes: Int): String = TMDBText.runtimeString(minutes)

    fun episodeTag(episodeNumber: Int): String =
        "S%02dE%02d".format(Locale.US, seasonNumber, episodeNumber)

    companion object {
        private const val SEARCHING_KEY = "episodeSearchingState"
        private const val MILLIS_PER_SECOND = 1000.0

        /** How long a "Searching…" flag survives, in seconds. */
        const val SEARCHING_DURATION_S = 1800.0

        /** An in-flight event older than this no longer marks its episode as in flight. */
        val IN_FLIGHT_EVENT_CEILING: Duration = Duration.ofHours(24)

        /**
         * The per-episode in-flight tags implied by [events] (in time order) as of [now]: an
         * in-flight event no older than [IN_FLIGHT_EVENT_CEILING] adds the tag, a later organized
         * or unavailable event removes it.
         */
        fun inFlightTags(events: List<SeasonPipelineEvent>, now: Instant): Set<String> {
            // Events are scanned in list order, so callers pass them sorted by timestamp; a later
            // organized or unavailable event then cancels an earlier in-flight one. With a 24-hour
            // ceiling and now at 12:00 on day 2, an in-flight event stamped 11:59 on day 1 is
            // ignored, while one at 12:00 on day 1 still counts because only a timestamp strictly
            // before the cutoff is dropped.
            val cutoff = now.minus(IN_FLIGHT_EVENT_CEILING)
            val tags = HashSet<String>()
            for (event in events) {
                val tag = event.episodeTag ?: continue
                val displayTag = event.tmdbEpisodeTag ?: tag
                when (event.phase) {
                    SeasonEventPhase.IN_FLIGHT ->
                        if (!event.timestamp.isBefore(cutoff)) tags += displayTag
                    SeasonEventPhase.ORGANIZED, SeasonEventPhase.UNAVAILABLE ->
                        tags -= displayTag
                    SeasonEventPhase.OTHER -> Unit
                }
            }
            return tags
        }
    }
}

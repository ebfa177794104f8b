package ai.zallavel.core.pipeline.watchlist

import ai.zallavel.core.arr.SyncMode
import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.media.mdblist.MDBListConnection
import ai.zallavel.core.media.plex.PlexEpisodeBackfill
import ai.zallavel.core.media.plex.PlexEpisodeLedger
import ai.zallavel.core.media.plex.PlexLibraryItem
import ai.zallavel.core.media.plex.PlexService
import ai.zallavel.core.pipeline.EventSource
import ai.zallavel.core.pipeline.EventType
import ai.zallavel.core.pipeline.PipelineEvent
import ai.zallavel.core.pipeline.Severity
import ai.zallavel.core.pipeline.WatchlistItem
import ai.zallavel.core.pipeline.WatchlistStatus
import ai.zallavel.core.pipeline.instantOfEpochSeconds
import ai.zallavel.core.pipeline.polling.pollSoon
import ai.zallavel.core.rename.MediaType
import ai.zallavel.core.rename.ParsedInfo
import ai.zallavel.core.rename.RenameSome
import ai.zallavel.core.rename.AppRenamerEngineStatics.isGenericEpisodeTitle
import ai.zallavel.core.server.WatchedKey
import ai.zallavel.core.tmdb.TMDBClientProtocol
import ai.zallavel.core.tmdb.TMDBSeasonDetails
import java.io.File
import java.time.Instant
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

private const val PLEX_EPISODE_SERVER_RECONCILE_KEY = "lastEpisodeEventServerReconcile"

private const val PLEX_EPISODE_SERVER_RECONCILE_INTERVAL_S: Double = 86400.0

/**
 * Zero-pads to two digits, e.g. season 1 episode 5 gives "S01E05"; numbers of 100 or more print in
 * full.
 */
fun episodeTag(season: Int, episode: Int): String =
    String.format(Locale.ROOT, "S%02dE%02d", season, episode)

/**
 * The season's details from TMDB, or null on any failure, so a failure can be
 * told apart from a genuinely empty season.
 */
suspend fun seasonDetailsOrNull(
    client: TMDBClientProtocol,
    seriesId: Int,
    season: Int,
): TMDBSeasonDetails? = try {
    client.seasonDetails(seriesId, season, "en-US")
} catch (exception: CancellationException) {
    throw exception
} catch (exception: Exception) {
    null
}

/**
 * What the shared server log says the series has actually published: fetch the
 * pipeline_events timeline for [forTmdbId] across the household and fold it in
 * timestamp order — organized adds the tag, unavailable removes it. Returns null
 * on ANY fetch or decode failure so the caller skips the series rather than
 * (wrongly) deciding nothing is on the server.
 */
suspend fun WatchlistService.serverKnownEpisodeTags(
    forTmdbId: Int,
): Set<String>? {
    val events = try {
        val records = pipelineEventServerClient.fetchByTmdbId(
            household.householdUserIds,
            forTmdbId,
        )
        records.mapNotNull { PipelineEvent.fromRecord(it) }
    } catch (exception: CancellationException) {
        throw exception
    } catch (exception: Exception) {
        return null
    }
    val tags = mutableSetOf<String>()
    // Sorting by timestamp makes the last status per tag win; an organized event after an
    // unavailable one re-adds the episode. Events with no episode tag, or any other status, leave
    // the set unchanged.
    events.sortedBy { it.timestamp }.forEach { event ->
        val tag = event.episodeTag ?: return@forEach
        when (event.newStatus) {
            WatchlistStatus.organized -> tags.add(tag)
            WatchlistStatus.unavailable -> tags.remove(tag)
            else -> Unit
        }
    }
    return tags
}

/**
 * Re-derive every organized series straight from the SERVER log, at most once
 * a day. This pass replaces the local episode cache WHOLESALE with server truth
 * and re-emits the series' episode events.
 *
 * Reads one Plex snapshot ([showTmdbIndex]) and returns the TMDB ids it already
 * handled, so the caller can leave them out of the main per-show pass. The day
 * clock is stamped only when the loop runs to its end; a cancelled pass returns
 * early without stamping.
 */
suspend fun WatchlistService.reconcileEpisodeEventsWithServer(
    showTmdbIndex: Map<Int, PlexLibraryItem>,
    plexService: PlexService,
): Set<Int> {
    val lastRun = defaults.getString(PLEX_EPISODE_SERVER_RECONCILE_KEY, null)
        ?.toDoubleOrNull() ?: 0.0
    val nowSeconds = now().toEpochMilli() / 1000.0
    // Runs at most once per 86400 seconds; a missing or unparsable stamp counts as 0, so the first
    // pass runs. Example: last run at 1000 s and now 50000 s gives 49000 s elapsed, so the pass is
    // skipped.
    if (nowSeconds - lastRun < PLEX_EPISODE_SERVER_RECONCILE_INTERVAL_S) return emptySet()

    val organizedSeries = items
        .filter {
            it.isDownloadedInPlex &&
                it.status == WatchlistStatus.organized &&
                (it.mediaType == MediaType.series || it.mediaType == MediaType.anime)
        }
        .distinctBy { it.tmdbId }
    if (organizedSeries.isEmpty()) {
        // Nothing to reconcile, but the pass completed — stamp the day clock.
        defaults.edit()
            .putString(PLEX_EPISODE_SERVER_RECONCILE_KEY, nowSeconds.toString())
            .commit()
        return emptySet()
    }

    val attempted = mutableSetOf<Int>()
    var corrected = 0

    for (item in organizedSeries) {
        // A cancelled pass returns the ids handled so far without persisting synced ids or
        // stamping the day clock, so the next run retries the whole pass.
        if (!currentCoroutineContext().isActive) return attempted
        // Series with no Plex show in this snapshot are skipped and not counted as attempted, so
        // the main pass still handles them.
        val ratingKey = showTmdbIndex[item.tmdbId]?.ratingKey ?: continue
        // A null result skips the series, leaving its local cache untouched rather than emptied.
        val serverTags = serverKnownEpisodeTags(item.tmdbId) ?: continue
        val key = PlexEpisodeLedger.itemKey(item.id)
        val tmdbKey = PlexEpisodeLedger.tmdbKey(item.tmdbId)
        // Taken before the replace so the log can compare the old cache with server truth.
        val before = PlexEpisodeLedger.known(knownPlexEpisodes, key, tmdbKey)
        // The local cache claims episodes the server does not hold.
        if ((before - serverTags).isNotEmpty()) {
            corrected++
            AppLogger.info(
                "Episode event reconcile: ${item.title} — local cache claims " +
                    "${before.size} episode(s), server holds ${serverTags.size}; " +
                    "re-deriving from server",
            )
        }
        PlexEpisodeLedger.replace(
            serverTags, knownPlexEpisodes,
            key, tmdbKey,
        )
        // The replace changed the ledger, so the dedup state must be rewritten.
        plexEpisodeDedupDirty = true
        emitPlexEpisodeEvents(
            item, ratingKey, plexService,
            true,
        )
        // Mark the series as synced for this pass.
        plexEpisodesSyncedIds = plexEpisodesSyncedIds + key
        attempted.add(item.tmdbId)
    }

    persistPlexEpisodeSyncedIds()
    defaults.edit()
        .putString(PLEX_EPISODE_SERVER_RECONCILE_KEY, nowSeconds.toString())
        .commit()
    AppLogger.info(
        "Episode event reconcile: checked ${attempted.size} series against the server, $corrected had a local " +
            "cache the server could not back up",
    )
    return attempted
}

/**
 * Returns the number of episodes in all seasons before [maxSeason] when TMDB numbers
 * [maxSeason] continuously after them (its lowest episode number is above that count),
 * else null.
 *
 * This stays null when the series has no prior episodes, when a season fetch fails, or
 * when the last season's lowest episode number does not exceed the prior episode count,
 * i.e. TMDB numbers each season independently. In that last case [onPerSeason] is called.
 *
 * Decisions are cached per series and max season; failed fetches are not cached.
 */
internal suspend fun continuousNumberingOffset(
    cache: MutableMap<String, Pair<Boolean, Int>>,
    tmdbId: Int,
    maxSeason: Int,
    onPerSeason: () -> Unit = {},
    seasonEpisodeNumbers: suspend (season: Int) -> List<Int>?
): Int? {
    // Keyed by max season as well, so a newly aired season triggers a fresh probe.
    val cacheKey = "$tmdbId:$maxSeason"
    cache[cacheKey]?.let { (continuous, offset) ->
        return if (continuous) offset else null
    }

    // priorOffset stays 0 for a single-season series — correctly null.
    var priorOffset = 0
    for (season in 1 until maxSeason) {
        // One failed season aborts the whole probe before anything is written to the cache.
        priorOffset += seasonEpisodeNumbers(season)?.size ?: return null
    }
    // A season fetch that returned an empty list leaves this at 0 too, so nothing is cached.
    if (priorOffset <= 0) return null

    val lastSeasonNumbers = seasonEpisodeNumbers(maxSeason) ?: return null
    // The list holds non-null Ints, so the filter does nothing; an empty last season gives null
    // here and the series is cached as per-season.
    val firstEpisode = lastSeasonNumbers.filterNotNull().minOrNull()
    // Example: seasons 1 and 2 hold 12 and 13 episodes, so priorOffset is 25; if season 3 starts
    // at 26 it is continuous, if it starts at 1 it is not.
    val continuous = firstEpisode != null && firstEpisode > priorOffset
    // Both outcomes are cached; the offset is stored even for per-season so the pair stays
    // complete, but it is only returned when continuous.
    cache[cacheKey] = continuous to priorOffset
    if (!continuous) onPerSeason()
    return if (continuous) priorOffset else null
}

private suspend fun WatchlistService.continuousNumberingOffset(
    item: WatchlistItem,
    episodes: List<Pair<Int, Int>>
): Int? {
    val client = tmdbClient ?: return null
    if (item.mediaType != MediaType.anime) return null
    val maxSeason = episodes.maxOfOrNull { it.first } ?: return null
    if (maxSeason <= 1) return null
    // Only probe TMDB when some episode from season 2+ carries a local
    // number of 1 or less, which hints at a continuous (anime) scheme.
    if (episodes.none { it.first > 1 && it.second <= 1 }) return null
    return continuousNumberingOffset(
        cache = tmdbNumberingSchemeCache,
        tmdbId = item.tmdbId,
        maxSeason = maxSeason,
        onPerSeason = {
            AppLogger.info(
                "Plex poll: ${item.title} — TMDB uses per-season numbering, skipping continuous offset"
            )
        },
        seasonEpisodeNumbers = { season ->
            // A failed fetch returns null here (not an empty list) so the
            // probe bails instead of caching a decision from incomplete data.
            seasonDetailsOrNull(client, item.tmdbId, season)
                ?.let { it.episodes?.mapNotNull { ep -> ep.episodeNumber }.orEmpty() }
        }
    )
}

/**
 * Emit events for all newly-appeared episodes of a TV show that are now available in Plex.
 *
 * Compares Plex's current episode list against [knownPlexEpisodes] to detect new
 * arrivals (e.g., S1E4 after an in-flight show had only S1E1-E3). Each newly
 * seen episode gets its own [PipelineEvent] with [EventType.statusChanged].
 * Known episodes that stay missing from Plex get removal events.
 *
 * Fail-closed: if episodes cannot be fetched, nothing is emitted.
 */
public suspend fun WatchlistService.emitPlexEpisodeEvents(
    item: WatchlistItem,
    showRatingKey: String,
    plexService: PlexService,
    suppressNotifications: Boolean
) {
    try {
        val episodes = plexService.fetchEpisodes(showRatingKey)

        val itemKey = PlexEpisodeLedger.itemKey(item.id)
        val tmdbKey = PlexEpisodeLedger.tmdbKey(item.tmdbId)
        val previouslyKnown = PlexEpisodeLedger.known(knownPlexEpisodes, itemKey, tmdbKey)

        val episodeNums = episodes.map { it.seasonNumber to it.episodeNumber }
        val plexToTmdbOffset = continuousNumberingOffset(item, episodeNums)

        // Emit new-episode-available events
        val newEvents = mutableListOf<PipelineEvent>()
        val allTags = mutableSetOf<String>()
        for (episode in episodes) {
            val tag = episodeTag(episode.seasonNumber, episode.episodeNumber)
            if (tag !in previouslyKnown) {
                allTags.add(tag)

                // With continuous numbering, seasons after the first also get a TMDB-style tag
                // built by adding the offset to the Plex episode number; season 1 never gets one.
                val episodeTmdbTag = plexToTmdbOffset?.let { offset ->
                    if (episode.seasonNumber > 1) episodeTag(episode.seasonNumber, offset + episode.episodeNumber)
                    else null
                }

                // Skip generic numbered titles (e.g. "Episode 1")
                val meaningfulTitle = if (episode.title?.let { isGenericEpisodeTitle(it) } == true) null else episode.title

                val event = PipelineEvent(
                    watchlistItemId = item.id,
                    tmdbId = item.tmdbId,
                    type = EventType.statusChanged,
                    oldStatus = null,
                    newStatus = WatchlistStatus.organized,
                    message = "${item.title} — $tag available ${activeMediaServerStore.current.inLibraryPhrase}",
                    timestamp = instantOfEpochSeconds(
                        PlexEpisodeBackfill.eventTimestamp(episode.addedAt, suppressNotifications, now().toEpochMilli() / 1000.0)
                    ),
                    source = EventSource.macos,
                    severity = Severity.info,
                    episodeTag = tag,
                    episodeTitle = meaningfulTitle,
                    tmdbEpisodeTag = episodeTmdbTag,
                    plexRatingKey = episode.ratingKey,
                    viewCount = episode.viewCount,
                    addedByUserId = item.addedByUserId
                )
                newEvents.add(event)
            }
        }

        // Note the library folder of every episode with a file path, regardless of suppressNotifications
        for (episode in episodes) {
            val filePath = episode.filePath
            if (filePath.isNullOrEmpty()) continue
            val parentDir = File(filePath).parentFile ?: continue
            settings.noteLibraryFolder(parentDir)
        }

        // Emit removal events for episodes that disappeared from Plex
        val removalEvents = mutableListOf<PipelineEvent>()
        val removedTags = mutableSetOf<String>()
        // Removal is only judged when both sets are non-empty, so an empty episode list from Plex
        // never counts as every known episode going missing.
        if (previouslyKnown.isNotEmpty() && episodes.isNotEmpty()) {
            val currentPlexTags = episodes.map { episodeTag(it.seasonNumber, it.episodeNumber) }.toSet()
            val missingEpisodes = previouslyKnown - currentPlexTags

            for (tag in missingEpisodes) {
                // A miss is recorded on each poll, and the episode is reported removed only once
                // the tracker says to transition; a single absent poll does not emit an event.
                val shouldTransition = plexRemovalTracker.recordEpisodeMiss(item.id, tag)
                if (shouldTransition) {
                    // The miss count is reset as soon as a removal is decided, so a later
                    // reappearance and disappearance starts counting from zero.
                    plexRemovalTracker.clearEpisodeMisses(item.id, tag)
                    removedTags.add(tag)

                    // Map Plex tag to TMDB tag
                    var tmdbEventTag: String? = null
                    plexToTmdbOffset?.let { offset ->
                        val match = Regex("""S(\d+)E(\d+)""").find(tag)
                        val s = match?.groupValues?.get(1)?.toIntOrNull()
                        val ep = match?.groupValues?.get(2)?.toIntOrNull()
                        // Same rule as for new episodes: only seasons above 1 are shifted, and a
                        // tag that does not parse as SnEm gets no alternate tag.
                        if (s != null && s > 1 && ep != null) {
                            tmdbEventTag = episodeTag(s, offset + ep)
                        }
                    }

                    val event = PipelineEvent(
                        watchlistItemId = item.id,
                        tmdbId = item.tmdbId,
                        type = EventType.statusChanged,
                        oldStatus = WatchlistStatus.organized,
                        newStatus = WatchlistStatus.unavailable,
                        message = "${item.title} — $tag removed from Plex",
                        timestamp = now(),
                        source = EventSource.macos,
                        severity = Severity.warning,
                        episodeTag = tag,
                        episodeTitle = null,
                        tmdbEpisodeTag = tmdbEventTag,
                        plexRatingKey = null,
                        addedByUserId = item.addedByUserId
                    )
                    removalEvents.add(event)
                }
            }

            // Clear miss counts for known episodes that are still in Plex
            for (tag in currentPlexTags) {
                if (tag in previouslyKnown) {
                    plexRemovalTracker.clearEpisodeMisses(item.id, tag)
                }
            }
        }

        // Nothing to save — mark the item synced and return
        if (newEvents.isEmpty() && removalEvents.isEmpty()) {
            // An empty diff still counts as a completed sync, so the item is marked synced and the
            // dedup state is flagged for saving.
            plexEpisodesSyncedIds = plexEpisodesSyncedIds + itemKey
            plexEpisodeDedupDirty = true
            return
        }

        // Track whether both save batches succeeded — needed before the finish step
        var newEpisodesSaved = newEvents.isEmpty()
        var removalsSaved = removalEvents.isEmpty()

        // Save new episode events
        if (newEvents.isNotEmpty()) {
            // With notifications suppressed, events still go to the server but are not added to
            // the local engine.
            if (!suppressNotifications) {
                pipelineEngine.addLocalEvents(newEvents, item)
            }

            // Save all at once via batch — only record ledger on confirmed success
            try {
                val records = newEvents.map { it.toRecord(household.clientId) }
                // The ledger depends on this result; if saveBatch throws, newEpisodesSaved stays
                // false and the tags remain unknown, so the same events are built again next poll.
                newEpisodesSaved = pipelineEventServerClient.saveBatch(records, suppressAlert = suppressNotifications)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                AppLogger.error("Batch server save failed for ${item.title}: ${WatchlistServiceHelpers.describe(e)}")
            }
            if (newEpisodesSaved) {
                // Only tags are recorded whose events the server confirmed, which keeps the ledger
                // from hiding episodes that were never saved.
                PlexEpisodeLedger.record(allTags, knownPlexEpisodes, itemKey, tmdbKey)
                AppLogger.info("Plex poll: ${item.title} — emitted ${newEvents.size} new episode event(s) (${previouslyKnown.size} already known)${if (suppressNotifications) " (notifications suppressed)" else ""}")
            } else {
                AppLogger.warning("Plex poll: ${item.title} — ${newEvents.size} episode event(s) NOT saved (server deferred) — will retry next cycle")
            }
        }

        // Save episode removal events as batch
        if (removalEvents.isNotEmpty()) {
            if (!suppressNotifications) {
                pipelineEngine.addLocalEvents(removalEvents, item)
            }

            try {
                val records = removalEvents.map { it.toRecord(household.clientId) }
                removalsSaved = pipelineEventServerClient.saveBatch(records)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                AppLogger.error("Batch server save failed for episode removals in ${item.title}: ${WatchlistServiceHelpers.describe(e)}")
            }
            if (removalsSaved) {
                // Tags leave the ledger only after the removal save succeeds; otherwise the misses
                // were already cleared and counting starts again.
                PlexEpisodeLedger.forget(removedTags, knownPlexEpisodes, itemKey, tmdbKey)
                plexEpisodeDedupDirty = true
                AppLogger.info("Plex poll: ${item.title} — ${removalEvents.size} episode(s) removed from Plex")
            } else {
                AppLogger.warning("Plex poll: ${item.title} — ${removalEvents.size} removal event(s) NOT saved (server deferred)")
            }
        }

        // Only mark finished when both save batches succeeded (or were empty)
        if (newEpisodesSaved && removalsSaved) {
            plexEpisodesSyncedIds = plexEpisodesSyncedIds + itemKey
            plexEpisodeDedupDirty = true
        }
    } catch (e: CancellationException) {
        // Any other failure, including the fetch, is only logged at debug level and nothing is
        // emitted or recorded.
        throw e
    } catch (e: Exception) {
        AppLogger.debug("Plex poll: failed to fetch episodes for '${item.title}': ${WatchlistServiceHelpers.describe(e)}")
    }
}

// Writes the synced episode IDs and the known episodes to their caches, only when they changed.
internal fun WatchlistService.persistPlexEpisodeSyncedIds() {
    if (plexEpisodeDedupDirty) {
        // Snapshot the set into a list.
        plexEpisodeSyncedIdsCache.save(plexEpisodesSyncedIds.toList())
        knownPlexEpisodesCache.save(
            knownPlexEpisodes.mapValues { it.value.toList() },
        )
        // Reset only after both saves return, so a throwing save leaves the flag set for a retry.
        plexEpisodeDedupDirty = false
    }
}

// Pre-seeds the known Plex episodes of one watchlist item and saves matching server events.
internal suspend fun WatchlistService.seedKnownPlexEpisodes(item: WatchlistItem) {
    // When Plex is disconnected the item is left as it is, neither synced nor failed, so a later
    // run seeds it.
    if (!plexService.connectionState.value.isConnected) return
    // Find the show's ratingKey across the show libraries.
    var showKey: String? = null
    var libraryFailed = false
    val showLibraries = plexService.libraries.value.filter { it.type == "show" }
    for (library in showLibraries) {
        try {
            val key = plexService.fetchAllLibraryItems(library).firstOrNull { it.tmdbId == item.tmdbId }?.ratingKey
            if (key != null) {
                showKey = key
                break
            }
        } catch (error: CancellationException) {
            // Cancellation is rethrown so the caller's coroutine stops, instead of being counted
            // as a library failure.
            throw error
        } catch (_: Exception) {
            // A library that did not answer may hold the show: telling "not in
            // Plex" apart from "did not look" decides the ledger. Do not mark
            // the item done — the quiet backfill retries it later.
            libraryFailed = true
        }
    }
    // Without a key, a failed library means the lookup is incomplete, and that case must not be
    // recorded as "not in Plex".
    if (showKey == null && libraryFailed) {
        AppLogger.debug("Pre-seed Plex episodes for ${item.title}: a Plex library did not answer, left unseeded so the quiet backfill retries it")
        return
    }
    if (showKey == null) {
        // Every library answered and the show is absent: record the item as
        // synced with no episodes.
        plexEpisodesSyncedIds += PlexEpisodeLedger.itemKey(item.id)
        plexEpisodeDedupDirty = true
        persistPlexEpisodeSyncedIds()
        return
    }

    try {
        val allEpisodes = plexService.fetchEpisodes(showKey)
        val ledgerKey = PlexEpisodeLedger.itemKey(item.id)
        val tmdbKey = PlexEpisodeLedger.tmdbKey(item.tmdbId)
        // The set is a LinkedHashSet, so duplicate season/episode pairs collapse into one tag
        // while the fetch order is kept.
        val knownTags = allEpisodes.mapTo(LinkedHashSet()) { episodeTag(it.seasonNumber, it.episodeNumber) }

        val continuousOffset = continuousNumberingOffset(
            item,
            allEpisodes.map { it.seasonNumber to it.episodeNumber }
        )
        val serverEvents = allEpisodes.map { episode ->
            val tag = episodeTag(episode.seasonNumber, episode.episodeNumber)
            // Only seasons after the first get a second tag: with an offset of 10, S02E03 also
            // carries S02E13, the number the episode would have if counting ran on from season
            // one. A null offset means no such tag.
            val plainTmdbTag = if (continuousOffset != null && episode.seasonNumber > 1) {
                episodeTag(episode.seasonNumber, continuousOffset + episode.episodeNumber)
            } else {
                null
            }
            PipelineEvent(
                watchlistItemId = item.id,
                tmdbId = item.tmdbId,
                type = EventType.statusChanged,
                oldStatus = null,
                newStatus = WatchlistStatus.organized,
                message = "${item.title} — $tag available ${activeMediaServerStore.current.inLibraryPhrase}",
                timestamp = instantOfEpochSeconds(PlexEpisodeBackfill.eventTimestamp(
                    addedAt = episode.addedAt,
                    isBackfill = true,
                    now = now().toEpochMilli() / 1000.0
                )),
                source = EventSource.macos,
                severity = Severity.info,
                episodeTag = tag,
                episodeTitle = episode.title?.takeUnless { isGenericEpisodeTitle(it) },
                tmdbEpisodeTag = plainTmdbTag,
                plexRatingKey = episode.ratingKey,
                viewCount = episode.viewCount,
                addedByUserId = item.addedByUserId
            )
        }
        // With no episodes there is nothing to save, so the server call is skipped and the item
        // goes straight to being marked as synced.
        if (serverEvents.isNotEmpty()) {
            val stored = try {
                // Every event is saved in a single batch, so the ledger below is updated only for
                // a batch that was fully accepted.
                pipelineEventServerClient.saveBatch(serverEvents.map { it.toRecord(household.clientId) }, true)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                AppLogger.warning(
                    "Pre-seed server save failed for ${item.title}: ${WatchlistServiceHelpers.describe(error)}, left unseeded so the quiet backfill retries it"
                )
                return
            }
            // A false result without an exception is a deferred save, which is treated like a
            // failure: the ledger stays unchanged and the item stays unsynced.
            if (!stored) {
                // The events are not on the server yet, so the ledger must not
                // claim them.
                AppLogger.warning(
                    "Pre-seed server save for ${item.title} was deferred, left unseeded so the quiet backfill retries it"
                )
                return
            }
        }

        // An empty fetch leaves the existing ledger entries in place instead of replacing them
        // with nothing, but the item is still marked as synced below.
        if (knownTags.isNotEmpty()) {
            PlexEpisodeLedger.replace(
                knownTags, knownPlexEpisodes, ledgerKey, tmdbKey
            )
        }
        // The item is marked as synced only after the events are stored and the ledger is updated,
        // so a return at any earlier step leaves it for the quiet backfill to retry.
        plexEpisodesSyncedIds += ledgerKey
        plexEpisodeDedupDirty = true
        persistPlexEpisodeSyncedIds()
        if (serverEvents.isNotEmpty()) {
            AppLogger.info("🔒 Pre-seeded ${knownTags.size} known Plex episode(s) for ${item.title} with server events — iOS will detect them as in Plex")
        } else {
            AppLogger.info("🔒 Pre-seeded ${item.title} — no episodes found in Plex")
        }
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        // A fetch that failed may have missed episodes the ledger must know
        // about — mark nothing as synced so the quiet backfill re-checks.
        AppLogger.debug("Pre-seed Plex episodes failed for ${item.title}: ${WatchlistServiceHelpers.describe(error)} — left unseeded so the quiet backfill retries it")
    }
}

/** Link a renamed file to a family-shared watchlist item. */
suspend fun WatchlistService.linkRenamedFile(tmdbId: Int, mediaType: MediaType, parsedInfo: ParsedInfo) {
    // Every household copy of the same TMDB id and media type is advanced independently.
    for (item in householdCopies(tmdbId, mediaType)) {
        linkRenamedFile(item.id, parsedInfo)
    }
}

private suspend fun WatchlistService.linkRenamedFile(itemId: UUID, parsedInfo: ParsedInfo) {
    // Look up fresh state — the item may have transitioned since the call started
    val item = items.firstOrNull { it.id == itemId } ?: return
    val tmdbId = item.tmdbId

    // Episodic items are linked in any status; other items only while awaiting import.
    val isEpisodic = item.mediaType == MediaType.series || item.mediaType == MediaType.anime
    val canLink = isEpisodic || item.status in WatchlistStatus.awaitingImport
    if (!canLink) return

    // Extract episode info from renamed file
    val season = parsedInfo.season
    val episode = parsedInfo.episode
    // A tag is only built when both season and episode are present; otherwise the events carry no
    // tag.
    val episodeTag = if (season != null && episode != null) {
        RenameSome(episodeTag(season, episode))
    } else null
    // An empty episode title is treated like a missing one.
    val episodeName = RenameSome(parsedInfo.episodeTitle?.takeIf { it.isNotEmpty() })

    // Completed episodic items (fully organized) still get an episode-level
    // event. Emit the event but do NOT change the item's status.
    if (isEpisodic && item.status == WatchlistStatus.organized) {
        // The from/to pair is fixed rather than read from the item, so this records an episode
        // event without a real transition.
        pipelineEngine.emitEvent(
            item = item,
            type = EventType.statusChanged,
            oldStatus = WatchlistStatus.processing,
            newStatus = WatchlistStatus.organized,
            message = "${item.title} ${episodeTag?.value ?: ""} is ready to be watched",
            severity = Severity.info,
            episodeTag = episodeTag,
            episodeTitle = episodeName
        )
        return
    }

    // Step 1: If the file appeared while the item is still downloading (race condition),
    // first progress to downloaded before we advance further.
    if (item.status in WatchlistStatus.inFlightWithArr) {
        // Re-reads the item because the earlier snapshot may be stale; skips the bump if another
        // path already moved it past downloading.
        val preCheck = items.firstOrNull { it.id == itemId }
        if (preCheck != null && preCheck.status in WatchlistStatus.inFlightWithArr) {
            updateItemStatus(item = preCheck, status = WatchlistStatus.downloaded, episodeTag = episodeTag, episodeTitle = episodeName)
            // Spaces out consecutive status changes so they are not emitted back to back.
            delay(200)
        }
    }

    // Step 2: If item has been downloaded, transition to processing
    val postD = items.firstOrNull { it.id == itemId }
    if (postD != null && postD.status == WatchlistStatus.downloaded) {
        updateItemStatus(item = postD, status = WatchlistStatus.processing, episodeTag = episodeTag, episodeTitle = episodeName)
        // Short pause before the next status change
        delay(200)
    }

    // Step 3: processing → organized (with episode tag)
    val postP = items.firstOrNull { it.id == itemId }
    if (postP != null && postP.status == WatchlistStatus.processing) {
        updateItemStatus(item = postP, status = WatchlistStatus.organized, episodeTag = episodeTag, episodeTitle = episodeName)
    }

    // Logs the initial snapshot's title even if no transition happened.
    AppLogger.info("Linked renamed file to watchlist item '${item.title}' (tmdb:$tmdbId)")
}

/** Flags [item] ready to watch in Plex and pushes that to CloudKit. */
internal suspend fun WatchlistService.markAsAvailableInPlex(item: WatchlistItem) {
    val id = item.id
    var updated: WatchlistItem? = null
    _items
        .update { current ->
            val idx = current.indexOfFirst { it.id == id }
            if (idx >= 0) {
                // The item is copied before mutation so the list held in _items is never altered
                // in place; update may rerun this lambda, and each run starts from a fresh copy.
                val mutable = current[idx].copy()
                mutable.isDownloadedInPlex = true
                updated = mutable
                current.toMutableList().also { list -> list[idx] = mutable }
            } else {
                // Reset on the miss branch because update can retry, so a value set by an earlier
                // attempt must not survive.
                updated = null
                current
            }
        }
    // An id no longer in the list ends the call with no settings sync and no server save.
    val u = updated ?: return
    syncItemsToSettings()
    try {
        cloudKitManager.saveSync(u)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) { // Best-effort save; a failure is ignored.
    }
}

/** Puts a falsely watchable item back into the downloading state, locally and on the server. */
internal suspend fun WatchlistService.revertFalseWatchable(item: WatchlistItem) {
    val id = item.id
    var updated: WatchlistItem? = null
    _items
        .update { current ->
            val idx = current.indexOfFirst { it.id == id }
            if (idx >= 0) {
                val mutable = current[idx].copy()
                mutable.status = WatchlistStatus.downloading
                mutable.isDownloadedInPlex = false
                mutable.isArrUnmonitored = false
                mutable.errorMessage = null
                // The timestamp is reset so the reverted downloading state counts from now.
                mutable.dateStatusChanged = now()
                updated = mutable
                current.toMutableList().also { list -> list[idx] = mutable }
            } else {
                updated = null
                current
            }
        }
    val u = updated ?: return
    syncItemsToSettings()
    try {
        cloudKitManager.saveSync(u)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        AppLogger.warning(
            "Reverted '${item.title}' locally but the server save failed: " + WatchlistServiceHelpers.describe(e)
        )
    }
}

// Marks a watchlist item as unavailable from Plex: it clears the item's Plex-related state,
// persists the change, and then launches the background cleanup of the item's watched status.
suspend fun WatchlistService.markAsUnavailableFromPlex(item: WatchlistItem) {
    // Immutable mutation helpers — code uses `_items.update {}` + copy-then-set instead
    // of in-place mutation of the captured list reference.
    var changed = false
    // The lambda may be retried if the state changes concurrently, so it sets changed on every
    // path; a stale true from a discarded attempt can't survive.
    _items.update { current ->
        val idx = current.indexOfFirst { it.id == item.id }
        if (idx < 0) {
            changed = false
            current
        } else {
            // Copy before setting the flag so the item held by the old list, and by any reader of
            // it, is never mutated.
            val updated = current[idx].copy().apply { isDownloadedInPlex = false }
            changed = true
            current.toMutableList().also { it[idx] = updated }
        }
    }
    // Settings are written only when the item was actually in the list; a missing id skips
    // persistence but still clears the counters below.
    if (changed) syncItemsToSettings()
    deviceStateCloudKitManager.downloadFailedRetryCount =
        deviceStateCloudKitManager.downloadFailedRetryCount - WatchlistServiceHelpers.uuidString(item.id)
    plexRemovalTracker.clearMisses(item.id)
    // Also clear any per-episode miss counters for this item.
    plexRemovalTracker.clearAllEpisodeMisses(item.id)
    // Reset the revert-cycle counter.
    revertCycleCount = revertCycleCount - WatchlistServiceHelpers.uuidString(item.id)
    persistRevertCycleCount()
    cloudKitManager.invalidatePlexLibraryCache()
    refreshPlexLibraryIndex()

    val unavailableItem = item.copy().apply { isDownloadedInPlex = false }
    // The item was copied above so the coroutine never sees the caller's instance change after
    // launch.
    scope.launch {
        // Update the UI status first, then run the cleanup.
        updateItemStatus(unavailableItem, WatchlistStatus.unavailable)

        // Cleanup of Plex watched-history records for this item.
        performPlexRemovalCleanup(item)

        val userId = household.userId
        if (item.tmdbId > 0) {
            // Delete the watched status on the server; failures are only logged.
            try {
                watchedStatusServerClient.delete(
                    key = WatchedKey(
                        tmdbId = item.tmdbId,
                        mediaType = item.mediaType.rawValue,
                    ),
                    userId = userId,
                )
            } catch (c: CancellationException) {
                // Rethrow cancellation so scope cancellation isn't swallowed by the generic
                // handler below.
                throw c
            } catch (e: Exception) {
                AppLogger.warning(
                    "Plex removal: failed to delete watched status for '${item.title}' " +
                        "(tmdb:${item.tmdbId}): ${WatchlistServiceHelpers.describe(e)}",
                )
            }
            // The local cache is cleared even when the server delete failed.
            plexWatchHistoryService.removeFromLocalCache(item.tmdbId)
        }
    }
}

suspend fun WatchlistService.purgeStaleUnavailableItems() {
    val nowInstant = now()
    // Items that have been unavailable for at least seven days
    val staleItems = items.filter { item ->
        item.status == WatchlistStatus.unavailable &&
            ageSeconds(nowInstant, item) >= 604800.0
    }

    val userId = household.userId
    for (item in staleItems) {
        // The item leaves the in-memory list and is marked pending deletion before any remote
        // call, so a failure below must undo both through restoreAfterFailedRemoval.
        items = items.filterNot { it.id == item.id }
        pendingDeletionIds = pendingDeletionIds + item.id

        // Record the item as dismissed so sync does not re-import it
        val mediaTypeString = if (item.mediaType == MediaType.movie) "movie" else "show"
        watchlistSettings.dismissSyncItem(
            tmdbId = item.tmdbId,
            mediaType = mediaTypeString,
            tvdbId = item.tvdbId,
        )
        AppLogger.info("Added '${item.title}' to dismissed items — will not be re-imported by sync")

        try {
            // Delete the CloudKit record, pipeline events and watched status for this item
            cloudKitManager.delete(item.id, item.title)
            try {
                // Event and watched-status deletions swallow their own errors, so only a failed
                // CloudKit delete triggers the restore path.
                pipelineEventServerClient.deleteEvents(WatchlistServiceHelpers.uuidString(item.id))
            } catch (ce: CancellationException) { throw ce } catch (_: Exception) {
                // best-effort
            }
            // A tmdbId of zero or below means no watched-status key can be built, so that deletion
            // is skipped.
            if (item.tmdbId > 0) {
                try {
                    watchedStatusServerClient.delete(
                        WatchedKey(item.tmdbId, item.mediaType.rawValue),
                        userId
                    )
                } catch (ce: CancellationException) { throw ce } catch (_: Exception) { }
            }
            AppLogger.info(
                "Auto-purged stale unavailable item: '${item.title}' " +
                    "(unavailable for ${(ageSeconds(nowInstant, item) / 86400).toInt()}d)"
            )
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: Exception) {
            // Restore the item and remove the dismissed entry so the next cycle can retry.
            restoreAfterFailedRemoval(item)
            // Undismissing keeps the dismissed list consistent with the restored item; otherwise
            // sync would skip it while it still sits in the list.
            watchlistSettings.undismissSyncItem(
                tmdbId = item.tmdbId,
                mediaType = mediaTypeString,
                tvdbId = item.tvdbId,
            )
            AppLogger.error(
                "Failed to purge unavailable item '${item.title}', " +
                    "kept it for the next cycle: ${WatchlistServiceHelpers.describe(e)}"
            )
        }
    }

    // Persist once after all purges complete.
    if (staleItems.isNotEmpty()) {
        // Runs even if every purge failed, since each failure still rewrote the list through the
        // restore.
        syncItemsToSettings()
    }
}

/**
 * Perform cleanup actions when an item disappears from Plex.
 */
suspend fun WatchlistService.performPlexRemovalCleanup(item: WatchlistItem) {
    // 1) Radarr deletion (movies, TWO_WAY sync mode only)
    val radarrConn = watchlistSettings.realRadarrConnection
    val radarrId = item.radarrId
    if (radarrConn != null &&
        radarrConn.syncMode == SyncMode.TWO_WAY &&
        radarrConn.isConnected &&
        radarrId != null &&
        item.mediaType == MediaType.movie
    ) {
        try {
            radarrService.deleteMovie(
                radarrId = radarrId,
                connection = radarrConn,
            )
            AppLogger.info("Plex removal: deleted '${item.title}' from Radarr")
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: Exception) {
            AppLogger.warning(
                "Plex removal: failed to delete '${item.title}' from Radarr: ${WatchlistServiceHelpers.describe(e)}"
            )
        }
    }

    // 2) *arr unmonitor (item still monitored)
    if (!item.isArrUnmonitored) {
        val arrId = if (item.mediaType == MediaType.movie) item.radarrId else item.sonarrId
        // For shows the Sonarr id is passed; the id may be null when the item was never added to
        // an *arr.
        markAsArrUnmonitored(item, arrId = arrId)
    }

    // 3) MDBList removal (remove item from all lists)
    val mdbConn: MDBListConnection? = watchlistSettings.mdblistConnection
    // The early return only skips the MDBList step; Radarr and unmonitor steps have already run.
    if (mdbConn == null || !mdbConn.isConnected) return
    val mediaTypeString = if (item.mediaType == MediaType.movie) "movie" else "show"
    val removedCount = mdblistService.removeItemFromAllLists(
        mdbConn = mdbConn,
        tmdbId = item.tmdbId,
        mediaType = mediaTypeString,
    )
    if (removedCount > 0) {
        AppLogger.info("Plex removal: removed '${item.title}' from $removedCount MDBList list(s)")
    }
}

fun WatchlistService.markAsArrUnmonitored(item: WatchlistItem, arrId: Int? = null) {
    val itemId = item.id
    var updated: WatchlistItem? = null
    // The copy is built inside the lambda so a retried update works from the current list, not a
    // stale one.
    _items.update { list ->
        val idx = list.indexOfFirst { it.id == itemId }
        if (idx < 0) {
            // Reset on every pass because update may rerun this lambda when another writer changes
            // the list first.
            updated = null
            return@update list
        }
        val copy = list[idx].copy()
        copy.isArrUnmonitored = true
        updated = copy
        list.toMutableList().also { it[idx] = copy }
    }
    // Nothing is synced or saved when the item is no longer in the list.
    val saved = updated ?: return
    syncItemsToSettings()
    cloudKitManager.debouncedSave(saved)
}

/**
 * Returns true only when Radarr ends up monitoring the item (or already has it with a file); false
 * when there is no connection, no radarrId, or the calls fail.
 */
suspend fun WatchlistService.remonitorMovieAndSearch(item: WatchlistItem, forceSearch: Boolean = false): Boolean {
    val connection = watchlistSettings.realRadarrConnection
    if (connection == null || !connection.isConnected) return false

    try {
        // Resolve radarrId: use stored value, then fall back to status query.
        val status = radarrService.fetchMovieStatus(item.tmdbId, connection)
        // A stored radarrId wins; the status lookup still runs because its monitored and
        // downloaded flags are needed below.
        val radarrId = item.radarrId ?: status?.radarrId

        if (radarrId == null) {
            AppLogger.warning("⚠️ Re-request: could not resolve radarrId for '${item.title}' — cannot re-monitor")
            return false
        }

        // Skipped when forced so a re-grab still searches for a different release.
        if (!forceSearch && status != null && status.monitored && status.isDownloaded) {
            AppLogger.debug("ℹ️ Re-request: '${item.title}' already monitored with a file in Radarr — no search needed")
            clearArrUnmonitored(item, radarrId)
            return true
        }

        // Re-monitor in Radarr first, then trigger the search.
        radarrService.monitorMovie(radarrId, connection)
        radarrService.triggerMovieSearch(radarrId, connection)

        clearArrUnmonitored(item, radarrId)
        setRadarrOnline(true)
        val kind = if (forceSearch) "Re-grab" else "Re-request"
        AppLogger.info("✅ $kind: re-monitored '${item.title}' in Radarr and triggered a search")
        statusPollingService.pollSoon()
        return true
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        AppLogger.warning("⚠️ Re-request: could not re-monitor '${item.title}' in Radarr: ${WatchlistServiceHelpers.describe(e)}")
        return false
    }
}

suspend fun WatchlistService.performMovieReGrab(item: WatchlistItem) {
    AppLogger.info("Re-grab: '${item.title}' — bypassing the Plex check and asking Radarr for another release")

    // Force the search: a monitored item that already has a file would otherwise skip it.
    val ok = remonitorMovieAndSearch(item, forceSearch = true)

    if (ok) {
        // Clear the request only once Radarr is actually re-searching.
        clearReGrabIntent(item)
        // The stored copy no longer carries the intent; the caller's copy still does.
        updateItemStatus(items.firstOrNull { it.id == item.id } ?: item, WatchlistStatus.requested)
    } else {
        // Radarr unreachable — leave the request pending so it can be retried.
        AppLogger.warning("Re-grab: '${item.title}' could not reach Radarr — leaving the request pending for retry")
    }
}

/**
 * Opens a re-grab intent for the item by stamping `reGrabRequestedAt` with the current time.
 * Nothing else on the item is changed.
 */
fun WatchlistService.openReGrabIntentForRejectedRelease(item: WatchlistItem) {
    val itemId = item.id
    var updated: WatchlistItem? = null
    _items.update { list ->
        val idx = list.indexOfFirst { it.id == itemId }
        if (idx < 0) {
            updated = null
            return@update list
        }
        // Stamping a copy rather than the shared instance keeps the old list element unchanged for
        // other readers.
        val copy = list[idx].copy()
        copy.reGrabRequestedAt = now()
        updated = copy
        list.toMutableList().also { it[idx] = copy }
    }
    val saved = updated ?: return
    syncItemsToSettings()
    cloudKitManager.debouncedSave(saved)
}

/** Clears the re-grab request timestamp on the item, if it is still present in the watchlist. */
fun WatchlistService.clearReGrabIntent(item: WatchlistItem) {
    val target = item.id
    var updated: WatchlistItem? = null
    _items.update { items ->
        val index = items.indexOfFirst { it.id == target }
        if (index < 0) {
            // The update may be retried, so drop any result from an earlier attempt.
            updated = null
            return@update items
        }
        // Replaces the element with a modified copy instead of mutating it in place, so the old
        // list state stays unchanged if the update retries.
        val newItem = items[index].copy()
        newItem.reGrabRequestedAt = null
        updated = newItem
        val result = items.toMutableList()
        result[index] = newItem
        result
    }
    // Persistence and the debounced save run outside the update lambda, so a retried update never
    // triggers them twice; an item removed meanwhile leaves updated null and skips both.
    val saved = updated ?: return
    syncItemsToSettings()
    cloudKitManager.debouncedSave(saved)
}

/** Clears ``arrUnmonitored`` and, when given, stores [radarrId]. Only if the item is still present. */
fun WatchlistService.clearArrUnmonitored(item: WatchlistItem, radarrId: Int? = null) {
    val target = item.id
    var updated: WatchlistItem? = null
    _items.update { items ->
        val index = items.indexOfFirst { it.id == target }
        if (index < 0) {
            // The update may be retried, so drop any result from an earlier attempt.
            updated = null
            return@update items
        }
        val newItem = items[index].copy()
        // A null radarrId keeps the stored value rather than clearing it.
        if (radarrId != null) newItem.radarrId = radarrId
        newItem.isArrUnmonitored = false
        updated = newItem
        val result = items.toMutableList()
        result[index] = newItem
        result
    }
    val saved = updated ?: return
    syncItemsToSettings()
    cloudKitManager.debouncedSave(saved)
}

// ── Internal ─────────────────────────────────────────────────────────────────

/** Seconds elapsed between the item's last status change and [nowInstant]. */
private fun ageSeconds(nowInstant: Instant, item: WatchlistItem): Double =
    (nowInstant.toEpochMilli() - item.dateStatusChanged.toEpochMilli()) / 1000.0

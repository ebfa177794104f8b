package ai.zallavel.core.pipeline.watchlist

import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.media.plex.PlexEpisodeBackfill
import ai.zallavel.core.media.plex.PlexEpisodeLedger
import ai.zallavel.core.media.plex.PlexService
import ai.zallavel.core.pipeline.EventSource
import ai.zallavel.core.pipeline.EventType
import ai.zallavel.core.pipeline.PipelineEvent
import ai.zallavel.core.pipeline.Severity
import ai.zallavel.core.pipeline.WatchlistItem
import ai.zallavel.core.pipeline.WatchlistStatus
import ai.zallavel.core.pipeline.instantOfEpochSeconds
import ai.zallavel.core.rename.isGenericEpisodeTitle
import java.io.File
import java.util.concurrent.CancellationException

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
            val tag = w2EpisodeTag(episode.seasonNumber, episode.episodeNumber)
            if (tag !in previouslyKnown) {
                allTags.add(tag)

                // With continuous numbering, seasons after the first also get a TMDB-style tag
                // built by adding the offset to the Plex episode number; season 1 never gets one.
                val episodeTmdbTag = plexToTmdbOffset?.let { offset ->
                    if (episode.seasonNumber > 1) w2EpisodeTag(episode.seasonNumber, offset + episode.episodeNumber)
                    else null
                }

                // Skip generic numbered titles (e.g. "Episode 1")
                val meaningfulTitle = if (episode.title?.let { isGenericEpisodeTitle(it) } == true) null else episode.title

                val event = PipelineEvent(
                    watchlistItemId = item.id,
                    tmdbId = item.tmdbId,
                    eventType = EventType.statusChanged,
                    previousStatus = null,
                    newStatus = WatchlistStatus.organized,
                    serviceMessage = "${item.title} — $tag available ${activeMediaServerStore.current.inLibraryPhrase}",
                    timestamp = instantOfEpochSeconds(
                        PlexEpisodeBackfill.eventTimestamp(episode.addedAt, suppressNotifications, now().toEpochMilli() / 1000.0)
                    ),
                    source = EventSource.macos,
                    severity = Severity.info,
                    episodeTag = tag,
                    episodeTitle = meaningfulTitle,
                    alternateEpisodeTag = episodeTmdbTag,
                    plexRatingKey = episode.ratingKey,
                    plexViewCount = episode.viewCount,
                    userId = item.addedByUserId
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
            val currentPlexTags = episodes.map { w2EpisodeTag(it.seasonNumber, it.episodeNumber) }.toSet()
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
                            tmdbEventTag = w2EpisodeTag(s, offset + ep)
                        }
                    }

                    val event = PipelineEvent(
                        watchlistItemId = item.id,
                        tmdbId = item.tmdbId,
                        eventType = EventType.statusChanged,
                        previousStatus = WatchlistStatus.organized,
                        newStatus = WatchlistStatus.unavailable,
                        serviceMessage = "${item.title} — $tag removed from Plex",
                        timestamp = now(),
                        source = EventSource.macos,
                        severity = Severity.warning,
                        episodeTag = tag,
                        episodeTitle = null,
                        alternateEpisodeTag = tmdbEventTag,
                        plexRatingKey = null,
                        userId = item.addedByUserId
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
                newEpisodesSaved = pipelineEventServerClient.saveBatch(records, suppressNotifications = suppressNotifications)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                AppLogger.error("Batch server save failed for ${item.title}: ${WatchlistServiceSliceW2.describe(e)}")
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
                AppLogger.error("Batch server save failed for episode removals in ${item.title}: ${WatchlistServiceSliceW2.describe(e)}")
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
        AppLogger.debug("Plex poll: failed to fetch episodes for '${item.title}': ${WatchlistServiceSliceW2.describe(e)}")
    }
}

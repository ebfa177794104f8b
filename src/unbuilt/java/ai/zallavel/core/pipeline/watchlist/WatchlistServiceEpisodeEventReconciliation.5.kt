package ai.zallavel.core.pipeline.watchlist

import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.media.plex.PlexEpisodeBackfill
import ai.zallavel.core.media.plex.PlexEpisodeLedger
import ai.zallavel.core.pipeline.EventSource
import ai.zallavel.core.pipeline.EventType
import ai.zallavel.core.pipeline.PipelineEvent
import ai.zallavel.core.pipeline.Severity
import ai.zallavel.core.pipeline.WatchlistItem
import ai.zallavel.core.pipeline.WatchlistStatus
import ai.zallavel.core.pipeline.instantOfEpochSeconds
import ai.zallavel.core.rename.isGenericEpisodeTitle
import java.util.concurrent.CancellationException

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
        val knownTags = allEpisodes.mapTo(LinkedHashSet()) { w2EpisodeTag(it.seasonNumber, it.episodeNumber) }

        val continuousOffset = continuousNumberingOffset(
            item,
            allEpisodes.map { it.seasonNumber to it.episodeNumber }
        )
        val serverEvents = allEpisodes.map { episode ->
            val tag = w2EpisodeTag(episode.seasonNumber, episode.episodeNumber)
            // Only seasons after the first get a second tag: with an offset of 10, S02E03 also
            // carries S02E13, the number the episode would have if counting ran on from season
            // one. A null offset means no such tag.
            val plainTmdbTag = if (continuousOffset != null && episode.seasonNumber > 1) {
                w2EpisodeTag(episode.seasonNumber, continuousOffset + episode.episodeNumber)
            } else {
                null
            }
            PipelineEvent(
                watchlistItemId = item.id,
                tmdbId = item.tmdbId,
                eventType = EventType.statusChanged,
                fromStatus = null,
                toStatus = WatchlistStatus.organized,
                description = "${item.title} — $tag available ${activeMediaServerStore.current.inLibraryPhrase}",
                timestamp = PlexEpisodeBackfill.eventTimestamp(
                    addedAt = episode.addedAt,
                    hasOrgoEvent = true,
                    now = now().toEpochMilli() / 1000.0
                ).instantOfEpochSeconds(),
                source = EventSource.macos,
                severity = Severity.info,
                episodeTag = tag,
                episodeTitle = episode.title?.takeUnless { isGenericEpisodeTitle(it) },
                plexEpisodeTag = plainTmdbTag,
                plexRatingKey = episode.ratingKey,
                viewCount = episode.viewCount,
                userId = item.addedByUserId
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
                    "Pre-seed server save failed for ${item.title}: ${WatchlistServiceSliceW2.describe(error)}, left unseeded so the quiet backfill retries it"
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
        AppLogger.debug("Pre-seed Plex episodes failed for ${item.title}: ${WatchlistServiceSliceW2.describe(error)} — left unseeded so the quiet backfill retries it")
    }
}

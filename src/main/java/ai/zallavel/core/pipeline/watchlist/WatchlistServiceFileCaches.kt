/*
 * Reads and records Plex episode tags per watchlist item through `PlexEpisodeLedger`, and writes
 * revert-cycle counts and dirty-flagged watchlist state to `defaults`. Episode records and revert
 * counts are persisted as soon as they change. Pending deletions and recently processed or
 * exhausted IDs are written only when their dirty flag is set.
 */
package ai.zallavel.core.pipeline.watchlist

import ai.zallavel.core.media.plex.PlexEpisodeLedger
import ai.zallavel.core.pipeline.WatchlistItem

/**
 * WatchlistService — File-local caches, revert counters & dirty flags
 */
fun WatchlistService.knownPlexEpisodeTags(`for`: WatchlistItem): Set<String> =
    PlexEpisodeLedger.known(knownPlexEpisodes, PlexEpisodeLedger.itemKey(`for`.id), "tmdb-${`for`.tmdbId}")

/**
 * Records the tag under both the item key and a `tmdb-` key; for example, tmdbId 1396 gives
 * `tmdb-1396`. It then flags and persists the ledger immediately.
 */
fun WatchlistService.recordAnnouncedPlexEpisode(item: WatchlistItem, tag: String) {
     PlexEpisodeLedger.record(setOf(tag), knownPlexEpisodes, PlexEpisodeLedger.itemKey(item.id), "tmdb-${item.tmdbId}")
     plexEpisodeDedupDirty = true
     persistPlexEpisodeSyncedIds()
 }

/**
 * Encodes the whole count map into one string and commits it right away, without a dirty flag.
 */
fun WatchlistService.persistRevertCycleCount() {
        defaults.edit()
            .putString(
                "revertCycleCountV1",
                WatchlistStateCodec.encodeStringIntMap(revertCycleCount)
            )
            .commit()
    }

/**
 * Each of the three collections is written only if its own flag is set, and that flag is cleared
 * only after its write. With no flags set, nothing is written.
 */
fun WatchlistService.persistDirtyWatchlistState() {
        if (pendingDeletionDirty) {
            WatchlistService.persistSet(WatchlistStateCodec.encodeUUIDSet(pendingDeletionIds), "pendingDeletionIds", defaults)
            pendingDeletionDirty = false
        }
        if (recentlyProcessedDirty) {
            WatchlistService.persistSet(WatchlistStateCodec.encodeUUIDDateMap(recentlyProcessedItemIds), "recentlyProcessedItemIds", defaults)
            recentlyProcessedDirty = false
        }
        if (recentlyExhaustedDirty) {
            WatchlistService.persistSet(WatchlistStateCodec.encodeUUIDDateMap(recentlyExhaustedItemIds), "recentlyExhaustedItemIds", defaults)
            recentlyExhaustedDirty = false
        }
    }

package ai.zallavel.core.pipeline

import java.util.UUID

/**
 * Pure deduplication logic. No I/O, no Android dependencies — fully unit-testable.
 */
object WatchlistDeduplicator {

    /**
     * Remove records where two (or more) items share (tmdbId, mediaType, addedByUserId).
     *
     * Winner selection:
     * 1. The item whose status is higher in the pipeline wins (Watched beats Watchlist).
     * 2. On ordinal tie: the item whose `dateStatusChanged` is more recent than the other's.
     * 3. Full tie: the earlier-in-list item wins (stable).
     */
    fun deduplicate(items: List<WatchlistItem>): Result {
        // winnerIndexForKey tracks which index in `items` currently holds the best item for each key.
        val winnerIndexForKey = mutableMapOf<String, Int>()
        // Holds item ids, not indices, in the order losers are found.
        val indicesToRemove = mutableListOf<UUID>()

        for ((idx, item) in items.withIndex()) {
            // Identifies one duplicate group: items sharing (tmdbId, mediaType, addedByUserId).
            val key = "${item.tmdbId}-${item.mediaType.rawValue}-${item.addedByUserId ?: "unknown"}"
            val winnerIdx = winnerIndexForKey[key]

            if (winnerIdx == null) {
                winnerIndexForKey[key] = idx
                continue
            }

            // Compares against the group's current winner, not the previous item.
            val current = items[winnerIdx]
            val currentOrd = current.status.pipelineOrdinal
            val newOrd = item.status.pipelineOrdinal

            val newWins = when {
                newOrd > currentOrd -> true
                newOrd < currentOrd -> false
                else -> item.dateStatusChanged.isAfter(current.dateStatusChanged)
            }

            // Example: A Watchlist, B Watched, C Watched and older than B. B removes A, then C
            // loses, giving items [B] and removedIds [A, C].
            if (newWins) {
                indicesToRemove.add(current.id)
                winnerIndexForKey[key] = idx
            } else {
                indicesToRemove.add(item.id)
            }
        }

        // Returns the input list itself when nothing was removed.
        if (indicesToRemove.isEmpty()) return Result(items, emptyList())

        val idsToRemove = indicesToRemove.toSet()
        val filtered = items.filter { it.id !in idsToRemove }
        return Result(filtered, indicesToRemove)
    }

    data class Result(val items: List<WatchlistItem>, val removedIds: List<UUID>)
}

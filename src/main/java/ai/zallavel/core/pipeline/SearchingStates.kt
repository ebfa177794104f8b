package ai.zallavel.core.pipeline

import ai.zallavel.core.rename.MediaType
import java.time.Duration
import java.time.Instant
import java.util.UUID

/**
 * Remembers which items the user just asked for, so their card reads "Searching" instead of
 * "Queued" for the first [SearchingWindow.item] seconds, until the item moves on.
 */
class SearchingStateManager(private val now: () -> Instant = Instant::now) {
    private data class Search(val tmdbId: Int, val mediaType: MediaType, val startedAt: Instant)

    private val lock = Any()
    private val searches = mutableMapOf<UUID, Search>()

    fun markSearching(itemId: UUID, tmdbId: Int, mediaType: MediaType) {
        synchronized(lock) { searches[itemId] = Search(tmdbId, mediaType, now()) }
    }

    /** True while the status still reads as queued and the search window has not run out. */
    fun shouldShowSearching(itemId: UUID, status: WatchlistStatus): Boolean {
        // Any status but queued reads false even inside the window. The entry itself is left for
        // reconcile to drop.
        if (status.colorRole != WatchlistStatusColorRole.statusQueued) return false
        val search = synchronized(lock) { searches[itemId] } ?: return false
        return isWithinWindow(search)
    }

    /**
     * Drops searches whose item moved on, ran out of time or left the list. A search whose item
     * came back from the server under a new id (same title and type) follows it to that id.
     */
    fun reconcile(items: List<WatchlistItem>) {
        val byId = items.associateBy { it.id }
        synchronized(lock) {
            val next = mutableMapOf<UUID, Search>()
            for ((id, search) in searches) {
                if (!isWithinWindow(search)) continue
                val item = byId[id]
                    ?: items.firstOrNull { it.tmdbId == search.tmdbId && it.mediaType == search.mediaType && it.id !in searches }
                    ?: continue
                // Stored under the item's current id, so a search follows its item to a new id.
                if (item.status.colorRole == WatchlistStatusColorRole.statusQueued) next[item.id] = search
            }
            searches.clear()
            searches.putAll(next)
        }
    }

    private fun isWithinWindow(search: Search): Boolean =
        Duration.between(search.startedAt, now()).toMillis() / 1000.0 < SearchingWindow.item
}

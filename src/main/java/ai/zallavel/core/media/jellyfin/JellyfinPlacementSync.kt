package ai.zallavel.core.media.jellyfin

import ai.zallavel.core.server.WatchProgressServerClient
import java.time.Instant

/**
 * Jellyfin **where-you-are** sync: saves members' watch placements to the backend
 * through [WatchProgressServerClient] and puts them back onto Jellyfin through the
 * given [JellyfinClient].
 */
class JellyfinPlacementSync(private val progress: WatchProgressServerClient) {

    /**
     * Save every member's in-progress placements to the backend, and collect the
     * owner's in-progress and watched (played) sets. A failure on one member doesn't
     * abort the rest — its reason names them in [JellyfinPlacementCapture.failures].
     */
    suspend fun capture(
        links: List<JellyfinMemberLink>,
        ownerUserId: String,
        client: JellyfinClient,
        index: JellyfinLibraryIndex,
        now: Instant = Instant.now(),
    ): JellyfinPlacementCapture {
        val kinds = listOf(JellyfinLibraryEntry.Kind.MOVIE, JellyfinLibraryEntry.Kind.EPISODE)
        val result = JellyfinPlacementCapture()
        for (link in links) {
            try {
                val userInProgress =
                    client.libraryEntries(kinds, link.jellyfinUserId, resumableOnly = true)
                val (items, unplaceable) = JellyfinPlacement.inProgress(userInProgress, index, now)
                // Counted only once the in-progress read succeeded, so people reflects members
                // actually read, not members attempted.
                result.people += 1
                result.unplaceable += unplaceable
                // Members with nothing in progress make no backend call at all.
                if (items.isNotEmpty()) {
                    progress.saveAll(items.map { JellyfinPlacement.record(it, link.orgoUserId) })
                    result.saved += items.size
                }
                // The owner is matched by backend user id; if several links share it, the last
                // one's sets win.
                if (link.orgoUserId == ownerUserId) {
                    // Set even when empty, so the owner's in-progress set is always the freshly
                    // read one after a successful pass.
                    result.ownerInProgress = items
                    // Only the owner's watched set is read.
                    val userPlayed =
                        client.libraryEntries(kinds, link.jellyfinUserId, playedOnly = true)
                    val played = JellyfinPlacement.played(userPlayed, index, now)
                    result.ownerPlayed = played.first
                    result.unplaceable += played.second
                }
            } catch (e: Exception) {
                // A cancellation must propagate rather than be logged as one member's failure, or
                // the whole coroutine would keep looping after it was cancelled.
                rethrowIfCancelled(e)
                result.failures.add("${link.jellyfinUserName ?: "a member"}: ${e.described}")
            }
        }
        return result
    }

    /**
     * Restore each member's placements onto the matching Jellyfin items: the backend's
     * saved placements merged with [extra] by [JellyfinPlacement.merged].
     *
     * Best-effort per member: a member with nothing to place is skipped, and a failure
     * on one member is added to the returned failures while the rest go on.
     */
    suspend fun restore(
        links: List<JellyfinMemberLink>,
        extra: Map<String, List<PlacedItem>> = emptyMap(),
        client: JellyfinClient,
        entries: List<JellyfinLibraryEntry>,
        index: JellyfinLibraryIndex,
    ): Pair<PlacementTally, List<String>> {
        val totals = PlacementTally()
        // One lookup shared by every member.
        val resolve = JellyfinPlacement.Lookup(entries, index)
        val failures = mutableListOf<String>()
        for (link in links) {
            try {
                // Saved records that item can't turn into a placement are dropped here, not
                // counted as failures.
                val fromServer = progress.fetchAll(link.orgoUserId).mapNotNull(JellyfinPlacement::item)
                val queued = extra[link.orgoUserId].orEmpty()
                // Server placements come first in the list and the queued extra second, so merged
                // sees them in that order.
                val placements = JellyfinPlacement.merged(listOf(fromServer, queued))
                // Skipped before the Jellyfin states are read, sparing a call for members with
                // nothing to place.
                if (placements.isEmpty()) continue
                // This member's current states on the server.
                val user = link.jellyfinUserId
                val current = JellyfinPlacement.currentStates(user, client)
                totals.add(JellyfinPlacement.apply(placements, user, resolve, current, client))
            } catch (e: Exception) {
                rethrowIfCancelled(e)
                failures.add("${link.jellyfinUserName ?: "a member"}: ${e.described}")
            }
        }
        // Totals still hold every member that succeeded even when failures is non-empty.
        return totals to failures
    }
}

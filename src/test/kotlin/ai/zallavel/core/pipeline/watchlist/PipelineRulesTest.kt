/*
 * Checks the watchlist pipeline's rules against a WatchlistRig. The first test covers which status
 * transitions the engine accepts, and how a repeated step is reported and recorded as events. The
 * second covers how WatchlistDeduplicator picks one item per title. The third covers how filter
 * counts, filtering, sorting and the displayed status and text are derived. Only the transition
 * test saves items and reads server events. The others work on plain lists built by item(), and
 * the rig is closed after every test.
 */
package ai.zallavel.core.pipeline.watchlist

import ai.zallavel.core.pipeline.CategoryMediaFilter
import ai.zallavel.core.pipeline.PipelineStatusEngine.TransitionOutcome
import ai.zallavel.core.pipeline.SearchingStateManager
import ai.zallavel.core.pipeline.WatchlistDeduplicator
import ai.zallavel.core.pipeline.WatchlistFilterStatus
import ai.zallavel.core.pipeline.WatchlistItem
import ai.zallavel.core.pipeline.WatchlistSortOrder
import ai.zallavel.core.pipeline.WatchlistStatus
import ai.zallavel.core.pipeline.WatchlistVisibility
import ai.zallavel.core.pipeline.displayText
import ai.zallavel.core.pipeline.effectiveDisplayStatus
import ai.zallavel.core.pipeline.filterAndSortWatchlistItems
import ai.zallavel.core.pipeline.watchlistFilterCounts
import ai.zallavel.core.rename.MediaType
import java.time.Instant
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

/** The rules the jobs rest on: transitions and their dedup, duplicate ranks, filters and counts. */
class PipelineRulesTest {
    private val rig = WatchlistRig()
    private val engine = rig.core.pipelineEngine

    @AfterTest
    fun close() = rig.close()

    /**
     * dateAdded defaults to a fixed instant plus tmdbId seconds, so item 3 is added two seconds
     * after item 1. dateStatusChanged equals dateAdded unless a test copies a new one in, and the
     * adding user defaults to "u1".
     */
    private fun item(tmdbId: Int, status: WatchlistStatus, type: MediaType = MediaType.movie, by: String? = "u1", title: String = "T$tmdbId",
                     added: Instant = Instant.parse("2026-01-01T00:00:00Z").plusSeconds(tmdbId.toLong())) =
        WatchlistItem(tmdbId = tmdbId, title = title, mediaType = type, status = status, addedByUserId = by, dateAdded = added, dateStatusChanged = added)

    @Test
    fun `transitions follow the pipeline and a repeat inside its window is skipped`() = runBlocking {
        assertTrue(engine.isValidTransition(WatchlistStatus.organized, WatchlistStatus.unavailable))
        assertTrue(engine.isValidTransition(WatchlistStatus.unavailable, WatchlistStatus.organized))
        // Steps back out of skipped or organized, and skipping straight from watchlist to
        // downloading, are rejected.
        assertFalse(engine.isValidTransition(WatchlistStatus.skipped, WatchlistStatus.requested))
        assertFalse(engine.isValidTransition(WatchlistStatus.organized, WatchlistStatus.downloading))
        assertFalse(engine.isValidTransition(WatchlistStatus.watchlist, WatchlistStatus.downloading))

        val requested = item(1, WatchlistStatus.requested)
        rig.core.watchlistCloudKit.save(requested)
        // Asking for the status the item already has is reported as Unchanged rather than Invalid.
        assertIs<TransitionOutcome.Unchanged>(engine.transitionStatus(requested, WatchlistStatus.requested))
        assertIs<TransitionOutcome.Invalid>(engine.transitionStatus(requested, WatchlistStatus.skipped))
        // Applied carries the updated item, so its status can be checked directly.
        val applied = engine.transitionStatus(requested, WatchlistStatus.downloading)
        assertIs<TransitionOutcome.Applied>(applied)
        assertEquals(WatchlistStatus.downloading, applied.item.status)
        // The same step again from the same starting point is a repeat, not a second event.
        assertIs<TransitionOutcome.RecentlyApplied>(engine.transitionStatus(requested, WatchlistStatus.downloading))
        // Exactly one downloading event reaches the server, so the RecentlyApplied outcome wrote
        // no event of its own.
        assertEquals(1, rig.serverEvents().count { it.optString("new_status") == "downloading" })
    }

    @Test
    fun `copies of a title collapse to the one furthest along, then the newest`() {
        val early = item(5, WatchlistStatus.requested)
        // This copy is organized but its dateStatusChanged is a year older than early's, so the
        // status rank must outweigh recency for it to win.
        val later = item(5, WatchlistStatus.organized).copy(dateStatusChanged = Instant.parse("2025-01-01T00:00:00Z"))
        val other = item(5, WatchlistStatus.requested, by = "u2")
        // other shares tmdbId 5 but was added by u2, and it survives, so only early and later
        // compete here.
        val result = WatchlistDeduplicator.deduplicate(listOf(early, later, other))
        // Kept items stay in input order with the loser removed, and its id is reported in
        // removedIds.
        assertEquals(listOf(later.id, other.id), result.items.map { it.id })
        assertEquals(listOf(early.id), result.removedIds)

        val older = item(6, WatchlistStatus.failed)
        // Same status on both copies, so the one whose status changed 60 seconds later wins.
        val newer = older.copy(id = java.util.UUID.randomUUID(), dateStatusChanged = older.dateStatusChanged.plusSeconds(60))
        assertEquals(listOf(newer.id), WatchlistDeduplicator.deduplicate(listOf(older, newer)).items.map { it.id })
    }

    @Test
    fun `filters, counts, sort and the displayed status`() {
        // Five items, two of them copies of tmdbId 2: an organized one by u1 and a requested one
        // by u2.
        val titles = listOf(
            item(1, WatchlistStatus.requested, title = "beta"),
            item(2, WatchlistStatus.organized, title = "Alpha"),
            item(3, WatchlistStatus.downloading, MediaType.anime, title = "gamma"),
            item(4, WatchlistStatus.unmatchable, MediaType.series, by = "u2", title = "delta"),
            item(2, WatchlistStatus.requested, by = "u2", title = "Alpha"),
        )
        // A key lookup that finds no Plex rating key for any id.
        val noKey = { _: Int -> null as String? }
        val counts = watchlistFilterCounts(titles, { "k$it" })
        // Counts cover all five items, so both Alpha copies are counted. queued is 2 (the two
        // requested items), unavailable is 1 (the unmatchable series) and tvShows is 2 (series
        // plus anime).
        assertEquals(5, counts.status[WatchlistFilterStatus.all])
        assertEquals(2, counts.status[WatchlistFilterStatus.queued])
        assertEquals(1, counts.status[WatchlistFilterStatus.unavailable])
        assertEquals(2, counts.type[CategoryMediaFilter.tvShows])

        // Copies collapse to the organized one; anime counts as a show; title sort ignores case.
        val shows = filterAndSortWatchlistItems(titles, WatchlistFilterStatus.all, CategoryMediaFilter.tvShows, null,
            WatchlistVisibility.WholeHousehold, "", WatchlistSortOrder.title, { "k$it" })
        assertEquals(listOf("delta", "gamma"), shows.map { it.title })
        val all = filterAndSortWatchlistItems(titles, WatchlistFilterStatus.all, CategoryMediaFilter.all, null,
            WatchlistVisibility.WholeHousehold, "", WatchlistSortOrder.title, { "k$it" })
        // Four titles remain because the two Alpha copies collapse to one. Alpha sorts before beta
        // although "A" and "b" differ in case.
        assertEquals(listOf("Alpha", "beta", "delta", "gamma"), all.map { it.title })
        assertEquals(WatchlistStatus.organized, all.first().status)
        val mine = filterAndSortWatchlistItems(titles, WatchlistFilterStatus.queued, CategoryMediaFilter.all, "u2",
            WatchlistVisibility.WholeHousehold, "alp", WatchlistSortOrder.dateAdded, { "k$it" }, deduplicate = false)
        assertEquals(listOf(2), mine.map { it.tmdbId })

        // Plex says the organized title is gone: it shows as requested; a confirmed copy shows organized.
        assertEquals(WatchlistStatus.requested, titles[1].effectiveDisplayStatus(false, noKey))
        // A requested item marked as downloaded in Plex, with no Plex answer but rating key "rk",
        // reads as organized.
        assertEquals(WatchlistStatus.organized, titles[0].copy(isDownloadedInPlex = true).effectiveDisplayStatus(null) { "rk" })
        // A title the user just asked for reads "Searching" while it is queued.
        val searching = SearchingStateManager()
        searching.markSearching(titles[0].id, 1, MediaType.movie)
        assertEquals("Searching", WatchlistStatus.requested.displayText(titles[0].id, searching))
        // The searching mark only changes the text of requested; downloading keeps its own text.
        assertEquals("On Its Way", WatchlistStatus.downloading.displayText(titles[0].id, searching))
        // Reconciling against the item now at downloading clears its searching mark, so requested
        // falls back to "Queued".
        searching.reconcile(listOf(titles[0].copy(status = WatchlistStatus.downloading)))
        assertEquals("Queued", WatchlistStatus.requested.displayText(titles[0].id, searching))
    }
}

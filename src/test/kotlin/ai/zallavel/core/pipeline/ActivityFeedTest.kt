/*
 * Checks the activity feed helpers on PipelineEvent values from event(), each a status change at a
 * fixed offset from t0: deduplicatedForActivityFeed collapsing rows, the ActivityFilter matches,
 * and ActivityProblemLine.short rewriting problem text.
 */
package ai.zallavel.core.pipeline

import java.time.Instant
import java.util.UUID
import kotlin.test.Test
import kotlin.test.assertEquals

/** The activity feed collapses events per title/episode and shortens problem lines. */
class ActivityFeedTest {
    /**
     * A fixed base instant keeps the event order exact, so which event is newer depends only on
     * the secs offsets.
     */
    private val t0 = Instant.parse("2026-03-01T10:00:00Z")
    /**
     * tmdb defaults to 7 and tag to null, so rows differ only by item, tag, status and time.
     */
    private fun event(item: UUID?, status: WatchlistStatus?, secs: Long, tag: String? = null, tmdb: Int? = 7) =
        PipelineEvent(watchlistItemId = item, tmdbId = tmdb, type = EventType.statusChanged, newStatus = status,
            timestamp = t0.plusSeconds(secs), source = EventSource.macos, severity = Severity.info, episodeTag = tag)

    @Test
    fun `one row per item and episode, later stage wins, a newer problem wins over progress`() {
        val a = UUID.randomUUID()
        val b = UUID.randomUUID()
        val d = UUID.randomUUID()
        // Worked trace: a's untagged row keeps position 0, takes organized from its ""-tagged
        // event at 6 s and shows tag ""; d's downloading at 10 s beats the newer requested at 20
        // s; b's failed wins over organized at the same 10 s.
        val rows = listOf(
            event(a, WatchlistStatus.requested, 0),
            event(d, WatchlistStatus.requested, 0),
            event(d, WatchlistStatus.downloading, 10),
            event(d, WatchlistStatus.requested, 20),
            event(a, WatchlistStatus.organized, 5, tag = "S01E01"),
            // An empty tag is the item's own row, not a separate episode.
            event(a, WatchlistStatus.organized, 6, tag = ""),
            event(b, WatchlistStatus.organized, 10),
            event(b, WatchlistStatus.failed, 10),
        ).deduplicatedForActivityFeed()

        // First-seen order is kept; the later stage (downloading) beats a newer earlier stage.
        assertEquals(listOf(a, d, a, b), rows.map { it.watchlistItemId })
        // The four statuses line up with the rows a, d, a (S01E01), b.
        assertEquals(listOf(WatchlistStatus.organized, WatchlistStatus.downloading, WatchlistStatus.organized, WatchlistStatus.failed),
            rows.map { it.newStatus })
        assertEquals(listOf("", null, "S01E01", null), rows.map { it.episodeTag })
        // A problem at the same time as progress wins; a strictly newer progress would win.
        val c = UUID.randomUUID()
        // failed at 0 s and requested at 1 s: the strictly newer progress row wins over the older
        // problem.
        val later = listOf(event(c, WatchlistStatus.failed, 0), event(c, WatchlistStatus.requested, 1)).deduplicatedForActivityFeed()
        assertEquals(WatchlistStatus.requested, later.single().newStatus)
    }

    @Test
    fun `filters and problem lines`() {
        // failed matches the queued filter but unmatchable does not; a null status matches no
        // downloading row.
        assertEquals(true, ActivityFilter.queued.matches(event(null, WatchlistStatus.failed, 0)))
        assertEquals(false, ActivityFilter.queued.matches(event(null, WatchlistStatus.unmatchable, 0)))
        assertEquals(true, ActivityFilter.watchable.matches(event(null, WatchlistStatus.unavailable, 0)))
        assertEquals(false, ActivityFilter.downloading.matches(event(null, null, 0)))

        val line = ActivityProblemLine
        // Worked numbers: 2 missing of 5 becomes 3 of 5 found, and 2 not found of 14 becomes 12 of
        // 14.
        assertEquals("3 of 5 episodes found, will retry", line.short("2 of the 5 requested episodes are missing"))
        assertEquals("12 of 14 found, will retry", line.short("2 of the 14 requested episodes were not found"))
        assertEquals("0 of 1 episode found, will retry", line.short("Nothing matched the requested episode in season 2"))
        assertEquals("Not found yet, will retry", line.short("No releases were found for this title"))
        assertEquals(true, line.isStillSearching(line.short("No indexer returned anything")))
        // Text no rule recognises comes back as fallback.
        assertEquals(line.fallback, line.short("something nobody wrote a line for"))
    }
}

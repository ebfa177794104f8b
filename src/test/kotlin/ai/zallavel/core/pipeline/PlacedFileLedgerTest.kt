package ai.zallavel.core.pipeline

import ai.zallavel.core.rename.MediaType
import ai.zallavel.core.startup.MemoryKeyValueStore
import java.time.Instant
import java.util.UUID
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** The placed-file ledger and the watchdog rules it feeds. */
class PlacedFileLedgerTest {
    @Test
    fun `ledger keeps pending placements across launches and learns deadlines from resolved ones`() {
        val store = MemoryKeyValueStore()
        val ledger = PlacedFileLedger(store)
        val a = UUID.randomUUID()
        val b = UUID.randomUUID()
        ledger.record(a, MediaType.movie, "/lib/A (2020)/A.mkv", Instant.parse("2026-01-01T00:00:00Z"))
        ledger.record(b, MediaType.series, "/lib/B/S01E01.mkv", Instant.parse("2026-01-01T00:00:00Z"))
        // cyclesWaited is changed before reopening, so the counter has to be saved, not only the
        // placement.
        ledger.update(ledger.pending.first { it.itemId == a }.copy(cyclesWaited = 4))

        // A second ledger on the same store reads the same placements back.
        val reopened = PlacedFileLedger(store)
        assertEquals(setOf(a, b), reopened.pending.map { it.itemId }.toSet())
        assertEquals(4, reopened.pending.first { it.itemId == a }.cyclesWaited)

        // Resolving feeds a sample: movies then wait three times the median, other types use the pool.
        reopened.resolve(a)
        assertEquals(listOf(b), reopened.pending.map { it.itemId })
        // The single movie sample is 4, and 3 × 4 = 12. Anime has no samples of its own and falls
        // back to the pooled 4, also 12.
        assertEquals(12, reopened.deadlineCycles(MediaType.movie))
        assertEquals(12, reopened.deadlineCycles(MediaType.anime))
        // Forgetting drops the entry without a sample.
        reopened.forget(b)
        assertTrue(reopened.pending.isEmpty())
        // A fresh ledger sees only resolve's sample of 4, which shows it was saved and that forget
        // added none.
        assertEquals(listOf(4), PlacedFileLedger(store).state.samples[MediaType.movie.rawValue])
    }

    @Test
    fun `deadline is three times the median and never below the minimum`() {
        assertEquals(PlacedFileWatchdog.minimumCycles, PlacedFileWatchdog.deadlineCycles(emptyList(), emptyList()))
        // All-zero samples give a median of 0, so the minimum applies.
        assertEquals(PlacedFileWatchdog.minimumCycles, PlacedFileWatchdog.deadlineCycles(listOf(0, 0, 0), emptyList()))
        // Even count: median of 1 and 2 is 1.5, so 4.5 rounds up to 5.
        assertEquals(5, PlacedFileWatchdog.deadlineCycles(listOf(2, 1), listOf(100)))
        // With no samples for the type, the pool's median is 3 (sorted 1, 3, 10), and 3 × 3 = 9.
        assertEquals(9, PlacedFileWatchdog.deadlineCycles(emptyList(), listOf(3, 1, 10)))
    }

    @Test
    fun `watchdog checks the file, then Plex, then the roots, then the match`() {
        fun e(exists: Boolean = true, inside: Boolean = true, reachable: Boolean = true, key: String? = "42", agrees: Boolean? = true) =
            PlacedFileWatchdog.Evidence(exists, inside, reachable, key, agrees)

        // A missing file outranks an unreachable Plex, so the checks run in a fixed order.
        assertEquals(PlacedFileCause.fileGone to PlacedFileWatchdog.Repair.Forget, PlacedFileWatchdog.classify(e(exists = false, reachable = false)))
        // An unreachable Plex outranks a path outside the roots.
        assertEquals(PlacedFileCause.plexUnreachable, PlacedFileWatchdog.classify(e(reachable = false, inside = false)).first)
        assertEquals(PlacedFileCause.outsidePlexRoots, PlacedFileWatchdog.classify(e(inside = false, key = null)).first)
        assertEquals(PlacedFileCause.noPlexItem to PlacedFileWatchdog.Repair.Rescan, PlacedFileWatchdog.classify(e(key = null)))
        assertEquals(PlacedFileWatchdog.Repair.AdoptAndRematch("42"), PlacedFileWatchdog.classify(e(agrees = false)).second)
        // An unknown match counts as agreeing.
        assertEquals(PlacedFileWatchdog.Repair.Adopt("42"), PlacedFileWatchdog.classify(e(agrees = null)).second)
        // Notes: a wrong match at once, a missing item only at the deadline, never twice.
        assertTrue(PlacedFileWatchdog.shouldNote(PlacedFileCause.plexMismatched, 0, 5, null))
        assertEquals(false, PlacedFileWatchdog.shouldNote(PlacedFileCause.noPlexItem, 4, 5, null))
        assertTrue(PlacedFileWatchdog.shouldNote(PlacedFileCause.noPlexItem, 5, 5, null))
        // Past the deadline, the same cause already noted is not noted again.
        assertEquals(false, PlacedFileWatchdog.shouldNote(PlacedFileCause.noPlexItem, 9, 5, PlacedFileCause.noPlexItem))
    }
}

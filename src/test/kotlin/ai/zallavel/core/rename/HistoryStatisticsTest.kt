/*
 * Checks rename history and statistics through a RenameDevice built over a BackendStub. The
 * history test moves a file by hand and records the move in renameHistoryStore. It then undoes and
 * redoes the batch on disk and polls the backend's request log for the batch mirror. The
 * statistics test records renames and flushes them, then reads them back through a new
 * StatisticsStore on the device's data folder.
 */
package ai.zallavel.core.rename

import ai.zallavel.stubs.BackendStub
import java.io.File
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking

/** Rename history (undo, redo, the server mirror) and statistics, through the start. */
class HistoryStatisticsTest {
    private val backend = BackendStub()
    private val device = RenameDevice(backend)
    private val dir: File = Files.createTempDirectory("history").toFile()

    /**
     * The device is closed before the backend it talks to.
     */
    @AfterTest fun cleanUp() { device.close(); backend.close(); dir.deleteRecursively() }

    @Test
    fun `a renamed batch is undone and redone on disk and mirrored to the server`(): Unit = runBlocking {
        device.core.auth.ensureSignedIn()
        val original = File(dir, "in/Show.S01E01.mkv").apply { parentFile.mkdirs(); writeText("video") }
        val renamed = File(dir, "Shows/Show (2020)/Show - S01E01.mkv").apply { parentFile.mkdirs() }
        // The move is made here by hand, so the record added next describes a file already at its
        // new place. check stops the test if that move fails.
        check(original.renameTo(renamed))
        val history = device.core.renameHistoryStore
        history.add(listOf(RenameRecord(original, renamed, tmdbId = 7)))
        assertEquals(1, history.records.value.size)

        // !! fails the test if there was no batch to undo.
        val undone = history.undoLastBatch()!!
        assertEquals(1, undone.moved.size)
        assertTrue(original.exists())
        assertFalse(renamed.exists())
        // The emptied show folder is cleaned up, the library root stays.
        assertFalse(renamed.parentFile.exists())

        history.redoLastBatch()!!
        assertTrue(renamed.exists())
        assertFalse(original.exists())

        var mirrored = false
        // The mirror is sent asynchronously, so the log is checked up to 50 times with 20 ms
        // pauses, about one second in all.
        repeat(50) { if (!mirrored) { mirrored = "POST v1/rename-history/batch" in backend.requests; delay(20) } }
        assertTrue(mirrored, "${backend.requests}")
    }

    @Test
    fun `statistics count renames and survive a restart`() {
        val stats = device.core.renameStatistics
        // Three successful episodes and one failed movie give 3 successes out of 4 files, which is
        // the 75.0 accuracy checked below.
        stats.recordRename(MediaType.series, "Show", 3, wasSuccessful = true)
        stats.recordRename(MediaType.movie, null, 1, wasSuccessful = false)
        stats.recordRenameHistoryEntry("a.mkv", "A (1999).mkv", MediaType.movie)
        // Writes the pending statistics to disk, so a store opened afresh on the same Rename
        // folder can read them.
        stats.flushStatisticsIfDirty()
        // A new StatisticsStore on the same folder plays the part of a restart.
        val reloaded = StatisticsStore(File(device.dataFolder, "Rename")).statistics.value
        // Dates are stored as seconds in a double, so they come back to the microsecond.
        assertEquals(stats.statistics.value.copy(firstRenameDate = null, lastRenameDate = null), reloaded.copy(firstRenameDate = null, lastRenameDate = null))
        assertEquals(3, reloaded.totalSeriesEpisodesRenamed)
        assertEquals("Show", reloaded.mostRecentSeriesName)
        assertEquals(75.0, reloaded.accuracy)
    }
}

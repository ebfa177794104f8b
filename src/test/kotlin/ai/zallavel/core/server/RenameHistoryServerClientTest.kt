/*
 * Checks that the rename history client saves entries under the signed-in user, reads them all or
 * by watchlist item, prunes them by age and deletes them by id.
 */
package ai.zallavel.core.server

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

/** Rename history. */
class RenameHistoryServerClientTest : ServerTestBase() {
    private val client = device.core.renameHistory

    @Test
    fun `entries are saved under the user and read back by item, then pruned`(): Unit = runBlocking {
        // dateProcessed is in epoch seconds; 1000.0 is far older than 30 days, so pruning removes
        // this entry.
        val old = RenameHistoryEntry(originalFileName = "a.mkv", renamedFileName = "A (1999).mkv", sourcePath = "/in/a.mkv",
            destinationPath = "/movies/A (1999).mkv", mediaType = "movie", tmdbId = 1, watchlistItemId = "item-1", dateProcessed = 1_000.0)
        // The copy gets its own id; otherwise both entries would share the id copied from old.
        val recent = old.copy(id = "B0000000-0000-0000-0000-000000000002", originalFileName = "b.mkv", watchlistItemId = "item-2",
            dateProcessed = System.currentTimeMillis() / 1000.0)
        client.saveAll(listOf(old, recent))
        assertEquals(setOf("a.mkv", "b.mkv"), client.fetchAll().map { it.originalFileName }.toSet())
        assertEquals(listOf("b.mkv"), client.fetchForWatchlistItem("item-2").map { it.originalFileName })

        // deleteOldEntries(30) removes entries older than 30 days, which leaves only the recent
        // one.
        client.deleteOldEntries(30)
        assertEquals(listOf("b.mkv"), client.fetchAll().map { it.originalFileName })
        client.delete(recent.id)
        assertTrue(client.fetchAll().isEmpty())
    }
}

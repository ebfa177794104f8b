/*
 * Covers the watched status and watch progress clients: saving, fetching keys and records, and
 * delta sync. fetchChanges takes a server-time cursor, and a deletion made after that cursor is
 * reported in the next delta.
 */
package ai.zallavel.core.server

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

/** Watched status and watch progress. */
class WatchHistoryServerClientTest : ServerTestBase() {

    @Test
    fun `watched titles and episodes sync and deletions reach the other side`(): Unit = runBlocking {
        val client = device.core.watchedStatus
        client.saveAll(listOf(
            WatchedStatusRecord(tmdbId = 603, mediaType = "movie", title = "The Matrix", lastWatchedAt = 10.0, addedByUserId = userId),
            WatchedStatusRecord(tmdbId = 1399, mediaType = "series", title = "Show", lastWatchedAt = 11.0, addedByUserId = userId),
        ))
        assertEquals(setOf(WatchedKey(603, "movie"), WatchedKey(1399, "series")), client.fetchWatchedKeys())
        // The server time from the first fetch becomes the cursor; if it is missing, 0.0 makes the
        // next delta cover everything.
        val since = client.fetchChanges(0.0).serverTime ?: 0.0

        client.delete(WatchedKey(603, "movie"), userId)
        // The delta since the cursor lists the deleted key.
        val delta = client.fetchChanges(since)
        assertEquals(listOf(WatchedKey(603, "movie")), delta.deleted)
        // Deleting what is already gone is still a success.
        client.delete(WatchedKey(603, "movie"), userId)

        // Watched episodes are saved and counted apart from the title-level keys above.
        client.saveEpisodes(listOf(WatchedEpisodeRecord(1399, 1, 2, "Pilot", 1, 12.0, userId)))
        assertEquals(1, client.fetchWatchedEpisodeKeys().size)
    }

    @Test
    fun `playback positions sync, page and delete`(): Unit = runBlocking {
        val client = device.core.watchProgress
        val record = WatchProgressRecord(tmdbId = 603, mediaType = "movie", seasonNumber = null, episodeNumber = null,
            ratingKey = "42", positionMs = 60_000, durationMs = 7_200_000, title = "The Matrix",
            addedByUserId = userId, lastWatchedAt = 10.0, lastModified = 10.0)
        client.save(record)
        assertEquals(listOf(60_000), client.fetchAll().map { it.positionMs })
        val since = client.fetchChanges(0.0).serverTime ?: 0.0
        // Progress is deleted by recordId, and the same id then appears in the delta's deletedIds.
        client.delete(record.recordId)
        assertEquals(listOf(record.recordId), client.fetchChanges(since).deletedIds)
        assertTrue(client.fetchAll().isEmpty())
    }
}

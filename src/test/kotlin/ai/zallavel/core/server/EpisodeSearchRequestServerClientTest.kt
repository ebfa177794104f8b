/*
 * Walks episode search requests through their states. A request is created, skipped when repeated
 * within the cooldown, and listed as pending. Marking it as processing removes it from the pending
 * list, and it is then marked completed or failed with a message.
 */
package ai.zallavel.core.server

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

/** Episode search requests. */
class EpisodeSearchRequestServerClientTest : ServerTestBase() {
    private val client = device.core.episodeRequests

    @Test
    fun `a request is created once a day, then processed to completion or failure`(): Unit = runBlocking {
        val request = EpisodeSearchRequestRecord(sonarrId = 7, tmdbId = 1399, season = 1, episode = 2,
            seriesTitle = "Show", episodeTag = "S01E02", addedByUserId = userId)
        assertEquals("created", client.save(request).action)
        // A time one second later is still inside the 24-hour window, so the server skips the
        // request and names the cooldown as the reason.
        val repeat = client.save(request.copy(requestedAt = request.requestedAt + 1))
        assertEquals("skipped", repeat.action)
        assertEquals("cooldown_24h", repeat.reason)

        val pending = client.fetchPending(listOf(userId)).single()
        // Once marked as processing, the request no longer appears in the pending fetch.
        client.markProcessing(pending)
        assertTrue(client.fetchPending(listOf(userId)).isEmpty())
        assertTrue(client.markCompleted(pending))
        // Fetching since 0.0 returns every completed request.
        assertEquals(listOf("S01E02"), client.fetchCompleted(0.0).map { it.episodeTag })

        val other = request.copy(episode = 3, episodeTag = "S01E03")
        client.save(other)
        // A failed request keeps its error message and is looked up by TMDB id.
        client.markFailed(other, "no releases")
        assertEquals(listOf("no releases"), client.fetchFailed(1399, 0.0).map { it.errorMessage })
        // A row the server never had reports as not updated.
        assertFalse(client.markCompleted(request.copy(episode = 9, episodeTag = "S01E09")))
    }
}

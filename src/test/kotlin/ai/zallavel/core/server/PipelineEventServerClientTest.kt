/*
 * Tests the pipeline event client. Status-change events are saved singly or in batches, and the
 * server drops a repeat of the same transition. Events are read back by watchlist item or TMDB id
 * and deleted per item. Device push tokens are registered and unregistered in the backend's
 * devices table.
 */
package ai.zallavel.core.server

import ai.zallavel.stubs.table
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

/** Pipeline events and push tokens. */
class PipelineEventServerClientTest : ServerTestBase() {
    private val client = device.core.pipelineEvents
    /**
     * Builds a statusChanged event from "requested" to newStatus for TMDB id 603, added by the
     * signed-in user.
     */
    private fun event(id: String, item: String, newStatus: String) = PipelineEventRecord(
        id = id, type = "statusChanged", source = "macos", severity = "info", addedByUserId = userId,
        watchlistItemId = item, tmdbId = 603, oldStatus = "requested", newStatus = newStatus,
    )

    @Test
    fun `events are saved once per transition and read back by item`(): Unit = runBlocking {
        client.save(event("E0000000-0000-0000-0000-000000000001", "I0000000-0000-0000-0000-000000000001", "downloading"))
        // The same transition again is deduplicated by the server; a batch carries the rest.
        assertTrue(client.saveBatch(listOf(
            event("E0000000-0000-0000-0000-000000000002", "I0000000-0000-0000-0000-000000000001", "downloading"),
            event("E0000000-0000-0000-0000-000000000003", "I0000000-0000-0000-0000-000000000001", "downloaded"),
        )))
        // Only two events survive the deduplication, returned newest first, hence "downloaded"
        // before "downloading". The TMDB fetch on the next line therefore also finds two.
        assertEquals(listOf("downloaded", "downloading"),
            client.fetchForWatchlistItem(listOf(userId), "I0000000-0000-0000-0000-000000000001").map { it.newStatus })
        assertEquals(2, client.fetchByTmdbId(listOf(userId), 603).size)

        // Deleting by item id removes all that item's events, which leaves nothing for this user.
        client.deleteEvents("I0000000-0000-0000-0000-000000000001")
        assertTrue(client.fetchAll(listOf(userId)).isEmpty())
        // An item id in the demo fixture form is refused with DemoFixtureRefusal.
        assertFailsWith<DemoFixtureRefusal> {
            client.save(event("E0000000-0000-0000-0000-000000000004", "AAAAAAAA-DE00-DE00-DE00-000000000001", "downloaded"))
        }
    }

    @Test
    fun `push tokens are registered and unregistered`(): Unit = runBlocking {
        client.registerDeviceToken("apns-token-1", "ios")
        // The devices table is keyed by token, and the row records the platform given at
        // registration.
        assertEquals("ios", backend.table("devices", "user_id")["apns-token-1"]?.optString("platform"))
        client.unregisterDeviceToken("apns-token-1")
        // Unregistering removes the row, leaving the table empty.
        assertEquals(0, backend.table("devices", "user_id").size)
    }
}

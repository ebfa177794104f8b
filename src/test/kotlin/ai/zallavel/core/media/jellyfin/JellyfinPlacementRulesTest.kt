package ai.zallavel.core.media.jellyfin

import ai.zallavel.core.media.MediaHttp
import ai.zallavel.stubs.JellyfinStub
import java.time.Instant
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

/** The placement rules: what counts as in progress, which place wins, and when a write moves. */
class JellyfinPlacementRulesTest {
    /**
     * A Heat place with a 6,000,000 ms duration, so 95 percent is 5,700,000 ms. Only the position,
     * the epoch second and the title id vary.
     */
    private fun place(position: Int, at: Long, tmdb: Int = 949) =
        PlacedItem(tmdb, true, null, null, "Heat", position, 6_000_000, Instant.ofEpochSecond(at))

    @Test
    fun `in progress is past 90 seconds and short of 95 percent of a known duration`() {
        // 90,000 ms is the first position in progress, and 5,700,000 ms, 95 percent of 6,000,000,
        // is the first past it.
        assertFalse(JellyfinPlacement.isInProgress(89_999, 6_000_000))
        assertTrue(JellyfinPlacement.isInProgress(90_000, 6_000_000))
        assertTrue(JellyfinPlacement.isInProgress(5_699_999, 6_000_000))
        assertFalse(JellyfinPlacement.isInProgress(5_700_000, 6_000_000))
        // A zero duration gives false even for a position past 90 seconds.
        assertFalse(JellyfinPlacement.isInProgress(120_000, 0))
    }

    @Test
    fun `merge keeps the latest place per title and records round-trip`() {
        // Title 949 keeps 300,000 because time 20 beats 10. Title 1 keeps 200,000 because time 10
        // beats 5.
        val merged = JellyfinPlacement.merged(listOf(listOf(place(100_000, 10), place(200_000, 10, tmdb = 1)), listOf(place(300_000, 20), place(400_000, 5, tmdb = 1))))
        assertEquals(mapOf(949 to 300_000, 1 to 200_000), merged.associate { it.tmdbId to it.positionMs })
        val record = JellyfinPlacement.record(place(300_000, 20), "u1")
        assertEquals(place(300_000, 20), JellyfinPlacement.item(record))
        // A series record without a season number does not turn back into an item.
        assertEquals(null, JellyfinPlacement.item(record.copy(mediaType = "series", seasonNumber = null)))
    }

    @Test
    fun `a write moves only a member who is behind, in ticks`() = runBlocking {
        JellyfinStub().use { jf ->
            val heat = jf.addMovie("Heat", 1995, 949)
            val key = "test-key".also { jf.apiKeys[it] = "test" }
            val client = JellyfinClient.withUnstoredKey(key, jf.baseUrl, MediaHttp())
            val user = jf.admin.id
            jf.dataOf(user, heat).positionTicks = 500_000L * 10_000
            val ahead = JellyfinPlacement.currentStates(user, client)
            // Jellyfin holds 500,000 ms, so a 400,000 ms place is behind it and nothing moves.
            assertEquals(JellyfinPlacement.WriteResult.ALREADY_THERE, JellyfinPlacement.write(place(400_000, 1), heat, user, ahead, client))
            assertEquals(JellyfinPlacement.WriteResult.MOVED, JellyfinPlacement.write(place(600_000, 1), heat, user, ahead, client))
            // The 600,000 ms place is stored as 6,000,000,000 ticks.
            assertEquals(6_000_000_000L, jf.dataOf(user, heat).positionTicks)
            jf.dataOf(user, heat).played = true
            val played = JellyfinPlacement.currentStates(user, client)
            // With the item played, a 700,000 ms place is reported ALREADY_THERE and the item is
            // not moved.
            assertEquals(JellyfinPlacement.WriteResult.ALREADY_THERE, JellyfinPlacement.write(place(700_000, 1), heat, user, played, client))
            jf.close()
            assertEquals(JellyfinPlacement.WriteResult.FAILED, JellyfinPlacement.write(place(800_000, 1), heat, user, emptyMap(), client))
        }
    }
}

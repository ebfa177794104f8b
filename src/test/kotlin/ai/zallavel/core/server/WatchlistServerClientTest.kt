/*
 * Tests the watchlist server client: saves, fetches, status changes, deletes and heartbeats. It
 * also checks that demo fixture ids are refused, that a member's daily request limit is enforced,
 * and that only the requester or the owner may remove an item.
 */
package ai.zallavel.core.server

import ai.zallavel.core.startup.TestDevice
import ai.zallavel.stubs.StubPlan
import ai.zallavel.stubs.setPlan
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.runTest

/** Watchlist sync and presence. */
class WatchlistServerClientTest : ServerTestBase() {
    private val client = device.core.watchlistServer
    /**
     * Builds a movie record with the "watchlist" status, added by the signed-in user unless
     * another id is passed as by.
     */
    private fun item(id: String, tmdb: Int, by: String = userId) =
        WatchlistRecord(id = id, tmdbId = tmdb, title = "Title $tmdb", mediaType = "movie", status = "watchlist",
            dateAdded = 1.0, genres = listOf("Drama"), addedByUserId = by)

    @Test
    fun `saved items come back, change status, and go again`(): Unit = runBlocking {
        client.save(item("0A1B2C3D-0000-0000-0000-000000000001", 603))
        client.saveAll(listOf(item("0A1B2C3D-0000-0000-0000-000000000002", 604)))
        assertEquals(setOf(603, 604), client.fetchAll(listOf(userId)).map { it.tmdbId }.toSet())
        // An id saved in upper case is found with a lower-case lookup, so id matching ignores
        // case.
        assertEquals(listOf("Drama"), client.fetch("0a1b2c3d-0000-0000-0000-000000000001")?.genres)

        // saveSync stores the changed status, which fetchByStatus then finds.
        client.saveSync(item("0A1B2C3D-0000-0000-0000-000000000001", 603).copy(status = "downloading"))
        assertEquals(listOf(603), client.fetchByStatus("downloading", listOf(userId)).map { it.tmdbId })

        client.delete("0A1B2C3D-0000-0000-0000-000000000001")
        assertEquals(listOf(604), client.fetchAll(listOf(userId)).map { it.tmdbId })

        // After a heartbeat, the last heartbeat time is above zero.
        client.sendHeartbeat(userId)
        assertTrue((client.fetchLastHeartbeat(userId) ?: 0.0) > 0.0)
    }

    @Test
    fun `demo fixtures never reach the server`(): Unit = runBlocking {
        assertFailsWith<DemoFixtureRefusal> { client.save(item("AAAAAAAA-DE00-DE00-DE00-000000000001", 1)) }
        assertFailsWith<DemoFixtureRefusal> { client.saveAll(listOf(item("AAAAAAAA-DE00-DE00-DE00-000000000002", 2))) }
        // The refusal happens before any request is sent: no watchlist POST reaches the backend.
        assertTrue(backend.requests.none { it.startsWith("POST v1/watchlist") })
    }

    @Test
    fun `a member's daily request limit and the removal rule are enforced`(): Unit = runTest {
        backend.setPlan(userId, StubPlan(tier = "household", source = "subscription", includedMemberSeats = 1))
        TestDevice(backend).use { member ->
            member.core.auth.joinHousehold(device.core.account.createInvite("Sam").code)
            val memberId = member.core.identity.currentUserId
            val sam = device.core.account.household().otherMembers.single()
            // The owner gives the member a profile with a limit of 1 request.
            device.core.householdProfiles.saveProfile(HouseholdProfile(requestLimit = 1), userId, sam.userId)

            val memberClient = member.core.watchlistServer
            memberClient.save(item("0A1B2C3D-0000-0000-0000-000000000010", 10, memberId))
            // The first save uses up the limit of 1, so the second is refused and the refusal
            // reports that limit.
            val refusal = assertFailsWith<RequestLimitRefusal> { memberClient.save(item("0A1B2C3D-0000-0000-0000-000000000011", 11, memberId)) }
            assertEquals(1, refusal.limit)

            // Only the requester or the owner may take an item off.
            client.save(item("0A1B2C3D-0000-0000-0000-000000000012", 12))
            // The member may not remove an item added by the owner, and the failure is flagged as
            // forbidden.
            val forbidden = assertFailsWith<WatchlistServerException> { memberClient.delete("0A1B2C3D-0000-0000-0000-000000000012") }
            assertTrue(forbidden.isForbidden)
            // The owner may remove the member's item; fetching across both users then leaves only
            // item 12.
            client.delete("0A1B2C3D-0000-0000-0000-000000000010")
            assertEquals(listOf(12), client.fetchAll(listOf(userId, memberId)).map { it.tmdbId })
        }
    }
}

package ai.zallavel.core.household

import ai.zallavel.core.net.EntitlementRead
import ai.zallavel.core.net.OrgoApiException
import ai.zallavel.core.net.Tier
import ai.zallavel.core.startup.TestDevice
import ai.zallavel.stubs.BackendStub
import ai.zallavel.stubs.StubPlan
import ai.zallavel.stubs.householdOf
import ai.zallavel.stubs.removalNotices
import ai.zallavel.stubs.setPlan
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.json.JSONObject

/** The account view (entitlement, roster, invites, removal) and the tier gates it feeds. */
class HouseholdStandingTest {
    private val backend = BackendStub()
    private val owner = TestDevice(backend)
    private val member = TestDevice(backend)

    @AfterTest
    fun close() {
        owner.close()
        member.close()
        backend.close()
    }

    /**
     * assertIs fails the test unless the read is Confirmed, so every standing here rests on a real
     * entitlement. The roster is fetched afterwards, in a second call.
     */
    private suspend fun standing(device: TestDevice): HouseholdStanding {
        val read = assertIs<EntitlementRead.Confirmed>(device.core.account.readEntitlement())
        return HouseholdStanding(read.entitlement, device.core.account.household())
    }

    @Test
    fun `the free plan grants nothing and the server refuses its invites`(): Unit = runBlocking {
        val free = standing(owner)
        assertEquals(Tier.Free, free.currentTier)
        // None of the TierCapability entries is granted on the free plan.
        assertTrue(TierCapability.entries.none { free.includes(it) })
        assertFalse(free.canCreateInvite)
        assertEquals(AddMemberCopy.NO_MEMBER_SEATS, AddMemberCopy.inviteRefusal(free))
        // A null standing allows nothing, so a caller without a standing is gated the same way as
        // a free one.
        assertFalse((null as HouseholdStanding?).allows(TierCapability.PushNotifications))
        // The server refuses on its own as well, with 403 on the free plan rather than the 402
        // seen when seats run out.
        assertEquals(403, assertFailsWith<OrgoApiException> { owner.core.account.createInvite("Sam") }.status)
    }

    @Test
    fun `seats bound the invites, and a removed member is revoked and told`(): Unit = runBlocking {
        val ownerId = owner.core.auth.ensureSignedIn().userId
        backend.setPlan(ownerId, StubPlan(tier = "household", source = "subscription", includedMemberSeats = 1))
        // One included seat and none used leaves one open.
        assertEquals(1, standing(owner).openMemberSeats)
        val invite = owner.core.account.createInvite("Sam")
        // The pending invite already takes the seat, before anyone has joined.
        assertEquals(0, standing(owner).openMemberSeats)
        assertEquals(402, assertFailsWith<OrgoApiException> { owner.core.account.createInvite("Alex") }.status)

        member.core.auth.joinHousehold(invite.code)
        val memberStanding = standing(member)
        assertTrue(memberStanding.isHouseholdMember)
        assertEquals(ownerId, memberStanding.ownerUserId)

        val sam = owner.core.account.household().otherMembers.single()
        // Sam's membership came from an invite, and removal returns that invite's id. The next
        // lines check that the invite is revoked, that a removal notice names Sam, and that the
        // roster is empty.
        val removal = owner.core.account.removeMember(sam)
        assertNotNull(removal.inviteId)
        assertEquals("revoked", owner.core.account.inviteStatus(invite.code))
        assertEquals(listOf(sam.userId), backend.removalNotices())
        assertTrue(owner.core.account.household().otherMembers.isEmpty())
    }

    @Test
    fun `a member this device knows as removed stays hidden though the server still lists them`(): Unit = runBlocking {
        val ownerId = owner.core.auth.ensureSignedIn().userId
        backend.setPlan(ownerId, StubPlan(tier = "household", source = "subscription", includedMemberSeats = 1))
        val memberId = member.core.auth.joinHousehold(owner.core.account.createInvite("Sam").code).userId
        // A plain membership, not backed by an invite.
        backend.householdOf(ownerId).members.getValue(memberId).remove("invite_id")
        // Even with no invite id on the membership, the server still lists the member, so the
        // roster shows them.
        assertEquals(listOf(memberId), owner.core.account.household().otherMembers.map { it.userId })
        // The device-local set of removed ids then hides the member, although the server's list is
        // unchanged.
        owner.core.deviceStateManager.removedMemberIds = setOf(memberId)
        assertTrue(owner.core.account.household().otherMembers.isEmpty())
    }

    @Test
    fun `a member whose owner's plan ended sees the plan as ended`(): Unit = runBlocking {
        val ownerId = owner.core.auth.ensureSignedIn().userId
        backend.setPlan(ownerId, StubPlan(tier = "household", source = "subscription", includedMemberSeats = 1))
        member.core.auth.joinHousehold(owner.core.account.createInvite("Sam").code)
        // The owner's plan drops to free with source expired. The seat count is left as it was.
        backend.setPlan(ownerId, StubPlan(tier = "free", source = "expired", includedMemberSeats = 1))
        // Only the member's standing reports the ended plan; the owner's does not, as the next
        // line checks.
        assertTrue(standing(member).householdPlanEnded)
        assertFalse(standing(owner).householdPlanEnded)
    }

    @Test
    fun `an entitlement read fails closed`(): Unit = runBlocking {
        owner.core.auth.ensureSignedIn()
        // A 2xx that names no plan is not a reading of the free plan or any other.
        backend.failNext("GET", "v1/entitlement", 200, body = JSONObject().put("included_member_seats", 5))
        // The body carries a seat count but no tier, and it must read as Failed rather than fall
        // back to the free plan.
        assertIs<EntitlementRead.Failed>(owner.core.account.readEntitlement())
        // A refused token, renewed and refused again, reads as signed out.
        backend.failNext("GET", "v1/entitlement", 401, times = 2)
        // Two 401s in a row cover the first try and the retry after renewal, so the read ends as
        // SignedOut.
        assertIs<EntitlementRead.SignedOut>(owner.core.account.readEntitlement())
        // A server error must not produce a Confirmed read either.
        backend.failNext("GET", "v1/entitlement", 500)
        assertNull((owner.core.account.readEntitlement() as? EntitlementRead.Confirmed))
    }
}

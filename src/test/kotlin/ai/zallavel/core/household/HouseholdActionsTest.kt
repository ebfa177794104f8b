package ai.zallavel.core.household

import ai.zallavel.core.media.ActiveMediaServer
import ai.zallavel.core.startup.TestDevice
import ai.zallavel.stubs.BackendStub
import ai.zallavel.stubs.StubPlan
import ai.zallavel.stubs.setPlan
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlinx.coroutines.runBlocking

/** Household administration through HouseholdActions. */
class HouseholdActionsTest {
    private val backend = BackendStub()
    private val owner = TestDevice(backend)
    private val member = TestDevice(backend)
    /**
     * Signed in eagerly because every test passes the owner's id as the acting user. runBlocking
     * is needed because a property initialiser is not a suspend context.
     */
    private val ownerId = runBlocking { owner.core.auth.ensureSignedIn().userId }
    /**
     * A getter rather than a stored value, so each use goes through the owner core's current
     * household property.
     */
    private val actions get() = owner.core.household

    /**
     * Both devices close before the backend they talk to.
     */
    @AfterTest
    fun close() {
        owner.close()
        member.close()
        backend.close()
    }

    @Test
    fun `the owner invites, sets a member's limits and shared defaults, and the member leaves`(): Unit = runBlocking {
        // One included seat is enough for the single invite this test makes.
        backend.setPlan(ownerId, StubPlan(tier = "household", source = "subscription", includedMemberSeats = 1))
        // The name is passed with spaces around it, and the next line checks that the invite
        // stores it trimmed.
        val invite = actions.createInvite("  Sam ", jellyfinAccess = true)
        assertEquals("Sam", invite.name)
        val memberId = member.core.auth.joinHousehold(invite.code).userId

        actions.setMaxAge(ownerId, memberId, 12)
        actions.setRequestLimit(ownerId, memberId, 3)
        actions.setIcon(ownerId, ownerId, "star")
        val profile = owner.core.householdProfiles.fetchMemberProfiles(ownerId).getValue(memberId)
        assertEquals(12, profile.maxAge)
        assertEquals(3, profile.requestLimit)
        // Passing null clears the age cap rather than keeping the earlier 12.
        actions.setMaxAge(ownerId, memberId, null)
        assertNull(owner.core.householdProfiles.fetchMemberProfiles(ownerId).getValue(memberId).maxAge)
        // The jellyfinAccess flag given when the invite was made shows up on the member's extras.
        assertEquals(true, actions.memberExtras(ownerId).getValue(memberId).jellyfinAccess)
        assertEquals("star", actions.memberExtras(ownerId).getValue(ownerId).icon)

        actions.saveMemberDefaults(ownerId, listOf(ownerId), householdMaxAge = 16)
        assertEquals(16, actions.householdSettings(listOf(ownerId))?.householdMaxAge)
        assertEquals(ActiveMediaServer.householdDefault, actions.activeMediaServer())

        // Leaving returns the ids still in the household, here only the owner's. The owner's
        // extras then no longer list the member.
        assertEquals(listOf(ownerId), member.core.household.leaveHousehold(ownerId))
        assertEquals(listOf(ownerId), actions.memberExtras(ownerId).keys.toList())
    }

    @Test
    fun `invites are refused without a name, on the free plan and past the seats`(): Unit = runBlocking {
        // A blank name is refused while the owner is still on the free plan, and the message is
        // the name error, not the plan error.
        assertEquals(HouseholdActions.NAME_REQUIRED, assertFailsWith<HouseholdActionException> { actions.createInvite(" ", false) }.message)
        // Still on the free plan at this point, since setPlan has not run yet.
        val free = assertFailsWith<HouseholdActionException> { actions.createInvite("Sam", false) }
        assertEquals("Your plan doesn't include household members. Upgrade to Household to invite people.", free.message)
        backend.setPlan(ownerId, StubPlan(tier = "household", source = "subscription", includedMemberSeats = 1))
        member.core.auth.joinHousehold(actions.createInvite("Sam", false).code)
        // With the single seat taken by Sam, a second invite is refused with status 402.
        assertEquals(402, assertFailsWith<HouseholdActionException> { actions.createInvite("Alex", false) }.status)
        // The member is refused by role with its own message, separate from the seat check above.
        val byMember = assertFailsWith<HouseholdActionException> { member.core.household.createInvite("Kim", false) }
        assertEquals("Only the household owner can invite members.", byMember.message)
    }
}

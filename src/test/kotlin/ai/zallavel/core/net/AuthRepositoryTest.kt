/*
 * Runs auth, account and device-link calls on two TestDevice cores, owner and member, that share
 * one BackendStub, so a code created on one device can be redeemed on the other. Assertions read
 * each core's session and identity, plus the stub's tables, accounts and recorded requests. The
 * count helper tallies exact request lines, to show whether a call was sent or held back on the
 * device. Teardown closes both devices before the backend.
 */
package ai.zallavel.core.net

import ai.zallavel.core.server.DeviceLinkService
import ai.zallavel.core.startup.TestDevice
import ai.zallavel.core.startup.providerToken
import ai.zallavel.stubs.BackendStub
import ai.zallavel.stubs.StubPlan
import ai.zallavel.stubs.accounts
import ai.zallavel.stubs.setPlan
import ai.zallavel.stubs.table
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.json.JSONObject

/** The device token, account sign-in, household join/leave and device links. */
class AuthRepositoryTest {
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
     * Matches the method and path exactly, so queries or other paths are not counted.
     */
    private fun count(request: String) = backend.requests.count { it == request }

    @Test
    fun `the device token is minted once for the current user and then reused`(): Unit = runBlocking {
        val auth = owner.core.auth
        // The second call reuses the token, so only one token POST reaches the backend. The
        // token's sub claim is the current user id.
        val token = auth.currentToken()
        assertEquals(token, auth.currentToken())
        assertEquals(1, count("POST v1/auth/token"))
        assertEquals(owner.core.identity.currentUserId, backend.claimsOf(token)?.optString("sub"))
        assertEquals(owner.core.identity.currentUserId, auth.ensureSignedIn().userId)
    }

    @Test
    fun `a refused build key backs off instead of asking again`(): Unit = runBlocking {
        // The backend refuses this device's key. The first call fails with 401. The second call
        // also fails, but sends no new request, so the count stays at 1, and no authorization
        // header is produced.
        TestDevice(backend, proxyKey = "stale-build-key").use { device ->
            val first = assertFailsWith<OrgoApiException> { device.core.auth.currentToken() }
            assertEquals(401, first.status)
            assertFailsWith<OrgoApiException> { device.core.auth.currentToken() }
            assertEquals(1, count("POST v1/auth/token"))
            assertNull(device.core.auth.authorizationHeader())
        }
    }

    @Test
    fun `Google sign-in moves the device's rows to the account, and sign-out returns to a device identity`(): Unit = runBlocking {
        val auth = owner.core.auth
        val installId = auth.ensureSignedIn().userId
        // This row is created under the install id before sign-in. After sign-in, its
        // added_by_user_id must point at the account id.
        backend.table("watchlist").upsert(JSONObject().put("id", "A1").put("added_by_user_id", installId))

        val session = auth.signInWithGoogle(providerToken("google-sub-1", "sam@example.com"))
        assertTrue(session.signedIn)
        assertEquals("sam@example.com", session.accountEmail)
        assertNotEquals(installId, session.userId)
        // The start follows the new identity.
        assertEquals(session, owner.core.session)
        assertEquals(session.userId, owner.core.mediaHousehold.userId)
        assertEquals(session.userId, backend.table("watchlist")["A1"]?.optString("added_by_user_id"))
        assertEquals(listOf("google"), auth.accountIdentities().identities.map { it.provider })

        // Rules: a second sign-in and removing the only sign-in are refused.
        assertEquals(409, assertFailsWith<OrgoApiException> { auth.signInWithGoogle(providerToken("other", null)) }.status)
        assertFailsWith<OrgoApiException> { auth.removeIdentity("google") }
        // A provider name shaped like a path is refused as well.
        assertFailsWith<OrgoApiException> { auth.removeIdentity("../account") }

        // Signing out also empties the account's sessions on the backend.
        val after = auth.signOut()
        assertFalse(after.signedIn)
        assertEquals(after, owner.core.session)
        assertTrue(backend.accounts().getValue(session.userId).sessions.isEmpty())
    }

    @Test
    fun `a refused account refresh signs the device out, and a deleted account is gone`(): Unit = runBlocking {
        val auth = owner.core.auth
        val signedIn = auth.signInWithGoogle(providerToken("google-sub-2", "kim@example.com"))
        // With the account's sessions cleared on the backend, the refresh after a rejection
        // returns null and leaves the device signed out.
        backend.accounts().getValue(signedIn.userId).sessions.clear()
        assertNull(auth.renewAfterRejection("Bearer ${auth.currentToken()}"))
        assertFalse(auth.session().signedIn)

        // Apple sign-in is given a matching nonce, n1; deleting the account then removes it from
        // the backend and signs the device out.
        val again = auth.signInWithApple(providerToken("apple-sub", "kim@example.com", nonce = "n1"), "n1")
        auth.deleteAccount()
        assertFalse(again.userId in backend.accounts())
        assertFalse(auth.session().signedIn)
    }

    @Test
    fun `a member joins with the owner's invite code and leaves again`(): Unit = runBlocking {
        val ownerId = owner.core.auth.ensureSignedIn().userId
        // Gives the owner a household plan with two member seats before any invite is created.
        backend.setPlan(ownerId, StubPlan(tier = "household", source = "subscription", includedMemberSeats = 2))
        val invite = owner.core.account.createInvite("Sam")

        val joined = member.core.auth.joinHousehold(invite.code)
        assertTrue(joined.linkedToHousehold)
        assertEquals(ownerId, joined.householdOwnerId)
        assertFalse(joined.ownsHousehold)
        assertEquals(ownerId, member.core.mediaHousehold.ownerUserId)
        assertEquals(joined, member.core.session)
        assertEquals(listOf("Sam"), owner.core.account.household().otherMembers.map { it.name })
        // The owner renames the member, and the new name shows up in the next household read.
        owner.core.account.renameMember(ownerId, joined.userId, "Samuel")
        assertEquals(listOf("Samuel"), owner.core.account.household().otherMembers.map { it.name })

        val left = member.core.auth.leaveHousehold()
        assertFalse(left.linkedToHousehold)
        assertTrue(owner.core.account.household().otherMembers.isEmpty())
    }

    @Test
    fun `invite codes are checked before and by the server`(): Unit = runBlocking {
        val ownerId = owner.core.auth.ensureSignedIn().userId
        backend.setPlan(ownerId, StubPlan(tier = "household", source = "subscription", includedMemberSeats = 2))
        val code = owner.core.account.createInvite("Sam").code
        // "12345" is refused on the device, so no redeem request is sent.
        assertFailsWith<OrgoApiException> { member.core.auth.joinHousehold("12345") }
        assertEquals(0, count("POST v1/invites/redeem"))
        // Redeeming your own code is refused with the message asserted below.
        val own = assertFailsWith<OrgoApiException> { owner.core.auth.joinHousehold(code) }
        assertEquals("You can't redeem your own invite code.", own.message)
        // Picks a six-digit code that differs from the real one, so the server answers 404.
        val unknown = assertFailsWith<OrgoApiException> { member.core.auth.joinHousehold(if (code == "000000") "000001" else "000000") }
        assertEquals(404, unknown.status)
    }

    @Test
    fun `a second device adopts the first one's identity with a link code`(): Unit = runBlocking {
        val ownerId = owner.core.auth.ensureSignedIn().userId
        val links = owner.core.deviceLink
        // generateCode returns a pair; only the code is used, and codeProblem finds nothing wrong
        // with it.
        val (code, _) = links.generateCode()
        assertEquals(null, AuthRepository.codeProblem(code))

        val memberInstall = member.core.identity.installUserId
        // The member takes on the owner's user id, and the link is listed under the member's
        // install id.
        val adopted = member.core.auth.adoptHousehold(code)
        assertEquals(ownerId, adopted.userId)
        assertTrue(adopted.deviceLinked)
        assertEquals(listOf(memberInstall), links.listLinkedDevices(ownerId).map { it.deviceUserId })

        // The code's shape is checked on the device.
        assertEquals(CodeProblem.WrongLength, AuthRepository.codeProblem("ABC"))
        // "ABCDEFG1" has the right length of eight; it is refused for its character set, since it
        // differs from the accepted "ABCDEFGH" only in its last character, '1'.
        assertEquals(CodeProblem.InvalidCharacters, AuthRepository.codeProblem("ABCDEFG1"))
        // Normalising trims the spaces, uppercases the letters and drops the dash, so " abcd-efgh
        // " becomes "ABCDEFGH".
        assertEquals("ABCDEFGH", AuthRepository.normaliseCode(" abcd-efgh "))
    }

    @Test
    fun `an owner leaves only locally, and a signed-in device cannot adopt by code`(): Unit = runBlocking {
        owner.core.auth.ensureSignedIn()
        // For an owner, leaving changes only local state, so no leave request is sent.
        assertFalse(owner.core.auth.leaveHousehold().linkedToHousehold)
        assertEquals(0, count("POST v1/household/leave"))

        member.core.auth.signInWithGoogle(providerToken("google-sub-3", null))
        // An account-signed-in device is refused with 409 before any redeem request is sent.
        val refused = assertFailsWith<OrgoApiException> { member.core.auth.adoptHousehold("ABCDEFGH") }
        assertEquals(409, refused.status)
        assertEquals(0, count("POST v1/device-link/redeem"))
    }
}

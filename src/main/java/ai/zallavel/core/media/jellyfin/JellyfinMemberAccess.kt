package ai.zallavel.core.media.jellyfin

import java.security.SecureRandom
import java.util.Base64
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Approves Jellyfin Quick Connect requests for household members, and keeps the accounts of
 * approved members in line with what the household approved.
 */
object JellyfinMemberAccess {

    /**
     * 32 random bytes, base64-encoded: the password a newly created member user is given.
     */
    fun randomPassword(): String {
        val bytes = ByteArray(32)
        // SecureRandom, so the password cannot be guessed from earlier ones; 32 bytes encode to 44
        // characters.
        random.nextBytes(bytes)
        return Base64.getEncoder().encodeToString(bytes)
    }

    /**
     * The policy an approved member must end up with: a copy of [current] with the switches that
     * would let a member change the server turned off, and only [libraryIds] enabled.
     */
    fun memberPolicy(current: JSONObject, libraryIds: List<String>): JSONObject {
        val policy = JSONObject(current.toString())
        policy.put("IsAdministrator", false)
        // A hidden member does not show on the server's public sign-in list.
        policy.put("IsHidden", true)
        policy.put("IsDisabled", false)
        policy.put("EnableAllFolders", false)
        policy.put("EnabledFolders", JSONArray(libraryIds))
        // Members never delete media.
        policy.put("EnableContentDeletion", false)
        // An empty list as well as the switch, so no folder grants deletion on its own.
        policy.put("EnableContentDeletionFromFolders", JSONArray())
        policy.put("EnableRemoteControlOfOtherUsers", false)
        policy.put("EnableSharedDeviceControl", false)
        policy.put("EnablePublicSharing", false)
        policy.put("EnableCollectionManagement", false)
        policy.put("EnableSubtitleManagement", false)
        policy.put("EnableLyricManagement", false)
        policy.put("EnableLiveTvManagement", false)
        return policy
    }

    /**
     * Whether [policy] still grants nothing more than [libraryIds]. Empty means the member is
     * within what the household approved; a switch missing from [policy] counts as a problem.
     */
    fun policyProblems(policy: JSONObject, libraryIds: List<String>): List<String> {
        val problems = ArrayList<String>()
        // Each check uses != false, so a switch that is absent or not a boolean counts as a
        // problem, not as off.
        if (policy.bool("IsAdministrator") != false) problems += "administrator"
        if (policy.bool("IsDisabled") != false) problems += "disabled"
        if (policy.bool("EnableAllFolders") != false) problems += "every library"
        if (policy.bool("EnableContentDeletion") != false) problems += "may delete media"
        // Both sides go through policyKey, so "AB-12" and "ab12" count as the same library;
        // duplicate ids collapse, and a missing EnabledFolders counts as none enabled.
        val enabled = (policy.strings("EnabledFolders") ?: emptyList()).map(::policyKey).toSet()
        val expected = libraryIds.map(::policyKey).toSet()
        if (enabled != expected) problems += "libraries"
        return problems
    }

    /**
     * A name free among [taken], compared case-insensitively: [wanted] trimmed (or a default name
     * when blank), numbered from 2 when it is already taken.
     */
    fun uniqueName(wanted: String, taken: List<String>): String {
        // A blank or all-space name falls back to the default, which is numbered like any other
        // name.
        val base = wanted.trim().ifEmpty { "ZallaVel member" }
        val used = taken.map { it.lowercase() }.toSet()
        if (base.lowercase() !in used) return base
        var n = 2
        // The counting is done on the lowercased base, but the returned name keeps the trimmed
        // casing: with "Anna" and "anna 2" taken, "Anna 3" comes back.
        while ("${base.lowercase()} $n" in used) n++
        return "$base $n"
    }

    /**
     * Approves [request]: creates its user if it has none yet, puts the library policy on it, and
     * only then lets the code through — so a half-built account is never left signed in.
     */
    suspend fun approve(
        request: JellyfinQuickConnectRequest,
        client: JellyfinClient,
        password: () -> String = { randomPassword() },
    ): JellyfinQuickConnectOutcome = try {
        val (user, created) = userFor(request, client, password)
        JellyfinQuickConnectOutcome.approved(request, user.id, user.name, created)
    } catch (e: Exception) {
        // A cancellation must stop the coroutine, not come back as a failed outcome.
        rethrowIfCancelled(e)
        JellyfinQuickConnectOutcome.failed(request, message(e))
    }

    private suspend fun userFor(
        request: JellyfinQuickConnectRequest,
        client: JellyfinClient,
        password: () -> String,
    ): Pair<JellyfinUser, Boolean> {
        val existingId = request.jellyfinUserId
        if (existingId != null) {
            val (user, policy) = client.userRecord(existingId) ?: throw Failure.UserGone()
            // A member's disabled account is enabled again before it is let in; the owner's
            // account is left as it is.
            if (!request.isOwner) {
                // A linked member whose user has become an administrator is refused rather than
                // let in; the owner's account is let in even when it is an administrator.
                if (user.isAdministrator) throw Failure.Administrator()
                if (policy.bool("IsDisabled") != false) {
                    setDisabled(false, existingId, policy, client)
                }
            }
            // For a linked user no policy beyond IsDisabled is checked or changed here; the
            // libraries are left as they are.
            client.authorizeQuickConnect(request.code, existingId)
            return user to false
        }

        // No user is ever created for the owner.
        if (request.isOwner) throw Failure.OwnerNotLinked()

        val libraryIds = client.virtualFolders().map { it.itemId }
        if (libraryIds.isEmpty()) throw Failure.NoLibraries() // create no account with no library

        // The name is checked before createUser, so a user added in between can still collide.
        val wanted = uniqueName(request.name, client.users().map { it.name })
        val created = client.createUser(wanted, password())
        // From here on the user exists on the server, so every failure below, including Jellyfin
        // not keeping the policy, falls into the deletion in the catch.
        return try {
            // The new user's own default policy is the base, so settings memberPolicy does not
            // name keep Jellyfin's values.
            val (_, current) = client.userRecord(created.id) ?: throw Failure.UserGone()
            client.setPolicy(created.id, memberPolicy(current, libraryIds))
            // Read back rather than trusting the write: the member's access is decided by what
            // Jellyfin stored, not by what was sent.
            val (user, stored) = client.userRecord(created.id) ?: throw Failure.UserGone()
            val problems = policyProblems(stored, libraryIds)
            if (problems.isNotEmpty()) {
                throw Failure.PolicyNotKept(problems.joinToString(", "))
            }
            client.authorizeQuickConnect(request.code, created.id)
            user to true
        } catch (e: Exception) {
            // A user created here must not outlive a failed approval. The original error is
            // rethrown; a failed cleanup is ignored so that it cannot replace it.
            withContext(NonCancellable) {
                try {
                    client.deleteUser(created.id)
                } catch (ignored: Exception) {
                }
            }
            throw e
        }
    }

    /**
     * Reconciles each approved member with the server: an enabled member's user must be enabled,
     * a removed one's disabled — and nobody is ever deleted from here. Administrators are never
     * touched. Returns one line for each member that needs the owner's attention.
     */
    suspend fun reconcile(
        users: List<JellyfinMemberUser>,
        client: JellyfinClient,
    ): List<String> {
        val problems = ArrayList<String>()
        for (member in users) {
            try {
                val record = client.userRecord(member.jellyfinUserId)
                if (record == null) {
                    problems += "${member.jellyfinUserId}: no such Jellyfin user"
                    continue
                }
                val (user, policy) = record
                if (user.isAdministrator) {
                    // Reported, never changed.
                    problems += "${user.name}: an administrator, left alone"
                    continue
                }
                // A missing IsDisabled counts as enabled here, while policyProblems treats the
                // same gap as a problem.
                val disabled = policy.bool("IsDisabled") ?: false
                // Nothing is written when the account already matches, so a reconcile pass over
                // settled members only reads.
                if (disabled == !member.enabled) continue
                setDisabled(!member.enabled, member.jellyfinUserId, policy, client)
            } catch (e: Exception) {
                // One member's error does not stop the others; it becomes a line in the report.
                rethrowIfCancelled(e)
                problems += "${member.jellyfinUserId}: ${e.described}"
            }
        }
        return problems
    }

    private suspend fun setDisabled(
        disabled: Boolean,
        userId: String,
        policy: JSONObject,
        client: JellyfinClient,
    ) {
        // The write goes out on a copy, so the caller's policy object still shows the state read
        // before the change.
        client.setPolicy(userId, JSONObject(policy.toString()).put("IsDisabled", disabled))
        // Read back to confirm Jellyfin kept the change.
        val (_, after) = client.userRecord(userId) ?: throw Failure.UserGone()
        if (after.bool("IsDisabled") != disabled) {
            throw Failure.PolicyNotKept(if (disabled) "still enabled" else "still disabled")
        }
    }

    /** The sentence an owner is shown when a code cannot be approved. */
    fun message(error: Throwable): String = when {
        // A 404 from Jellyfin is read as an unknown or expired code.
        error is JellyfinClient.Failure.Http && error.code == 404 ->
            "Jellyfin did not recognise that code. Codes last a few minutes: start Quick Connect again in Swiftfin and send the new one."
        // These messages are written to be shown to the owner as they stand.
        error is Failure -> error.message ?: error.toString()
        else -> "Jellyfin could not approve it: ${error.described}"
    }

    private val random = SecureRandom()

    private fun policyKey(id: String): String =
        id.replace("-", "").lowercase()

    sealed class Failure(message: String) : Exception(message) {
        class NoLibraries : Failure("Jellyfin has no libraries to share")
        class OwnerNotLinked : Failure("The household's computer has not linked your Jellyfin user yet. Open ZallaVel on it and try again.")
        class Administrator : Failure("That Jellyfin user is an administrator; ZallaVel approves members only for their own user")
        class UserGone : Failure("Your Jellyfin user no longer exists on the server. Ask your household owner to add you again.")
        class PolicyNotKept(val what: String) : Failure("Jellyfin did not keep the member's access settings ($what)")
    }
}

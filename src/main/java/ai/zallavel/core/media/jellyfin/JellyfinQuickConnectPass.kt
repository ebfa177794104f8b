package ai.zallavel.core.media.jellyfin

import ai.zallavel.core.identity.KeyValueStore
import ai.zallavel.core.logging.AppLogger

/**
 * The Jellyfin watchers' side of Quick Connect, and of member access.
 *
 * The watcher collects the codes of members waiting to sign in, approves each
 * one on Jellyfin, and reports the outcome back to the server. Outcomes that
 * could not be reported yet are kept in an outbox and retried on the next pass.
 */
class JellyfinQuickConnectPass(
    private val client: JellyfinClient,
    private val server: JellyfinQuickConnectServerClient,
    defaults: KeyValueStore,
) {
    private val outbox = JellyfinQuickConnectOutbox(defaults)

    /**
     * Handle the waiting requests and report anything owed. Returns seconds to
     * wait before the next poll: the server's interval, clamped to
     * [MINIMUM_POLL_SECONDS]..[MAXIMUM_POLL_SECONDS].
     */
    suspend fun run(): Int {
        // Runs before new codes are fetched, so owed outcomes are reported even when the pending
        // request fails.
        flushOutbox()

        val pending = try {
            server.pending()
        } catch (e: Exception) {
            // Cancellation must propagate instead of being turned into a slow retry.
            rethrowIfCancelled(e)
            AppLogger.warningOnce(
                "jellyfin-qc-pending-${e.described}",
                "Jellyfin Quick Connect: could not ask the server for codes: ${e.described}",
            )
            // A failed fetch waits 300 seconds whatever interval the server last gave.
            return FAILURE_POLL_SECONDS
        }

        // Attempts still waiting in the outbox are not approved a second time.
        val recovered = outbox.load().map { it.userId + "/" + it.code }.toSet()
        for (request in pending.first) {
            if ((request.userId + "/" + request.code) in recovered) continue
            val outcome = JellyfinMemberAccess.approve(request, client)
            keepOwed(outcome)
            if (outcome.ok) {
                AppLogger.info("Jellyfin Quick Connect approved for one ${if (request.isOwner) "owner" else "member"} device")
            } else {
                AppLogger.warning("Jellyfin Quick Connect not approved: ${outcome.message ?: ""}")
            }
            deliver(outcome)
        }

        // For example, a server interval of 5 becomes 20 and 3600 becomes 600.
        return pending.second.coerceIn(MINIMUM_POLL_SECONDS, MAXIMUM_POLL_SECONDS)
    }

    private suspend fun deliver(outcome: JellyfinQuickConnectOutcome) {
        val rejection = try {
            server.report(outcome)
            settleOwed(outcome)
            return
        } catch (e: JellyfinQuickConnectServerClient.Failure.Http) {
            e
        } catch (e: Exception) {
            rethrowIfCancelled(e)
            return // Network / transport: keep it and retry next pass.
        }

        // Only codes in FINAL_REFUSALS are dropped; any other HTTP status keeps the outcome in the
        // outbox.
        if (rejection.code !in FINAL_REFUSALS) return // Other HTTP failures: retry next pass.

        // A final refusal retried forever is never answered. Drop it, and undo what
        // it made so the refusal does not also leave something behind.
        settleOwed(outcome)
        AppLogger.warning("Jellyfin Quick Connect: the server refused the result (${rejection.code} ${rejection.detail})")

        val id = outcome.jellyfinUserId
        // Only a successful outcome that created its own Jellyfin user is undone; an existing user
        // that was merely linked is left alone.
        if (!outcome.ok || !outcome.createdUser || id == null) return
        try {
            client.deleteUser(id)
            AppLogger.info("Jellyfin Quick Connect: deleted the unlinked user it had created")
        } catch (d: Exception) {
            rethrowIfCancelled(d)
            AppLogger.warning("Jellyfin Quick Connect: could not delete the unlinked user $id: ${d.described}")
        }
    }

    private fun keepOwed(outcome: JellyfinQuickConnectOutcome) {
        // Replaces any earlier entry for the same userId and code, so the outbox holds at most one
        // outcome per attempt. It is saved before approval is reported, so a crash or failed
        // report still leaves it owed.
        val owed = outbox.load().filterNot { sameAttempt(it, outcome) } + outcome
        outbox.save(owed)
    }

    private fun settleOwed(outcome: JellyfinQuickConnectOutcome) {
        outbox.save(outbox.load().filterNot { sameAttempt(it, outcome) })
    }

    private fun sameAttempt(a: JellyfinQuickConnectOutcome, b: JellyfinQuickConnectOutcome): Boolean =
        a.userId == b.userId && a.code == b.code

    private suspend fun flushOutbox() {
        for (outcome in outbox.load()) deliver(outcome)
    }

    /**
     * Bring Jellyfin in line with who the server says belongs to this watcher.
     * Returns the links of the enabled members, or null when the server could
     * not be read.
     */
    suspend fun reconcileMembers(serverId: String? = null): List<JellyfinMemberLink>? {
        val members = try {
            server.memberUsers(serverId)
        } catch (e: Exception) {
            rethrowIfCancelled(e)
            AppLogger.warningOnce(
                "jellyfin-member-users-${e.described}",
                "Jellyfin members: could not read them from the server: ${e.described}",
            )
            return null
        }

        for (problem in JellyfinMemberAccess.reconcile(members, client)) {
            // Keyed by the problem text, so a problem that persists across passes is logged once.
            AppLogger.warningOnce("jellyfin-member-$problem", "Jellyfin members: $problem")
        }

        // Disabled members are still passed to reconcile but are left out of the returned links.
        return members.filter { it.enabled }.map { JellyfinMemberLink(it.userId, it.jellyfinUserId) }
    }

    companion object {
        private const val MINIMUM_POLL_SECONDS = 20
        private const val MAXIMUM_POLL_SECONDS = 600
        private const val FAILURE_POLL_SECONDS = 300

        val FINAL_REFUSALS = setOf(400, 403, 404, 409, 410, 422)
    }
}

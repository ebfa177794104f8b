package ai.zallavel.core.household

import ai.zallavel.core.media.ActiveMediaServer
import ai.zallavel.core.net.HttpResponse
import ai.zallavel.core.net.PendingInvite
import ai.zallavel.core.net.ServerTransport
import ai.zallavel.core.net.serverPath
import ai.zallavel.core.server.HouseholdProfile
import ai.zallavel.core.server.HouseholdProfileServerClient
import ai.zallavel.core.server.HouseholdSettingsResponse
import ai.zallavel.core.server.Json
import ai.zallavel.core.server.WatchlistServerClient
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import org.json.JSONObject

/**
 * Household actions that talk to the server: member extras, item counts, shared settings, per-member
 * limits, icon, ownership transfer, leave, and member invites. All writes are server-first: the local
 * profile and watchlist caches are not patched here. Failed requests surface as [HouseholdActionException].
 */
class HouseholdActions(
    private val transport: ServerTransport,
    private val profiles: HouseholdProfileServerClient,
    private val watchlist: WatchlistServerClient,
    // Invoked after an invite has been created successfully.
    private val onInviteCreated: suspend () -> Unit = {},
) {

    /**
     * Fetch per-member extras (icon, Plex invite email, Jellyfin access) for a household, keyed by user id.
     * Rows without a user id are skipped; blank strings are treated as missing.
     */
    suspend fun memberExtras(householdId: String): Map<String, MemberExtras> {
        // An empty id returns nothing and makes no request, since the path would have no household
        // segment.
        if (householdId.isEmpty()) return emptyMap()
        val path = serverPath("v1/households", householdId, "members")
        val response = transport.perform("GET", path, label = LABEL)
        if (!response.isSuccess) throw HouseholdActionException(serverCopy(response.status), response.status)
        // A missing body or missing "members" array gives an empty map, not an error.
        val objects = response.body?.let { Json.objects(it, "members") } ?: emptyList()
        return objects.mapNotNull { row ->
            val userId = Json.string(row, "user_id") ?: return@mapNotNull null
            userId to MemberExtras(
                icon = Json.string(row, "icon")?.takeIf { it.isNotBlank() },
                plexInviteEmail = Json.string(row, "plex_invite_email")?.takeIf { it.isNotBlank() },
                jellyfinAccess = Json.bool(row, "jellyfin_access") ?: false,
            )
        }.toMap()
    }

    /** Item counts: page the server watchlist and bucket by added_by_user_id. */
    suspend fun itemCounts(householdUserIds: List<String>): Map<String, Int> {
        if (householdUserIds.isEmpty()) return emptyMap()
        val counts = HashMap<String, Int>()
        var offset = 0
        while (true) {
            val page = watchlist.fetchAll(householdUserIds, limit = PAGE_SIZE, offset = offset)
            page.forEach { item ->
                val uid = item.addedByUserId.orEmpty()
                if (uid.isNotEmpty()) counts[uid] = (counts[uid] ?: 0) + 1
            }
            // Stops on a short page or once the offset reaches 20,000. The check runs before the
            // offset grows, so up to one more page can be read: 500-item pages stop after 20,500
            // items.
            if (page.size < PAGE_SIZE || offset >= MAX_ITEMS) break
            // Advances by the page's actual size, so a server that returns fewer than PAGE_SIZE
            // rows without being finished still ends the loop on the short-page check above.
            offset += page.size
        }
        return counts
    }

    /** Household-shared settings (max age, re-grab, daily highlight). */
    suspend fun householdSettings(householdUserIds: List<String>): HouseholdSettingsResponse? =
        watchlist.fetchHouseholdSettings(householdUserIds)

    suspend fun activeMediaServer(): ActiveMediaServer {
        val response = transport.perform("GET", "v1/household/media-server", label = LABEL)
        if (!response.isSuccess) throw HouseholdActionException(serverCopy(response.status), response.status)
        // A missing or unparseable "active" object falls back to the household default instead of
        // failing.
        return response.body?.optJSONObject("active")?.let(ActiveMediaServer::fromWire) ?: ActiveMediaServer.householdDefault
    }

    /** Save max-age, re-grab, and daily-highlight as a snapshot; unspecified fields coalesce to the
     * current server values. */
    suspend fun saveMemberDefaults(
        ownerUserId: String,
        householdUserIds: List<String>,
        householdMaxAge: Int? = null,
        reGrabAllowedForMembers: Boolean? = null,
    ) {
        // The save writes every field, so the current values are read first to keep fields the
        // caller did not pass. Each write costs a read and a write, and the two are not atomic.
        val current = watchlist.fetchHouseholdSettings(householdUserIds)
        // Falls back to the caller's value, then the server's, then 99 when the household has no
        // settings yet.
        val maxAge = householdMaxAge ?: current?.householdMaxAge ?: DEFAULT_MAX_AGE
        val reGrab = reGrabAllowedForMembers ?: current?.reGrabAllowedForMembers ?: false
        watchlist.saveHouseholdSettings(
            userId = ownerUserId,
            householdMaxAge = maxAge,
            reGrabAllowedForMembers = reGrab,
            dailyHighlightHour = current?.dailyHighlightHour ?: DEFAULT_HIGHLIGHT_HOUR,
            dailyHighlightMinute = current?.dailyHighlightMinute ?: 0,
            highlightUpdatedAt = current?.highlightUpdatedAt ?: 0.0,
        )
    }

    /** Save the household's shared daily-highlight run time; returns the timestamp that was written. */
    suspend fun saveDailyHighlightTime(
        ownerUserId: String,
        householdUserIds: List<String>,
        hour: Int,
        minute: Int,
        nowSeconds: Double = System.currentTimeMillis() / MILLIS_PER_SECOND,
    ): Double {
        // Max age and re-grab are read back only so the full-row save does not reset them.
        val current = watchlist.fetchHouseholdSettings(householdUserIds)
        val maxAge = current?.householdMaxAge ?: DEFAULT_MAX_AGE
        val reGrab = current?.reGrabAllowedForMembers ?: false
        // The caller's clock value is stored as highlightUpdatedAt and returned, so the caller can
        // match it without reading the row again.
        watchlist.saveHouseholdSettings(ownerUserId, maxAge, reGrab, hour, minute, nowSeconds)
        return nowSeconds
    }

    /** Per-member max-age override; a null age clears the override. */
    suspend fun setMaxAge(householdId: String, memberUserId: String, age: Int?) {
        // A null age sends the explicit clear flag; without it a null field would leave the old
        // override in place.
        profiles.saveProfile(
            HouseholdProfile(maxAge = age), householdId, memberUserId, clearMaxAge = age == null
        )
    }

    /** Per-member request-limit override; a null limit clears the override. */
    suspend fun setRequestLimit(householdId: String, memberUserId: String, limit: Int?) {
        // Same clearing rule as setMaxAge, applied to the item limit.
        profiles.saveProfile(
            HouseholdProfile(requestLimit = limit), householdId, memberUserId, clearRequestLimit = limit == null
        )
    }

    /**
     * Transfer ownership to another household member: promote the candidate to owner, then demote the
     * caller to member.
     */
    suspend fun transferOwnership(
        householdId: String,
        newOwnerUserId: String,
        newOwnerName: String,
        selfUserId: String,
        selfName: String,
    ) {
        // The promotion goes first. If the demotion then fails, the household has two owners
        // rather than none.
        profiles.saveProfile(HouseholdProfile(displayName = newOwnerName, role = ROLE_OWNER), householdId, newOwnerUserId)
        // Runs only if the promotion succeeded; a failed promotion leaves both roles untouched.
        profiles.saveProfile(HouseholdProfile(displayName = selfName, role = ROLE_MEMBER), householdId, selfUserId)
    }

    /** Grant a member Jellyfin access through the dedicated profile endpoint. */
    suspend fun grantJellyfinAccess(householdId: String, memberUserId: String) {
        profiles.grantJellyfinAccess(householdId, memberUserId)
    }


    /**
     * Record the shared Plex email on a member's profile. The member's redeemed invite, if it still needs
     * this email, is updated first; that invite update is best-effort. The profile save afterwards is not.
     */
    suspend fun recordPlexShare(householdId: String, memberUserId: String, email: String) {
        try {
            // Listing invites and patching them both sit inside the try, so a failed invite lookup
            // cannot block the profile save below.
            redeemedInviteNeedingEmail(memberUserId, email)?.let { invite ->
                updateInvitePlexEmail(invite.code, invite.assignedName, email)
            }
        } catch (cancellation: CancellationException) {
            // Preserve coroutine cancellation; only other failures are swallowed.
            throw cancellation
        } catch (_: Exception) {
            // Invite bookkeeping is best-effort; a failure here just leaves the invite unlabeled.
        }
        // Runs after the invite step whether it succeeded or not; failures here propagate to the
        // caller.
        profiles.saveProfile(HouseholdProfile(plexInviteEmail = email), householdId, memberUserId)
    }

    /** Live invite list for the current owner (`GET /v1/invites`). */
    suspend fun ownerInvites(): List<ServerInvite> {
        val response = transport.perform("GET", "v1/invites", label = LABEL)
        if (!response.isSuccess) throw HouseholdActionException(serverCopy(response.status), response.status)
        val rows = response.body?.let { Json.objects(it, "invites") } ?: emptyList()
        return ServerInvite.parse(rows)
    }

    /** Find the invite redeemed by this member that still needs the given email, if any. */
    private suspend fun redeemedInviteNeedingEmail(memberUserId: String, email: String): ServerInvite? =
        ServerInvite.redeemedNeedingEmail(ownerInvites(), memberUserId, email)

    /**
     * Patch an invite's assigned name and Plex email. The request is retried once after a short delay;
     * if both attempts fail, the last failure status is reported.
     */
    suspend fun updateInvitePlexEmail(code: String, assignedName: String, email: String) {
        val update = JSONObject().put("assigned_name", assignedName).put("plex_invite_email", email).toString()
        var last: HttpResponse? = null
        // Two attempts with a 2 s pause before the second; a success returns from the whole
        // function, not just this lambda.
        repeat(INVITE_PATCH_ATTEMPTS) { attempt ->
            if (attempt > 0) delay(INVITE_PATCH_RETRY_MILLIS)
            val response = transport.perform("PATCH", serverPath("v1/invites", code), jsonBody = update, label = LABEL)
            if (response.isSuccess) return
            last = response
        }
        // Status 0 appears in the copy only when no attempt ran; with two attempts, the last
        // failed response is always set here.
        val status = last?.status ?: 0
        throw HouseholdActionException(serverCopy(status), status)
    }

    /**
     * Create a member invite: `POST /v1/invites` with the trimmed name and Jellyfin flag. Server plan and
     * seat gates (402 seats_full, 403 plan/owner) are turned into user copy.
     */
    suspend fun createInvite(assignedName: String, jellyfinAccess: Boolean): PendingInvite {
        // The trimmed name is both sent and returned, so the pending invite matches what the
        // server stored.
        val name = assignedName.trim()
        // A blank name is rejected before calling the server.
        if (name.isEmpty()) throw HouseholdActionException(NAME_REQUIRED, null)
        val body = JSONObject().put("assigned_name", name)
        // The flag is sent only when true; when it is false the key is left out, not sent as
        // false.
        if (jellyfinAccess) body.put("jellyfin_access", true)
        // A missing body counts as failure even on a 2xx status, because the invite id and code
        // come from it.
        val response = transport.perform("POST", "v1/invites", jsonBody = body.toString(), label = LABEL, maxAttempts = 1)
        val created = response.body
        if (!response.isSuccess || created == null) {
            throw HouseholdActionException(inviteSaveError(response), response.status)
        }
        // Runs only after a successful create, before the invite is returned. An exception thrown
        // here is not caught.
        onInviteCreated()
        // Missing id or code become empty strings, and a non-numeric expires_at becomes null.
        return PendingInvite(
            id = Json.string(created, "invite_id").orEmpty(),
            code = Json.string(created, "code").orEmpty(),
            name = name,
            expiresAt = (created.opt("expires_at") as? Number)?.toDouble(),
        )
    }

    /** Set the signed-in member's own icon through the server profile write. */
    suspend fun setIcon(householdId: String, selfUserId: String, icon: String) {
        profiles.saveProfile(HouseholdProfile(icon = icon), householdId, selfUserId)
    }

    /**
     * Leave the household (`POST /v1/household/leave`). Returns the household ids the member was removed
     * from, parsed from the `{left:[...]}` response.
     */
    suspend fun leaveHousehold(householdId: String): List<String> {
        val body = JSONObject().put("household_id", householdId)
        val response = transport.perform("POST", "v1/household/leave", jsonBody = body.toString(), label = LABEL, maxAttempts = 1)
        if (!response.isSuccess) throw HouseholdActionException(serverCopy(response.status), response.status)
        return leftHouseholds(response.body)
    }

    companion object {
        private const val LABEL = "household"
        private const val PAGE_SIZE = 500
        private const val MAX_ITEMS = 20_000
        private const val INVITE_PATCH_ATTEMPTS = 2
        private const val INVITE_PATCH_RETRY_MILLIS = 2_000L
        private const val HTTP_PAYMENT_REQUIRED = 402
        private const val HTTP_FORBIDDEN = 403
        const val ROLE_OWNER = "owner"
        const val ROLE_MEMBER = "member"
        const val DEFAULT_MAX_AGE = 99
        private const val DEFAULT_HIGHLIGHT_HOUR = 18
        private const val MILLIS_PER_SECOND = 1000.0
        const val NAME_REQUIRED = "Give this member a name first."

        /** Parse the `left` array of the leave response, skipping blank entries. */
        fun leftHouseholds(body: JSONObject?): List<String> {
            val left = body?.optJSONArray("left") ?: return emptyList()
            // optString returns "" for missing or null entries, so the blank filter also drops
            // them.
            return (0 until left.length()).mapNotNull { left.optString(it).takeIf(String::isNotBlank) }
        }

        /** Generic household copy that exposes only the HTTP status, never raw server bodies. */
        fun serverCopy(status: Int): String = "The server couldn't complete that household request (HTTP $status)."

        /**
         * User copy for a failed invite creation: seats_full surfaces the server message (or a seat-count
         * fallback), plan/owner gates get their own copy, and everything else stays generic.
         */
        fun inviteSaveError(response: HttpResponse): String {
            val detail = response.body?.opt("detail")
            if (response.status == HTTP_PAYMENT_REQUIRED) {
                val payload = detail as? JSONObject
                // Only a structured 402 with error "seats_full" gets seat copy; any other 402
                // falls through to the generic message.
                if (payload != null && Json.string(payload, "error") == "seats_full") {
                    return Json.string(payload, "message")?.takeIf(String::isNotBlank)
                        ?: seatsFull((Json.int(payload, "included_member_seats") ?: 0) + (Json.int(payload, "purchased_member_seats") ?: 0))
                }
            }
            if (response.status == HTTP_FORBIDDEN) {
                // For 403 the detail is matched as plain text. Any change to the server wording
                // sends it to the generic copy.
                val message = detail as? String ?: ""
                if (message.contains("does not include household invites")) {
                    return "Your plan doesn't include household members. Upgrade to Household to invite people."
                }
                if (message.startsWith("Household members cannot create invites")) {
                    return "Only the household owner can invite members."
                }
            }
            return serverCopy(response.status)
        }

        fun seatsFull(total: Int): String = "All $total user spots are taken. Add users to invite more."
    }
}

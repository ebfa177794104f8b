package ai.zallavel.core.net

import ai.zallavel.core.household.InviteStanding
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.concurrent.CancellationException
import org.json.JSONObject

/** JSONObject.optInt has no "absent" signal, so an absent or null key maps to null here. */
private fun JSONObject.optIntOrNull(key: String): Int? =
    if (has(key) && !isNull(key)) optInt(key, Int.MIN_VALUE).takeIf { it != Int.MIN_VALUE } else null

/** True when an entitlement reply names a plan, i.e. carries a non-empty "tier". */
internal fun entitlementNamesPlan(body: JSONObject?): Boolean =
    body?.optString("tier").orEmpty().isNotEmpty()

private const val MILLIS_PER_SECOND = 1_000.0

/** The server's send time of a response, parsed from an RFC 1123 Date header.
 *  Null or unparseable input gives null. */
internal fun serverDateMillis(header: String?): Long? = header?.let {
    // A parse failure on a malformed header becomes null instead of an exception, so callers only
    // have to handle a missing value.
    runCatching {
        // Trimming first lets a header with surrounding whitespace still parse.
        ZonedDateTime
            .parse(it.trim(), DateTimeFormatter.RFC_1123_DATE_TIME)
            .toInstant().toEpochMilli()
    }.getOrNull()
}

/**
 * The small account/settings surface the Settings screen needs: entitlement, household,
 * media-server and invite reads and writes, all authorised with the bearer token from [auth]
 * over a [ServerTransport].
 *
 * [removedMemberIds] is the acting device's known-removed-member store: a `members` list is the
 * SERVER's reading, so a former member it keeps returning must never be re-shown. Defaulted to
 * empty.
 */
class SettingsRepository(
    http: OrgoHttp,
    private val auth: AuthRepository,
    private val removedMemberIds: () -> Set<String> = { emptySet() },
) {
    // Every request goes through this transport with the bearer header from `authorized`.
    private val transport: ServerTransport = ServerTransport(http, auth)

    /** Read the signed-in user's entitlement ([PATH_ENTITLEMENT]). Throws [OrgoApiException]. */
    suspend fun entitlement(): Entitlement = parseEntitlement(authorizedGet(PATH_ENTITLEMENT))

    /**
     * Read the entitlement, with the server's `Date` header surfaced so the caller can stamp the
     * reading with the server's clock, and with a three-way outcome: a REJECTED token (401) is a
     * signed-out state, not an error, while other failures stay such. A cancelled request
     * propagates; anything else becomes a failed reading.
     */
    suspend fun readEntitlement(): EntitlementRead =
        try {
            val response = authorized("GET", PATH_ENTITLEMENT, null)
            val serverDateMs = serverDateMillis(response.header("Date"))
            when {
                // 401: the token was rejected, so the user is signed out.
                response.status == HTTP_UNAUTHORIZED -> EntitlementRead.SignedOut(serverDateMs)
                !response.isSuccess -> EntitlementRead.Failed(response.status, serverDateMs)
                else -> entitlementRead(response.body, response.status, serverDateMs)
            }
        } catch (e: CancellationException) {
            // A cancelled request must PROPAGATE, never be misread as a failed reading.
            throw e
        } catch (e: OrgoApiException) {
            // A 401 surfacing as an exception is signed-out too, the same as a 401 response.
            // Neither path has a server date to report.
            if (e.status == HTTP_UNAUTHORIZED) {
                EntitlementRead.SignedOut(serverDateMs = null)
            } else {
                EntitlementRead.Failed(status = e.status, serverDateMs = null)
            }
        } catch (e: Exception) {
            // Any other failure, such as a parse error or I/O failure, has no status to report.
            EntitlementRead.Failed(status = null, serverDateMs = null)
        }

    /** A 2xx is only a Confirmed reading when it NAMES a plan; anything else fails closed. */
    private fun entitlementRead(
        body: JSONObject?,
        status: Int,
        serverDateMs: Long?,
    ): EntitlementRead =
        if (body != null && entitlementNamesPlan(body)) {
            // Reaching this line requires a body that names a plan. A 2xx with an unreadable or
            // planless body is Failed with the 2xx status, never Confirmed.
            EntitlementRead.Confirmed(parseEntitlement(body), serverDateMs)
        } else {
            EntitlementRead.Failed(status = status, serverDateMs = serverDateMs)
        }

    private fun parseEntitlement(json: JSONObject) =
        Entitlement(
            tier = Tier.from(json.optString("tier")),
            source = json.optString("entitlement_source"),
            includedMemberSeats = json.optInt("included_member_seats"),
            purchasedMemberSeats = json.optInt("purchased_member_seats"),
            householdOwnerName =
                json.optString("household_owner_name").takeIf { it.isNotBlank() && it != "null" },
            purchaseUiAllowed = json.optBoolean("purchase_ui_allowed", false),
            expiresAt = json.optString("expires_at").takeIf { it.isNotBlank() && it != "null" },
            billingPeriod =
                json.optString("billing_period").takeIf {
                    // Any other period text, or an absent one, becomes null rather than an unknown
                    // label.
                    it == "monthly" || it == "annual"
                },
        )

    /**
     * Read this user's household: whether they are a member of someone else's household, and
     * their household's members. Two reads over the wire:
     * - `GET /v1/household/me` ([PATH_HOUSEHOLD_ME]) — the caller's `role` (`owner`/`member`)
     *   and, for a member, the `household` row (owner, `redeemed_at`, `invite_code`).
     * - A roster read of `/v1/households/{owner}/members` — `members` and `pending_invites`. The
     *   owner reads their OWN household by passing their own user id; a member reads the roster
     *   named by `household.owner_user_id` from `/v1/household/me`.
     *
     * "Me" is the signed-in `user_id` from the session. Throws [OrgoApiException] when the role
     * read fails.
     */
    suspend fun household(): HouseholdInfo {
        val me = authorizedGet(PATH_HOUSEHOLD_ME)
        val currentUserId = auth.session().userId
        // A reply with no `role` is read as an owner, who reads their own roster.
        val role = me.optString("role", "owner")
        // For a member, the household owner names whose roster to read (itself otherwise).
        val memberHousehold = me.optJSONObject("household")
        val rosterOwnerId =
            if (role == "member") {
                // A member whose household row names no owner gets a null roster owner. The roster
                // is then not read and both lists come back empty.
                memberHousehold?.optString("owner_user_id")?.takeIf { it.isNotBlank() }
            } else {
                currentUserId
            }

        // The roster read is best-effort: a failure here degrades to an empty roster rather than
        // failing the whole Settings load.
        val roster =
            rosterOwnerId?.let {
                // Any roster failure, including a non-2xx reply, becomes null here, and so becomes
                // empty members and invites.
                runCatching { authorizedGet(serverPath(PATH_HOUSEHOLDS, it, "members")) }.getOrNull()
            }
        val parsedMembers =
            roster?.optJSONArray("members")?.let { memberArray ->
                (0 until memberArray.length())
                    .mapNotNull { memberArray.optJSONObject(it) }
                    .map { json ->
                        Member(
                            userId = json.optString("user_id"),
                            name =
                                json.optString("assigned_name").takeIf {
                                    it.isNotBlank() && it != "null"
                                },
                            isOwner = json.optString("role") == "owner",
                            joinedAt =
                                json.optString("joined_at").takeIf {
                                    it.isNotBlank() && it != "null"
                                },
                            inviteId =
                                json.optString("invite_id").takeIf {
                                    it.isNotBlank() && it != "null"
                                },
                            maxAge = json.optIntOrNull("max_age"),
                            requestLimit = json.optIntOrNull("request_limit"),
                        )
                    }
            } ?: emptyList()
        // A former member the server still lists is hidden once this device has recorded their
        // removal; the owner, the caller and invite-backed entries always stay.
        val removed = runCatching { removedMemberIds() }.getOrDefault(emptySet())
        val members =
            parsedMembers.filterNot {
                // Only plain memberships are hidden: entries backed by an invite, the owner and
                // the caller are kept even if their id is in the removed set.
                it.inviteId == null && !it.isOwner &&
                    it.userId != currentUserId && removed.contains(it.userId)
            }
        val pendingInvites =
            roster?.optJSONArray("pending_invites")?.let { arr ->
                (0 until arr.length())
                    .mapNotNull { arr.optJSONObject(it) }
                    .map { json ->
                        PendingInvite(
                            id = json.optString("invite_id"),
                            code = json.optString("code"),
                            name =
                                json.optString("assigned_name").takeIf {
                                    it.isNotBlank() && it != "null"
                                } ?: "",
                            expiresAt =
                                if (json.isNull("expires_at")) null else json.optDouble("expires_at").takeIf { !it.isNaN() },
                        )
                    }
            } ?: emptyList()

        val isMember = role == "member"
        return HouseholdInfo(
            isMember = isMember,
            householdId = rosterOwnerId,
            userId = currentUserId,
            members = members,
            pendingInvites = pendingInvites,
            redeemedAt =
                memberHousehold?.optString("redeemed_at")?.takeIf { it.isNotBlank() && it != "null" },
            inviteCode =
                memberHousehold?.optString("invite_code")?.takeIf { it.isNotBlank() && it != "null" },
        )
    }

    /**
     * Read the household's active media-server mapping via [PATH_MEDIA_SERVER]. With no active
     * mapping, Plex is assumed.
     */
    suspend fun mediaServer(): MediaServer {
        val json = authorizedGet(PATH_MEDIA_SERVER)
        // No active mapping reads as Plex with no server name.
        val active = json.optJSONObject("active") ?: return MediaServer(kind = PLEX, name = null)
        return MediaServer(
            kind = active.optString("kind").ifBlank { PLEX }.lowercase(Locale.ROOT),
            name =
                active.optString("server_name").takeIf { it.isNotBlank() && it != "null" },
            serverId =
                active.optString("server_id").takeIf { it.isNotBlank() && it != "null" },
            baseUrl =
                active.optString("base_url").takeIf { it.isNotBlank() && it != "null" },
        )
    }

    /**
     * Read the caller's Jellyfin identity standing ([PATH_JELLYFIN_LINK]). A link recorded for a
     * server other than [serverId] counts as no link.
     */
    suspend fun jellyfinStanding(serverId: String?): JellyfinStanding {
        val json = authorizedGet(PATH_JELLYFIN_LINK)
        val hasAccess =
            if (json.has("jellyfin_access") && !json.isNull("jellyfin_access")) {
                // Present and non-null: the server's value is used as sent.
                json.optBoolean("jellyfin_access")
            } else {
                // Absent or null: the default depends on the link below. It is false with no
                // usable link and true with one.
                null
            }
        val link = json.optJSONObject("link")
        val jellyfinUserId =
            link?.optString("jellyfin_user_id")?.takeIf { it.isNotBlank() && it != "null" }
                ?: return JellyfinStanding(jellyfinUserId = null, jellyfinUserName = null, hasAccess = hasAccess ?: false)
        // A link tied to a different server is reported as no link. Its access still defaults to
        // false, as with no link.
        if (serverId != null && link.optString("server_id") != serverId) {
            return JellyfinStanding(jellyfinUserId = null, jellyfinUserName = null, hasAccess = hasAccess ?: false)
        }
        return JellyfinStanding(
            jellyfinUserId = jellyfinUserId,
            jellyfinUserName = link.optString("jellyfin_user_name").takeIf { it.isNotBlank() && it != "null" },
            hasAccess = hasAccess ?: true,
        )
    }

    suspend fun householdMaxAge(userIds: List<String>): Int? {
        if (userIds.isEmpty()) return null
        // The ids are joined with commas and not escaped, e.g. ["a","b"] gives "?user_ids=a,b".
        val path = PATH_HOUSEHOLD_SETTINGS + "?user_ids=" + userIds.joinToString(",")
        // Only the first row of `settings` is read. An empty or absent array, or a missing value,
        // gives null.
        return authorizedGet(path).optJSONArray("settings")?.optJSONObject(0)?.let {
            it.optIntOrNull("household_max_age")
        }
    }

    /**
     * Create a household invite ([PATH_INVITES]) for [assignedName] and return it with its
     * one-time code. Throws [OrgoApiException].
     */
    suspend fun createInvite(assignedName: String): PendingInvite {
        val body = JSONObject().put("assigned_name", assignedName)
        val json = authorized("POST", PATH_INVITES, body).let { response ->
            if (!response.isSuccess || response.body == null) {
                val parsed = response.body
                val message = parsed?.optString("detail")
                    ?.takeIf { it.isNotBlank() }
                    ?: "The invite could not be created (HTTP ${response.status})."
                throw OrgoApiException(response.status, message)
            }
            response.body
        }
        return PendingInvite(
            id = json.optString("invite_id"),
            code = json.optString("code"),
            name = assignedName,
            expiresAt = null,
        )
    }

    /**
     * Save the name the OWNER calls a member (`PUT` on the member's household row). Returns
     * Unit on success; failure throws.
     */
    suspend fun renameMember(
        householdId: String,
        memberUserId: String,
        name: String,
    ) {
        val path = serverPath(PATH_HOUSEHOLDS, householdId, "members", memberUserId)
        val body = JSONObject().put("display_name", name)
        val response = authorized("PUT", path, body)
        if (!response.isSuccess) {
            throw OrgoApiException(
                response.status,
                "The name could not be saved (HTTP ${response.status}).",
            )
        }
    }

    /**
     * Remove a household member: revoke their invite ([PATH_INVITES] + `/{invite_id}` `DELETE`)
     * while it is still live, otherwise delete the membership by user id, then notify the
     * removed user.
     */
    suspend fun removeMember(member: Member): MemberRemoval {
        val invites =
            if (member.inviteId != null) {
                runCatching { ownerInvites() }.getOrDefault(emptyList())
            } else {
                ownerInvites()
            }
        val memberInviteId = member.inviteId

        val invite =
            if (memberInviteId != null) {
                // An inviteId missing from the listing still yields an invite with only its id
                // known, so it can still be revoked or reported.
                invites.firstOrNull { it.id == memberInviteId } ?: OwnerInvite(memberInviteId, null, null, null)
            } else {
                val candidates = invites.filter { it.redeemedBy == member.userId }
                // Among the invites this user redeemed, a live one is preferred, so revoking it
                // ends the membership. An ended one is kept only so its id and email can be
                // returned.
                candidates.firstOrNull { !it.isEnded } ?: candidates.firstOrNull()
            }
        // A live invite is revoked; otherwise, or with no invite at all, the membership row is
        // deleted by user id.
        if (invite != null && !invite.isEnded) revokeInvite(invite.id) else removeMembership(member.userId)
        // Who gets the removal notice: the invite's redeemer when known, else the member's own id,
        // but only for an invite-backed member. A member with no inviteId and no matching invite
        // gets no notice.
        val notifiedUserId = invite?.redeemedBy?.takeIf { it.isNotEmpty() } ?: member.userId.takeIf { member.inviteId != null }
        // Best-effort: a failed notification must not undo the server-side removal above.
        if (notifiedUserId != null) {
            runCatching {
                authorized(
                    "POST",
                    PATH_NOTIFY_REMOVAL,
                    JSONObject().put("removed_user_id", notifiedUserId),
                )
            }
        }
        return MemberRemoval(
            inviteId = invite?.id,
            invitePlexEmail = invite?.plexInviteEmail,
        )
    }

    private data class OwnerInvite(
        val id: String,
        val status: String?,
        val redeemedBy: String?,
        // The Plex invite's subscriber address, when one was recorded.
        val plexInviteEmail: String?,
    ) {
        /**
         * Whether an invite has ended is decided by the shared InviteStanding reading of its
         * status text.
         */
        val isEnded get(): Boolean = InviteStanding.of(status).isEnded
    }

    // The `invites` rows, repository-private. Malformed rows vanish silently from the list;
    // email is read NON-BLANK or absent, the same posture as the status field.
    private suspend fun ownerInvites(): List<OwnerInvite> {
        return authorizedGet(PATH_INVITES).optJSONArray("invites")?.let { arr ->
            (0 until arr.length())
                .mapNotNull { arr.optJSONObject(it) }
                .mapNotNull { json ->
                    val id = json.nonBlankField("invite_id") ?: return@mapNotNull null
                    OwnerInvite(
                        id = id,
                        status = json.nonBlankField("status"),
                        redeemedBy = json.nonBlankField("redeemed_by"),
                        plexInviteEmail = json.nonBlankField("plex_invite_email"),
                    )
                }
        } ?: emptyList()
    }

    private fun JSONObject.nonBlankField(key: String): String? {
        // Blank text and the literal text "null" both count as absent. Some JSON nulls read back
        // as that text.
        return optString(key).takeIf { it.isNotBlank() && it != "null" }
    }

    suspend fun inviteStatus(code: String): String? {
        val path = serverPath(PATH_INVITES + "/by-code", code)
        val response = authorized("GET", path, null)
        // 404 means no invite has this code and is answered with null, not an error.
        if (response.status == HTTP_NOT_FOUND) return null
        if (!response.isSuccess) {
            throw OrgoApiException(
                response.status,
                "The invite could not be read (HTTP ${response.status}).",
            )
        }
        return response.body
            ?.optJSONObject("invite")
            ?.optString("status")
            ?.takeIf { it.isNotBlank() && it != "null" }
    }

    suspend fun saveName(
        householdId: String,
        name: String,
    ) {
        val userId = auth.session().userId
        val body = JSONObject().put("display_name", name)
        val path = serverPath(PATH_HOUSEHOLDS, householdId, "members", userId)
        val response = authorized("PUT", path, body)
        if (!response.isSuccess) {
            throw OrgoApiException(
                response.status,
                "Your name could not be saved (HTTP ${response.status}).",
            )
        }
    }

    // DELETE reports "already gone" as 404, which counts as removed rather than as an error.
    suspend fun revokeInvite(inviteId: String) {
        val path = serverPath(PATH_INVITES, inviteId)
        val response =
            authorized(
                "DELETE",
                path,
                null,
            )
        // A 404 on DELETE means the invite is already gone, which is the wanted result.
        if (!response.isSuccess && response.status != HTTP_NOT_FOUND) {
            throw OrgoApiException(
                response.status,
                "The invite could not be removed (HTTP ${response.status}).",
            )
        }
    }

    private suspend fun removeMembership(memberUserId: String) {
        val me = auth.session().userId
        // The household path uses the caller's own user id, so this deletes from the caller's own
        // household. That is the same id an owner uses to read their roster.
        val path = serverPath(PATH_HOUSEHOLDS, me, "members", memberUserId)
        val response = authorized("DELETE", path, null)
        if (!response.isSuccess) {
            throw OrgoApiException(
                response.status,
                "The member could not be removed (HTTP ${response.status}).",
            )
        }
    }

    private suspend fun authorized(
        method: String,
        path: String,
        body: JSONObject?,
    ) = transport.authorizedAs(
        authorization = "Bearer ${auth.currentToken()}",
        method = method,
        path = path,
        jsonBody = body?.toString(),
        headers = InviteStanding.CAPABILITY_HEADERS,
    )

    private suspend fun authorizedGet(path: String): JSONObject {
        val response = authorized("GET", path, null)
        if (!response.isSuccess) {
            throw OrgoApiException(
                response.status,
                "Settings could not load (HTTP ${response.status}).",
            )
        }
        // A 2xx whose body could not be read is still a failure, carrying that 2xx status.
        return response.body ?: throw OrgoApiException(
            response.status,
            "Settings could not load (the server's answer could not be read).",
        )
    }

    private companion object {
        private const val PATH_ENTITLEMENT = "v1/entitlement"
        private const val PATH_HOUSEHOLD_ME = "v1/household/me"
        private const val PATH_HOUSEHOLDS = "v1/households"
        private const val PATH_MEDIA_SERVER = "v1/household/media-server"
        private const val PATH_INVITES = "v1/invites"
        private const val PATH_JELLYFIN_LINK = "v1/jellyfin-user-link"
        private const val PATH_HOUSEHOLD_SETTINGS = "v1/household-settings"
        // The removal notification: POST with the caller's token, the removed user named in
        // the body.
        private const val PATH_NOTIFY_REMOVAL = "v1/household/notify-removal"
        private const val PLEX = "plex"
        private const val HTTP_NOT_FOUND = 404
        private const val HTTP_UNAUTHORIZED = 401
    }
}

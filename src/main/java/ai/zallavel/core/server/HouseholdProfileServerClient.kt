package ai.zallavel.core.server

import ai.zallavel.core.net.ServerTransport
import ai.zallavel.core.net.serverPath
import org.json.JSONObject

/**
 * Household-profile endpoints on the server: owner and member profiles,
 * profile saves, Jellyfin access grants and member-seat purchases.
 *
 * [send] returns the parsed JSON body (an empty object when the server sent no
 * body).
 */
class HouseholdProfileServerClient(private val transport: ServerTransport) {

    private companion object {
        const val LABEL = "household-profile"
    }

    /** Shared transport runner; the transport renews the token once on a 401. */
    private suspend fun send(
        method: String,
        path: String,
        payload: JSONObject? = null,
    ): JSONObject {
        val response = transport.perform(
            method = method,
            path = path,
            jsonBody = payload?.toString(),
            label = LABEL,
        )
        // Any non-success status throws here, after the transport has already had its one retry on
        // a 401.
        if (!response.isSuccess) {
            throw HouseholdProfileServerException.ServerError(response.status)
        }
        // A success with no body becomes an empty object, so callers read optional keys and get
        // null or empty rather than failing.
        return response.body ?: JSONObject()
    }

    /**
     * The household owner's profile. `null` when [householdId] is empty or the
     * response has no `profile` object.
     */
    suspend fun fetchOwnerProfile(householdId: String): HouseholdProfile? {
        // An empty id is caught before the request, since it would leave a gap in the path.
        if (householdId.isEmpty()) return null
        val json = send(
            method = "GET",
            path = serverPath("v1/households", householdId, "owner-profile"),
        )
        val profileJson = json.optJSONObject("profile") ?: return null
        return HouseholdProfile.fromServer(profileJson)
    }

    /**
     * The household members' profiles keyed by `user_id`. Entries without a
     * `user_id` are skipped; an empty [householdId] yields an empty map.
     */
    suspend fun fetchMemberProfiles(householdId: String): Map<String, HouseholdProfile> {
        if (householdId.isEmpty()) return emptyMap()
        val json = send(
            method = "GET",
            path = serverPath("v1/households", householdId, "members"),
        )
        val members = Json.objects(json, "members") ?: return emptyMap()
        val profiles = mutableMapOf<String, HouseholdProfile>()
        // When two entries share a user_id, the later one wins because each write replaces the map
        // entry.
        for (member in members) {
            // A non-empty assigned_name fills in a missing display name.
            val userId = Json.string(member, "user_id") ?: continue
            var profile = HouseholdProfile.fromServer(member)
            val assignedName = Json.string(member, "assigned_name")
            // An empty assigned_name is ignored, so a missing display name stays null rather than
            // becoming an empty string.
            if (profile.displayName == null && !assignedName.isNullOrEmpty()) {
                profile = profile.copy(displayName = assignedName)
            }
            profiles[userId] = profile
        }
        return profiles
    }

    /**
     * Grants one household member Jellyfin access. A non-success status throws
     * [HouseholdProfileServerException.ServerError].
     */
    suspend fun grantJellyfinAccess(householdId: String, memberUserId: String) {
        send(
            method = "PUT",
            path = serverPath(
                "v1/households", householdId, "members", memberUserId, "jellyfin-access"
            ),
        )
    }

    /**
     * Saves one member's profile. The clear flags ask the server to drop max age or request limit,
     * which leaving the field out of the JSON would not do.
     */
    suspend fun saveProfile(
        profile: HouseholdProfile,
        householdId: String,
        memberUserId: String,
        clearMaxAge: Boolean = false,
        clearRequestLimit: Boolean = false,
    ) {
        // Clear flags ride in the same body as the profile fields, so a profile with no fields can
        // still send a clear-only save.
        val payload = profile.toServerJson()
        if (clearMaxAge) {
            payload.put("clear_max_age", true)
        }
        if (clearRequestLimit) {
            payload.put("clear_request_limit", true)
        }
        // Nothing to change means no request at all; an empty profile with both clear flags false
        // returns without touching the server.
        if (payload.length() == 0) return
        send(
            method = "PUT",
            path = serverPath("v1/households", householdId, "members", memberUserId),
            payload = payload,
        )
    }

    /**
     * Sends one signed transaction for a member-seat purchase and returns the
     * resulting grant. A non-success status throws
     * [HouseholdProfileServerException.ServerError]; a reply that cannot be
     * read as a grant throws [HouseholdProfileServerException.MalformedSeatGrant].
     */
    suspend fun grantMemberSeats(signedTransaction: String): MemberSeatGrant {
        val json = send(
            method = "POST",
            path = "v1/household/seats",
            payload = JSONObject().put("signed_transaction", signedTransaction),
        )
        // A null from fromServer means the reply could not be read as a grant, so it is turned
        // into a distinct exception.
        return MemberSeatGrant.fromServer(json)
            ?: throw HouseholdProfileServerException.MalformedSeatGrant()
    }
}

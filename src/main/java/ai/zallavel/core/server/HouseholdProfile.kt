/*
 * Holds a household member's profile and converts it to and from server JSON with snake_case keys,
 * using the Json helpers when reading and plain JSONObject puts when writing.
 */
package ai.zallavel.core.server

import org.json.JSONObject

data class HouseholdProfile(
    val displayName: String? = null,
    val selfDisplayName: String? = null,
    val displayNameUpdatedAt: Double? = null,
    val icon: String? = null,
    val role: String? = null,
    val maxAge: Int? = null,
    val requestLimit: Int? = null,
    val plexInviteEmail: String? = null,
    val joinedAt: Double? = null,
) {
    /** Encodes the profile for the server; null and empty strings are left out. */
    fun toServerJson(): JSONObject = JSONObject().apply {
        displayName?.takeIf { it.isNotEmpty() }?.let { put("display_name", it) }
        icon?.takeIf { it.isNotEmpty() }?.let { put("icon", it) }
        role?.takeIf { it.isNotEmpty() }?.let { put("role", it) }
        // Numbers are written whenever they are non-null, with no emptiness check, so a maxAge or
        // requestLimit of 0 is still sent.
        maxAge?.let { put("max_age", it) }
        requestLimit?.let { put("request_limit", it) }
        plexInviteEmail?.takeIf { it.isNotEmpty() }?.let { put("plex_invite_email", it) }
        joinedAt?.let { put("joined_at", it) }
    }

    companion object {
        /**
         * Also reads self_display_name and display_name_updated_at, which toServerJson never
         * writes, so a profile sent back to the server loses those two fields.
         */
        fun fromServer(dict: JSONObject): HouseholdProfile = HouseholdProfile(
            displayName = Json.string(dict, "display_name"),
            selfDisplayName = Json.string(dict, "self_display_name"),
            displayNameUpdatedAt = Json.double_(dict, "display_name_updated_at"),
            icon = Json.string(dict, "icon"),
            role = Json.string(dict, "role"),
            maxAge = Json.int_(dict, "max_age"),
            requestLimit = Json.int_(dict, "request_limit"),
            plexInviteEmail = Json.string(dict, "plex_invite_email"),
            joinedAt = Json.double_(dict, "joined_at"),
        )
    }
}

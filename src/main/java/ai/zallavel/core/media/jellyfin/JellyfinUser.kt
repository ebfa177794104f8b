package ai.zallavel.core.media.jellyfin

import org.json.JSONObject

/**
 * A Jellyfin user as decoded from one element of the server's `Users` list.
 */
data class JellyfinUser(
    val id: String,
    val name: String,
    val isAdministrator: Boolean,
) {
    companion object {
        /** One `Users` element; a missing or empty `Id`, or a missing `Name`, reads as invalid. */
        fun fromJson(json: JSONObject): JellyfinUser {
            // An empty Id is rejected like a missing one, so every decoded user has a usable id.
            val id = str(json, "Id")?.takeIf { it.isNotEmpty() }
                ?: throw JellyfinClient.Failure.InvalidResponse("Users")
            val name = str(json, "Name")
                ?: throw JellyfinClient.Failure.InvalidResponse("Users")
            // A missing Policy object, or a Policy without IsAdministrator, reads as a
            // non-administrator.
            val isAdmin = obj(json, "Policy")?.let { bool(it, "IsAdministrator") } ?: false
            return JellyfinUser(id = id, name = name, isAdministrator = isAdmin)
        }
    }
}

package ai.zallavel.core.household

/** What the roster carries for a member beyond the name: icon, Plex invite address, Jellyfin access. */
data class MemberExtras(
    val icon: String?,
    val plexInviteEmail: String?,
    val jellyfinAccess: Boolean,
)

package ai.zallavel.core.household

import ai.zallavel.core.server.Json
import org.json.JSONObject

/**
 * A household invite on the orgo server. [code] is the invite's key, [redeemedBy] is the
 * redeeming user once claimed, and [plexInviteEmail] is the host-set address for the Plex library
 * invite. Parsed best-effort, with blank fields treated as absent.
 */
data class ServerInvite(
    val code: String,
    val assignedName: String,
    val redeemedBy: String?,
    val plexInviteEmail: String?,
) {
    /**
     * Only the first invite redeemed by the member is checked; a later one for the same member is
     * ignored. It is returned only when its email differs from the address, and a null email also
     * counts as differing.
     */
    companion object {
        /** Parse invite rows, skipping any without a non-blank code. */
        fun parse(rows: List<JSONObject>): List<ServerInvite> = rows.mapNotNull { o ->
            val code = Json.string(o, "code")?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
            // Only the code is required; a missing name becomes empty, and blank redeemer or email
            // become null.
            ServerInvite(
                code = code,
                assignedName = Json.string(o, "assigned_name") ?: "",
                redeemedBy = Json.string(o, "redeemed_by")?.takeIf { it.isNotBlank() },
                plexInviteEmail = Json.string(o, "plex_invite_email")?.takeIf { it.isNotBlank() },
            )
        }

        /**
         * The first invite redeemed by [memberUserId] whose Plex invite email is not yet [address],
         * or null when there is none or it already carries that address.
         */
        fun redeemedNeedingEmail(
            invites: List<ServerInvite>,
            memberUserId: String,
            address: String,
        ): ServerInvite? = invites.firstOrNull { it.redeemedBy == memberUserId }?.takeIf { it.plexInviteEmail != address }
    }
}

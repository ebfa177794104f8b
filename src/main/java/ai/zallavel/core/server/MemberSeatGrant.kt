/*
 * Builds a MemberSeatGrant from a server reply. It returns null unless "ok" is exactly true and
 * purchased_member_seats reads as a whole number. A missing included count stays null, and a
 * missing already_granted counts as false.
 */
package ai.zallavel.core.server

import org.json.JSONObject

/** Member-seat grant parsed from a server response. */
data class MemberSeatGrant(
    val purchasedMemberSeats: Int,
    val includedMemberSeats: Int?,
    val alreadyGranted: Boolean,
) {
    companion object {
        fun fromServer(dict: JSONObject): MemberSeatGrant? = with(Json) {
            if (dict.bool("ok") != true) return null
            val purchased = dict.int("purchased_member_seats") ?: return null
            MemberSeatGrant(
                purchasedMemberSeats = purchased,
                includedMemberSeats = dict.int("included_member_seats"),
                alreadyGranted = dict.bool("already_granted") ?: false,
            )
        }
    }
}

package ai.zallavel.core.household

import ai.zallavel.core.net.Entitlement
import ai.zallavel.core.net.HouseholdInfo
import ai.zallavel.core.net.Tier

/**
 * What this account has to say about where it stands with the household, in one value.
 *
 * The facts screens need are derived here and nowhere else, so every screen reads them the same way.
 */
data class HouseholdStanding(val entitlement: Entitlement, val household: HouseholdInfo) {

    val currentTier: Tier get() = entitlement.tier
    val isHouseholdMember: Boolean get() = household.isMember
    /**
     * Any account that is not a member is treated as the owner, including one whose household has
     * only itself.
     */
    val isHouseholdOwner: Boolean get() = !household.isMember

    /** The plan capabilities are gated on. */
    val gatingTier: Tier get() = entitlement.tier

    /** What this account may use under the gating plan. */
    fun includes(capability: TierCapability): Boolean = gatingTier.includes(capability)

    /** A member whose household's plan is gone: the entitlement source is `none` or `expired`. */
    val householdPlanEnded: Boolean
        get() = isHouseholdMember && (entitlement.source == SOURCE_NONE || entitlement.source == SOURCE_EXPIRED)

    val includedMemberSeats: Int get() = entitlement.includedMemberSeats
    val purchasedMemberSeats: Int get() = entitlement.purchasedMemberSeats
    val totalMemberSeats: Int get() = entitlement.totalMemberSeats

    /** Members holding a seat, not counting the account on `household.userId`. */
    val membersInSeats: Int get() = household.members.count { it.userId != household.userId }

    /** Invites that still reserve a seat. */
    val pendingInviteSeats: Int get() = household.liveInvites.size

    /** Spots the next invite could take. Never negative: members can exceed the allowance. */
    val openMemberSeats: Int get() = maxOf(0, totalMemberSeats - membersInSeats - pendingInviteSeats)

    /** e.g. "1 of 2 users" or "3 members · 2 users included · 1 invite pending". */
    val seatSummary: String get() = seatSummary(membersInSeats, pendingInviteSeats, totalMemberSeats)

    /** Whether the plan allows inviting household members. */
    val canCreateInvite: Boolean get() = includes(TierCapability.HouseholdInvites)

    /** The household's owner, when this account is a member; null otherwise. */
    val ownerUserId: String? get() = if (isHouseholdMember) household.householdId else null

    companion object {
        private const val SOURCE_NONE = "none"
        private const val SOURCE_EXPIRED = "expired"

        fun seatSummary(members: Int, pending: Int, total: Int): String {
            val invites = when {
                pending <= 0 -> ""
                else -> " \u00b7 $pending invite${if (pending == 1) "" else "s"} pending"
            }
            // While everyone fits, the short form is used: 1 member, 1 pending, total 2 gives "1
            // of 2 users · 1 invite pending".
            if (members + pending <= total) {
                return "$members of $total user${if (total == 1) "" else "s"}$invites"
            }
            // Over the allowance, members and included seats are listed apart: 3 members, total 2
            // gives "3 members · 2 users included".
            return "$members member${if (members == 1) "" else "s"} \u00b7 $total user${if (total == 1) "" else "s"} included$invites"
        }
    }
}

/** Whether a standing, if there is one, includes [capability]; no standing allows nothing. */
fun HouseholdStanding?.allows(capability: TierCapability): Boolean = this?.includes(capability) ?: false

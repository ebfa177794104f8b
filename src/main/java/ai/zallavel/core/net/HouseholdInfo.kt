package ai.zallavel.core.net

/**
 * The account's household: who's in it, the outstanding invites, and the
 * household's invite code when one is shown.
 */
data class HouseholdInfo(
    val isMember: Boolean,
    val householdId: String?,
    val userId: String,
    val members: List<Member>,
    /** Outstanding invites, including expired ones. */
    val pendingInvites: List<PendingInvite>,
    val redeemedAt: String?,
    /** The household's invite code, or null when none is shown. */
    val inviteCode: String? = null,
) {
    /** My current name on the roster, or null. */
    val myName: String? get() = members.firstOrNull { it.userId == userId }?.name
    /** Whoever owns the household. */
    val ownerName: String? get() = members.firstOrNull { it.isOwner }?.name
    /** Everyone in the household other than me. */
    val otherMembers: List<Member> get() = members.filter { it.userId != userId }

    /** Invites that have not expired. */
    val liveInvites: List<PendingInvite> get() = pendingInvites.filterNot { it.isExpired() }

    /**
     * True if another member (or live invite) already uses [name].
     * [excludingUserId] is skipped among the members.
     * Case-insensitive, trimmed, and blank never collides.
     */
    fun isNameTaken(name: String, excludingUserId: String?): Boolean {
        // Both sides are trimmed and lowercased, so "Sam " and "sam" collide.
        val normalized = name.trim().lowercase()
        // A blank name returns here and is never reported as taken.
        if (normalized.isEmpty()) return false
        // Members with no name never match; excludingUserId lets a member keep their own name when
        // renaming.
        val onRoster = members.any { member ->
            member.userId != excludingUserId && member.name?.trim()?.lowercase() == normalized
        }
        // Expired invites are left out, so their names can be reused.
        if (onRoster) return true
        // A live invite is not on the roster, but its name is taken all the same.
        return liveInvites.any { it.name.trim().lowercase() == normalized }
    }
}

package ai.zallavel.core.media.plex

import ai.zallavel.core.household.PlexSharedAccount

/**
 * One line in the "which Plex account is this household member" list. Accounts that
 * are already linked stay in the list and say who they are linked to.
 */
data class PlexAccountChoice(val account: PlexSharedAccount, val linkedTo: String?) {
    val id: String get() = account.id
    /** A member already attached to it; can't be attached to someone else. */
    val isSelectable: Boolean get() = linkedTo == null
    val title: String get() = account.title
    /** Null when the account has no username. */
    val address: String? get() = if (account.username.isBlank()) null else account.email
    /**
     * A link takes precedence over invite state, so a linked account always shows its member
     * rather than its access status.
     */
    val status: String get() = when {
        linkedTo != null -> "Linked to $linkedTo"
        account.isAccepted -> "Has access"
        else -> "Invite not accepted yet"
    }

    /**
     * Links are looked up by email, not id. Sorting puts false before true, so selectable accounts
     * come first, then titles in case-insensitive order.
     */
    companion object {
        /** Every share, available ones first, then by name. */
        fun choices(accounts: List<PlexSharedAccount>, linkedMember: (String) -> String?): List<PlexAccountChoice> =
            accounts.map { PlexAccountChoice(it, linkedMember(it.email)) }
                .sortedWith(compareBy<PlexAccountChoice> { !it.isSelectable }.thenBy(String.CASE_INSENSITIVE_ORDER) { it.title })
    }
}

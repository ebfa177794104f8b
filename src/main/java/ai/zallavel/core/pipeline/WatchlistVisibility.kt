package ai.zallavel.core.pipeline

/**
 * Whose watchlist/request items a principal may see in Catalog and Watchlist.
 *
 * - [WholeHousehold] – Owner surface (authenticated or demo). Sees every item
 *   and may filter the catalog by member.
 * - [OwnRequestsOnly] – Household-member surface (NOT the owner). Filtered
 *   to items added by one of their own identities; member filtering is suppressed.
 */
sealed class WatchlistVisibility {

    /**
     * Whether the supplied [WatchlistItem] is visible under this rule, based on
     * its `addedByUserId`.
     */
    fun allows(item: WatchlistItem): Boolean = allows(item.addedByUserId)

    data object WholeHousehold : WatchlistVisibility()
    /**
     * An empty identities set hides every item, because allows() needs a matching entry.
     */
    data class OwnRequestsOnly(val identities: Set<String>) : WatchlistVisibility()

    /**
     * Whether an `addedByUserId` value is visible under this rule. Under
     * [OwnRequestsOnly], a null or empty value is not visible.
     */
    fun allows(userId: String?): Boolean = when (this) {
        is WholeHousehold -> true
        is OwnRequestsOnly -> !userId.isNullOrEmpty() && identities.contains(userId)
    }

    /** Whether the member-picker is rendered. Household-member mode hides it. */
    val canFilterByMember: Boolean get() = this is WholeHousehold

    companion object {
        /** Convenience for a single-identity "own requests only" filter. */
        fun ownRequestsOnly(userId: String): WatchlistVisibility =
            OwnRequestsOnly(identities = setOf(userId))

        /**
         * Resolves the current visibility from the household identity. Owner-of-household
         * OR demo gets the whole household; member-of-household gets their own
         * requests only; anyone else gets the whole household.
         */
        fun current(household: PipelineHousehold, isDemoMode: Boolean): WatchlistVisibility =
            resolve(
                isHouseholdMember = household.isHouseholdMember,
                isHouseholdOwner = household.isHouseholdOwner,
                isDemoMode = isDemoMode,
                ownIdentities = setOf(household.userId, household.deviceId),
            )

        /**
         * A user flagged as both member and owner is treated as owner and sees the whole
         * household.
         */
        fun resolve(
            isHouseholdMember: Boolean,
            isHouseholdOwner: Boolean,
            isDemoMode: Boolean,
            ownIdentities: Set<String>,
        ): WatchlistVisibility {
            // Demo mode wins over membership flags, so a demo session is never restricted to its
            // own requests.
            if (isDemoMode) return WholeHousehold
            // Owner takes precedence; `OwnRequestsOnly` is exclusively for
            // household members who are not the owner.
            if (isHouseholdMember && !isHouseholdOwner) {
                // Both user ID and device ID go into the set, so items added under either identity
                // stay visible to the member.
                return OwnRequestsOnly(ownIdentities)
            }
            // Owner or non-member → whole household.
            return WholeHousehold
        }
    }
}

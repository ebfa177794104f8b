package ai.zallavel.core.media

/** The active household context: user, owner and client. */
interface MediaHousehold {
    val userId: String
    /**
     * Null when no separate owner is known.
     */
    val ownerUserId: String?

    /** Whether the current user owns the household. */
    val isHouseholdOwner: Boolean
    val clientId: String
}

package ai.zallavel.core.household

/**
 * The age rating tiers a household can choose from, each keyed by its minimum age; 99 allows all ratings.
 */
object AgeRatings {
    /**
     * Ordered from lowest to highest minimum age, and shown in this order.
     */
    val tiers: List<Pair<Int, String>> = listOf(
        0 to "Ages 0+ (G / TV-Y)",
        7 to "Ages 7+ (PG / TV-PG)",
        13 to "Ages 13+ (PG-13 / TV-14)",
        17 to "Ages 17+ (R / TV-MA)",
        99 to "All ratings",
    )

    /** Sentinel for a member who follows the household's own rating rather than a tier of their own. */
    const val SAME_AS_HOUSEHOLD = -1

    /**
     * The sentinel goes first so "Same as household" leads the member list; -1 can never clash
     * with a tier's minimum age.
     */
    val memberOptions: List<Pair<Int, String>> get() = listOf(SAME_AS_HOUSEHOLD to "Same as household") + tiers
}

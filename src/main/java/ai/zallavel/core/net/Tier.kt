package ai.zallavel.core.net

/**
 * Every plan and the features it includes. The wire value is lowercase; [shortName] is
 * the capitalised display name.
 */
enum class Tier(val wire: String, val shortName: String, val includesPush: Boolean, val includesInvites: Boolean, val includesLists: Boolean) {
    /**
     * Free includes no features, and Tier.from falls back to it for unknown or null wire values.
     * An unrecognised server reply therefore grants nothing.
     */
    Free("free", "Free", includesPush = false, includesInvites = false, includesLists = false),
    Personal("personal", "Personal", includesPush = true, includesInvites = false, includesLists = true),
    /**
     * Household is the only plan with invites.
     */
    Household("household", "Household", includesPush = true, includesInvites = true, includesLists = true);

    /** "Personal plan" / "Household plan" / "Free plan". */
    val planPhrase get() = "$shortName plan"

    /** Whether this plan may make a request: every plan except Free. */
    val includesRequests get() = this != Free

    /**
     * The lowestWith values are fixed, not derived from the flags. If an entry's flags change,
     * these must be updated to match.
     */
    companion object {
        /** Matches [wire] case-insensitively; an unknown or null value gives Free. */
        fun from(wire: String?): Tier = entries.firstOrNull { it.wire.equals(wire, ignoreCase = true) } ?: Free

        /** The lowest plan that includes push. */
        val lowestWithPush: Tier get() = Personal

        /** The lowest plan that includes lists. */
        val lowestWithLists: Tier get() = Personal

        /** The lowest plan that may make a request ([includesRequests]). */
        val lowestWithRequests: Tier get() = Personal
    }
}

package ai.zallavel.core.household

/**
 * Where this account stands with an invitation it already holds.
 */
enum class InviteStanding {
    /** Status `revoked`: the household took the membership back. */
    REMOVED,

    /** Status `left`: the membership is already ended. */
    LEFT,

    /** Still on the membership. */
    STANDS;

    /**
     * REMOVED and LEFT both count as ended; only STANDS keeps the membership.
     */
    val isEnded: Boolean get() = this != STANDS

    companion object {
        /** Header announcing that this client understands the `left` status. */
        val CAPABILITY_HEADERS: Map<String, String> = mapOf("X-Orgo-Capabilities" to "invite-left")

        /** Folds a reported status into the three-way answer. */
        fun of(status: String?): InviteStanding = when (status) {
            "revoked" -> REMOVED
            "left" -> LEFT
            else -> STANDS
        }
    }
}

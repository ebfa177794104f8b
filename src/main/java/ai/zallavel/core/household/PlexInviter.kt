package ai.zallavel.core.household

/**
 * Sends Plex share invites from the host's own Plex account.
 */
interface PlexInviter {
    /** True when a signed-in Plex account can send share invites. */
    val canInvite: Boolean

    /** The friendly name of the Plex server this account shares from, when known. */
    val serverName: String? get() = null

    /** Invite one email address to the host's library. */
    suspend fun inviteFriend(email: String)

    /**
     * The accounts currently shared on the host's Plex server (accepted and pending).
     */
    suspend fun sharedAccounts(): List<PlexSharedAccount>

    /**
     * The current share state of the host's Plex library for [email]: accepted, pending, or not
     * shared.
     */
    suspend fun shareStatus(email: String): PlexShareStatus

    /**
     * Revoke a member's library share by [email]. Returns true when a share was revoked, false
     * otherwise.
     */
    suspend fun revokeLibraryShare(email: String): Boolean

    /** Used when the caller has not signed into Plex. */
    object Unavailable : PlexInviter {
        override val canInvite: Boolean = false
        /**
         * Sending and listing fail loudly with a message telling the user where to sign in, so the
         * UI can show the reason.
         */
        override suspend fun inviteFriend(email: String): Unit =
            throw HouseholdActionException(PLEX_SIGN_IN_REQUIRED, null)
        override suspend fun sharedAccounts(): List<PlexSharedAccount> =
            throw HouseholdActionException(PLEX_SIGN_IN_REQUIRED, null)
        /**
         * Status checks and revokes degrade quietly instead: nothing can be shared without
         * sign-in, so every email reads as not shared and no revoke happens.
         */
        override suspend fun shareStatus(email: String): PlexShareStatus = PlexShareStatus.NotShared
        override suspend fun revokeLibraryShare(email: String): Boolean = false
    }

    companion object {
        /**
         * This text is meant to be shown to the user as is, since it is passed as the exception's
         * message.
         */
        const val PLEX_SIGN_IN_REQUIRED =
            "Sign in to Plex under Settings > Integrations to send invites from this PC."
    }
}

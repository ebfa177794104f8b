package ai.zallavel.core.media.plex

/**
 * Plex invite call failed with a user-facing message.
 *
 * Carries an HTTP status when the API returned one so callers can branch.
 */
class PlexInviteException(message: String, val status: Int? = null) : Exception(message) {

    companion object {
        const val DEFAULT_SETTINGS_PLACE = "Settings > Integrations"

        fun noAuthToken(
            place: String = DEFAULT_SETTINGS_PLACE,
        ): PlexInviteException =
            PlexInviteException("Plex is not connected. Connect Plex under $place first.")

        fun noServerInfo(
            place: String = DEFAULT_SETTINGS_PLACE,
        ): PlexInviteException =
            PlexInviteException(
                "No Plex server info available. Connect Plex under $place to choose a server.",
            )

        /**
         * Keeps the status so callers can branch on it.
         */
        fun invalidResponse(status: Int): PlexInviteException =
            PlexInviteException("Plex returned an error (HTTP $status).", status)

        /**
         * Falls back to the class name when the throwable has no message, so the text never shows
         * "null".
         */
        fun networkError(error: Throwable): PlexInviteException =
            PlexInviteException("Network error: ${error.message ?: error.javaClass.simpleName}")
    }
}

package ai.zallavel.core.media

/** Request timeouts per kind of media-server call, in seconds. */
object ApiTimeouts {
    const val HEALTH_CHECK: Double = 5.0

    const val CONNECTIVITY_TEST: Double = 2.0

    const val STANDARD: Double = 10.0

    const val PLEX_DETAIL: Double = 15.0

    const val SESSION_DEFAULT: Double = 30.0

    const val BACKGROUND_SYNC: Double = 60.0

    const val RADARR_SEARCH: Double = 60.0

    /**
     * The longest timeout, three times the Radarr search limit.
     */
    const val SONARR_SEARCH: Double = 180.0
}

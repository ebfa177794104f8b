package ai.zallavel.core.viewmodels

/**
 * Platform seam for the Plex server and rating keys used as a clear-logo source.
 */
interface PlexClearLogoSource {
    /**
     * Resolves the Plex server to use, or null when Plex can't contribute one.
     */
    suspend fun ensureServerResolved(): PlexServerRef?

    /**
     * The Plex `ratingKey` for `tmdbId`, or null when it isn't known.
     */
    fun ratingKey(tmdbId: Int): String?
}

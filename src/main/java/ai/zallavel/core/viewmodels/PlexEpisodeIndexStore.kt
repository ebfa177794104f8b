package ai.zallavel.core.viewmodels

/**
 * Platform seam for storing Plex episode indexes, one per tmdbId.
 */
interface PlexEpisodeIndexStore {

    /**
     * Not nullable; an unknown tmdbId must yield a map, not null.
     */
    fun ratingKeys(tmdbId: Int): Map<String, String>

    /**
     * Keyed by tmdbId, so storing again for the same id replaces the earlier index.
     */
    fun store(ratingKeys: Map<String, String>, tmdbId: Int)

    /** Forgets the stored index for `tmdbId`. */
    fun remove(tmdbId: Int)
}

package ai.zallavel.core.viewmodels

/**
 * Fetches a series' episode index from Plex as a map of episode keys to rating keys.
 */
interface PlexEpisodeIndexFetcher {
    /**
     * Returns null when the index can't be fetched, which is distinct from an empty map.
     */
    suspend fun fetchEpisodeIndex(
        seriesId: Int,
        seriesTitle: String,
        episodeRatingKeyHints: List<String>,
    ): Map<String, String>?
}

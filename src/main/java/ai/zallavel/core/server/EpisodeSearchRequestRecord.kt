/*
 * Holds one episode search request (Sonarr and TMDB ids, season, episode, status, timestamps,
 * requesting user) and derives a record name from its ids and episode tag.
 */
package ai.zallavel.core.server

data class EpisodeSearchRequestRecord(
    val sonarrId: Int,
    val tmdbId: Int,
    val season: Int,
    val episode: Int,
    val seriesTitle: String,
    val episodeTag: String,
    val status: String = STATUS_PENDING,
    val requestedAt: Double = nowEpochSeconds(),
    val processedAt: Double? = null,
    val addedByUserId: String,
    val errorMessage: String? = null,
    val isReGrab: Boolean = false,
) {
    /**
     * With sonarrId 0 and tmdbId 42 this gives "ep-request-tmdb-42-" followed by episodeTag, so
     * requests with the same key and tag share one name.
     */
    val recordName: String
        get() {
            // Prefer the Sonarr id when present, otherwise fall back to the TMDB id.
            val movieKey = if (sonarrId > 0) "$sonarrId" else "tmdb-$tmdbId"
            return "ep-request-$movieKey-$episodeTag"
        }

    companion object {
        const val STATUS_PENDING = "pending"
        val STATUSES: Set<String> = setOf("pending", "processing", "completed", "failed")
    }
}

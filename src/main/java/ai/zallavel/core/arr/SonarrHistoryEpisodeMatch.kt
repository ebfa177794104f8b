package ai.zallavel.core.arr

/**
 * The outcome of matching a stored filename against Sonarr's episode records: the
 * [seasonNumber]/[episodeNumber] of the matched episode, plus its [episodeTitle].
 */
data class SonarrHistoryEpisodeMatch(
    val seasonNumber: Int,
    val episodeNumber: Int,
    val episodeTitle: String?,
    /**
     * The [SonarrHistoryRecord.downloadId] of the matched history record, or null if
     * none was known.
     */
    val downloadId: String? = null,
)

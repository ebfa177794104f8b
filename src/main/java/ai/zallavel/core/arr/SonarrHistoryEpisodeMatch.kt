package ai.zallavel.core.arr

import ai.zallavel.core.rename.RenameSonarrHistoryEpisodeMatch

/**
 * The outcome of matching a stored filename against Sonarr's episode records: the
 * [seasonNumber]/[episodeNumber] of the matched episode, plus its [episodeTitle].
 */
data class SonarrHistoryEpisodeMatch(
    override val seasonNumber: Int,
    override val episodeNumber: Int,
    override val episodeTitle: String?,
    /**
     * The [SonarrHistoryRecord.downloadId] of the matched history record, or null if
     * none was known.
     */
    override val downloadId: String? = null,
) : RenameSonarrHistoryEpisodeMatch

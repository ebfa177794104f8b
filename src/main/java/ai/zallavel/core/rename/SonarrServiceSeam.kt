package ai.zallavel.core.rename

import java.time.Instant

/**
 * The Sonarr calls the rename code makes, behind an interface so another
 * implementation can stand in.
 */
interface SonarrServiceSeam {
    suspend fun parseTitle(filename: String, connection: RenameSonarrConnection): RenameSonarrParseResult?
    /**
     * Returns null when the history gives no episode match for the file in that series.
     */
    suspend fun findEpisodeInHistory(
        filename: String,
        seriesId: Int,
        connection: RenameSonarrConnection,
    ): RenameSonarrHistoryEpisodeMatch?
    suspend fun fetchEpisodes(seriesId: Int, connection: RenameSonarrConnection): List<RenameSonarrFullEpisode>
    /**
     * With a null since, no lower time bound is passed to the implementation.
     */
    suspend fun fetchHistory(connection: RenameSonarrConnection, since: Instant? = null): List<RenameSonarrHistoryRecord>
}

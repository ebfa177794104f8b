package ai.zallavel.core.rename

/**
 * Season/episode mapping of a Sonarr parse result.
 */
interface RenameSonarrParseResult {
    /**
     * Null when the parse result is not tied to a series.
     */
    val seriesId: Int?
    val seasonNumber: Int?
    val episodeNumbers: List<Int>
    val absoluteEpisodeNumbers: List<Int>
    /**
     * When true, absoluteEpisodeNumbers applies instead of season/episode numbering.
     */
    val isAbsoluteNumbering: Boolean
}

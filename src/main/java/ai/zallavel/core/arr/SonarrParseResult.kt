package ai.zallavel.core.arr

/**
 * Parsed release-name pieces. [isAbsoluteNumbering] is true when the release used absolute,
 * season-less numbering.
 */
data class SonarrParseResult(
    val seriesId: Int?,
    val seriesTmdbId: Int?,
    val seriesTitle: String?,
    val seasonNumber: Int?,
    val episodeNumbers: List<Int>,
    val absoluteEpisodeNumbers: List<Int>,
    val isAbsoluteNumbering: Boolean,
)

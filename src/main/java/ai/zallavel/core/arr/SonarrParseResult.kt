package ai.zallavel.core.arr

import ai.zallavel.core.rename.RenameSonarrParseResult

/**
 * Parsed release-name pieces. [isAbsoluteNumbering] is true when the release used absolute,
 * season-less numbering.
 */
data class SonarrParseResult(
    override val seriesId: Int?,
    val seriesTmdbId: Int?,
    val seriesTitle: String?,
    override val seasonNumber: Int?,
    override val episodeNumbers: List<Int>,
    override val absoluteEpisodeNumbers: List<Int>,
    override val isAbsoluteNumbering: Boolean,
) : RenameSonarrParseResult

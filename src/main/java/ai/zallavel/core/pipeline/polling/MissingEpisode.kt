package ai.zallavel.core.pipeline.polling

/**
 * File-private, so only code in this file builds it.
 */
private data class MissingEpisode(
    val sonarrEpisodeId: Int,
    val sonarrSeriesId: Int,
    val seriesTitle: String,
    val season: Int,
    val episode: Int,
)

package ai.zallavel.core.pipeline.polling

/**
 * One monitored episode without a file, as the daily missing-episode search collects it.
 */
internal data class MissingEpisode(
    val sonarrEpisodeId: Int,
    val sonarrSeriesId: Int,
    val seriesTitle: String,
    val season: Int,
    val episode: Int,
)

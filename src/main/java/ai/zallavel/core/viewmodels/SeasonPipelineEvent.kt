package ai.zallavel.core.viewmodels

import java.time.Instant

/**
 * One entry of the organized-state stream for the focused season, as returned by
 * [SeasonPipelineEventSource].
 */
data class SeasonPipelineEvent(
    val id: String,
    val timestamp: Instant,
    val episodeTag: String?,
    val tmdbEpisodeTag: String?,
    val phase: SeasonEventPhase,
    val plexRatingKey: String?,
    val viewCount: Int?,
)

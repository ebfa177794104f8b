/*
 * Declares a single suspending hook through which rename code reports a pipeline event for a
 * watchlist item.
 */
package ai.zallavel.core.rename

import ai.zallavel.core.pipeline.WatchlistStatus

/**
 * Seam over the rename pipeline's status engine for emitting pipeline events.
 */
interface PipelineStatusEngineSeam {
    /**
     * Every argument after item and type has a default, so callers name only the fields an event
     * carries, and severity falls back to info.
     */
    suspend fun emitEvent(
        item: CoordinatorWatchlistItem,
        type: RenamePipelineEventType,
        oldStatus: WatchlistStatus? = null,
        newStatus: WatchlistStatus? = null,
        message: String? = null,
        severity: RenamePipelineSeverity = RenamePipelineSeverity.info,
        episodeTag: RenameSome<String?>? = null,
        episodeTitle: RenameSome<String?>? = null,
        plexRatingKey: String? = null,
        tmdbEpisodeTag: RenameSome<String?>? = null,
    )
}

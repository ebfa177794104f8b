package ai.zallavel.core.pipeline

/**
 * Telemetry hook for the pipeline: a single method that any caller can use
 * without knowing which analytics backend sits behind it.
 */
interface PipelineAnalytics {
    /** Reports a request for the given season and episode. */
    suspend fun reportEpisodeRequest(season: Int, episode: Int)
}

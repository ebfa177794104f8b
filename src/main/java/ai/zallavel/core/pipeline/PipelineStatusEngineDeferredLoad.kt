/*
 * Suspend extension that only calls loadRecentEvents on the receiving engine.
 */
package ai.zallavel.core.pipeline

private suspend fun PipelineStatusEngine.loadRecentEventsDeferred() {
    loadRecentEvents()
}

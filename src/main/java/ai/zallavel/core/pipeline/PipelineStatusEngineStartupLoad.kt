/*
 * Suspend extension that delegates straight to loadRecentEvents on the engine.
 */
package ai.zallavel.core.pipeline

private suspend fun PipelineStatusEngine.loadRecentEventsAtStartup() {
    loadRecentEvents()
}

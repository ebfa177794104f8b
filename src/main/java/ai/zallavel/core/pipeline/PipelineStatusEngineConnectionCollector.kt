/*
 * Flushes the engine's event outbox each time the collected flow emits true; false emissions do
 * nothing.
 */
package ai.zallavel.core.pipeline

import kotlinx.coroutines.flow.FlowCollector

private class PipelineStatusEngineConnectionCollector(
    private val engine: PipelineStatusEngine,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value) {
            engine.flushEventOutbox()
        }
    }
}

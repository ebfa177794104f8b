/*
 * Starts a fresh item load on the service for each Unit that a collected flow emits.
 */
package ai.zallavel.core.pipeline.watchlist

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

internal class WatchlistServiceEmitCollector<T>(
    private val service: WatchlistService
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        // The load is launched on service.scope and not awaited, so emit returns before loading
        // finishes.
        service.scope.launch { service.loadItems() }
    }
}

/*
 * Turns a stream of Long ticks into settings triples by having WatcherSettingsMapCollector reread
 * the service's current settings on every tick.
 */
package ai.zallavel.core.watcher

import java.io.File
import kotlin.Triple

private class WatcherSettingsMapFlow(
    private val source: kotlinx.coroutines.flow.Flow<Long>,
    private val service: WatcherService,
) : kotlinx.coroutines.flow.Flow<Triple<Boolean, List<File>, Boolean>> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<Triple<Boolean, List<File>, Boolean>>) {
        // Tick values are ignored, and nothing is emitted until the source emits.
        source.collect(WatcherSettingsMapCollector(collector, service))
    }
}

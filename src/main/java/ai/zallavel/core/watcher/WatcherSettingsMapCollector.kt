package ai.zallavel.core.watcher

import java.io.File

internal class WatcherSettingsMapCollector(
    private val downstream: kotlinx.coroutines.flow.FlowCollector<kotlin.Triple<Boolean, List<File>, Boolean>>,
    private val service: WatcherService,
) : kotlinx.coroutines.flow.FlowCollector<Long> {
    // Each tick re-reads the current settings and passes them on.
    override suspend fun emit(value: Long) {
        // The tick value is ignored; only its arrival matters, so every tick yields a fresh
        // snapshot.
        downstream.emit(service.currentWatcherSettings())
    }
}

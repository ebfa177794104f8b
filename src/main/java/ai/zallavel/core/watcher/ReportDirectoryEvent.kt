/*
 * Passes a directory event to the service only while that directory still has a dispatchSources
 * entry.
 */
package ai.zallavel.core.watcher

import java.io.File
import kotlinx.coroutines.CoroutineScope

private suspend fun CoroutineScope.reportDirectoryEvent(service: WatcherService, url: File) {
    if (!service.dispatchSources.containsKey(url)) return
    service.onDirectoryEvent(url)
}

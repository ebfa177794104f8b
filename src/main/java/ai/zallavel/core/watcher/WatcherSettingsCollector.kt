/*
 * Feeds each emitted settings triple into watcherSettingsDidChange on the service, one change call
 * per emission.
 */
package ai.zallavel.core.watcher

import java.io.File
import kotlin.Triple

private class WatcherSettingsCollector(
    private val service: WatcherService,
) : kotlinx.coroutines.flow.FlowCollector<kotlin.Triple<Boolean, List<File>, Boolean>> {
    override suspend fun emit(value: Triple<Boolean, List<File>, Boolean>) {
        // Unpacking is by position, so producers must order the triple as enabled, root folders,
        // auto-apply.
        val (enabled, rootFolders, autoApply) = value
        service.watcherSettingsDidChange(enabled, rootFolders, autoApply)
    }
}

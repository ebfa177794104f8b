package ai.zallavel.core.pipeline

import ai.zallavel.core.logging.AppLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import java.util.UUID
import java.util.concurrent.CancellationException

/**
 * The delayed, coalescing write for one [itemId]. After [baseInterval] seconds, it clears its own
 * pending save and writes — re-reading the item fresh at fire time via [resolver] so a mutation
 * that arrived during the delay isn't lost.
 *
 * It clears the pending save only when the slot still belongs to *this* task — a newer mutation's
 * replacement task owns the slot afterward and must not be clobbered by this older one.
 */
internal suspend fun CoroutineScope.debouncedSaveTask(
    baseInterval: Double,
    manager: WatchlistCloudKitManager,
    resolver: ((UUID) -> WatchlistItem?)?,
    itemId: UUID,
    item: WatchlistItem,
) {
    // baseInterval is in seconds, so 0.25 gives 250 ms. Cancellation here ends the task before it
    // touches pendingSaves.
    delay((baseInterval * 1000).toLong())
    synchronized(manager.debounceLock) {
        val pending = manager.pendingSaves[itemId]
        // Compared by identity, so a replacement Job stored under itemId is left in place.
        if (pending?.task === coroutineContext[Job]) {
            manager.pendingSaves.remove(itemId)
        }
    }
    // Uses the captured item when there is no resolver or it returns null.
    val fresh = resolver?.invoke(itemId) ?: item
    try {
        manager.save(fresh)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // Save failures are logged and not rethrown.
        AppLogger.warning("debouncedSave failed for '${fresh.title}': ${e.message}")
    }
}

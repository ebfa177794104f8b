/*
 * Logs a failed watcher coroutine's message, or the throwable itself when the message is null.
 */
package ai.zallavel.core.watcher

import ai.zallavel.core.logging.AppLogger
import kotlinx.coroutines.CoroutineExceptionHandler

private val watcherExceptionHandler = CoroutineExceptionHandler { _, throwable ->
    AppLogger.error("Watcher task failed: ${throwable.message ?: throwable}")
}

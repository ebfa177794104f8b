/*
 * Debug-logs a skip for a file whose name matched an older cache entry, now tracked by path.
 */
package ai.zallavel.core.rename

import ai.zallavel.core.logging.AppLogger

import java.io.File

internal fun logSkipOlderCacheOutput(url: File) {
    AppLogger.debug(
        "Dedup: skipping '${url.name}' — matches an output named in an older cache; " +
        "now remembered by path.",
    )
}

/*
 * Debug-logs a skip for a file whose original path was already processed this session.
 */
package ai.zallavel.core.rename

import ai.zallavel.core.logging.AppLogger

import java.io.File

internal fun logSkipOriginalProcessed(url: File) {
    AppLogger.debug(
        "Dedup: skipping '${url.name}' — original path already processed this session.",
    )
}

/*
 * Debug-logs a skip for a file this app already placed.
 */
package ai.zallavel.core.rename

import ai.zallavel.core.logging.AppLogger

import java.io.File

internal fun logSkipAlreadyPlaced(url: File) {
    AppLogger.debug(
        "Dedup: skipping '${url.name}' — it is a file the app already placed.",
    )
}

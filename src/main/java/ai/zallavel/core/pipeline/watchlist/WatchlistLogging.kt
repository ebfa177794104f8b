/*
 * Wraps AppLogger.debug as a suspending callback for watchlist messages.
 */
package ai.zallavel.core.pipeline.watchlist

import ai.zallavel.core.logging.AppLogger

internal val logWatchlistMessage: suspend (String) -> Unit = { message ->
    AppLogger.debug(message)
}

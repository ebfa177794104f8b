/*
 * States of a watchlist item, where awaitingImport groups requested, downloading, downloaded and
 * processing but leaves out watchlist and every later state.
 */
package ai.zallavel.core.rename

enum class RenameWatchlistStatus {
    watchlist,
    requested,
    downloading,
    downloaded,
    processing,
    organized,
    failed,
    unmatchable,
    skipped,
    unavailable;

    companion object {
        /**
         * Statuses considered "awaiting import".
         */
        val awaitingImport: Set<RenameWatchlistStatus> =
            setOf(requested, downloading, downloaded, processing)
    }
}

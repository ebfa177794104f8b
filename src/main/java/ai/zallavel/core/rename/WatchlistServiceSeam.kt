package ai.zallavel.core.rename

/**
 * Supplies the watchlist items.
 */
interface WatchlistServiceSeam {
    /**
     * Implementations supply the current watchlist items consumed by rename matching.
     */
    val items: List<RenameWatchlistItem>
}

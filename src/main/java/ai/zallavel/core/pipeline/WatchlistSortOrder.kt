package ai.zallavel.core.pipeline

/** Order of the watchlist grid: newest addition first, or by title. */
enum class WatchlistSortOrder {
    /**
     * Case names are lowercase, and any valueOf lookup or stored name must match them exactly.
     */
    dateAdded,
    title,
}

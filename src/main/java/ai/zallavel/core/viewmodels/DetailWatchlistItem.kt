package ai.zallavel.core.viewmodels

/**
 * A watchlist item a `DetailViewModel` can render, on top of the shared [DetailSourceProviding] fields.
 */
interface DetailWatchlistItem : DetailSourceProviding {
    /** Title cleaned up for display. */
    val cleanTitleForDisplay: String
    /**
     * Null when the item has no IMDb id.
     */
    val imdbId: String?

    /** Episode tag of the item, or null when it has none. */
    val episodeTag: String?
}

package ai.zallavel.core.media.jellyfin

/**
 * Hooks for the Plex watchlist availability check timer.
 */
interface WatchlistPlexCheck {
    /** Start the Plex check timer. */
    fun startPlexCheckTimer()

    /** Stop the Plex check timer. */
    fun stopPlexCheckTimer()
}

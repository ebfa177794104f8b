package ai.zallavel.core.rename

import ai.zallavel.core.pipeline.WatchlistStatus
import java.util.UUID

/**
 * Minimal view of a watchlist item: only the fields the rename coordinator
 * reads. Changes go through [CoordinatorWatchlistServiceSeam].
 */
interface CoordinatorWatchlistItem {
    val id: UUID
    val title: String
    /**
     * Null when the year is unknown.
     */
    val year: Int?
    val tmdbId: Int
    val mediaType: MediaType
    /**
     * Null until a Radarr id has been resolved.
     */
    val radarrId: Int?
    val sonarrId: Int?
    val status: WatchlistStatus
}

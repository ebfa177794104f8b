/*
 * Watchlist entry with a required tmdbId, while tvdbId, radarrId and sonarrId may be null.
 */
package ai.zallavel.core.rename

import java.util.UUID

interface RenameWatchlistItem {
    val id: UUID
    val tmdbId: Int
    val tvdbId: Int?
    val title: String
    val year: Int?
    val mediaType: MediaType
    val radarrId: Int?
    val sonarrId: Int?
}

package ai.zallavel.core.server

/**
 * A watchlist entry's server row, carrying the watchlist id the server
 * embeds and requester attribution under `addedByUserId` /
 * `addedByDisplayName` (absent on older rows). By-identity mutations
 * should address this id.
 *
 * Every attribution field is optional: a row missing it decodes to
 * "unknown requester" rather than failing.
 */
data class WatchlistRecord(
    val id: String,
    val tmdbId: Int,
    val title: String,
    val mediaType: String,
    val status: String,
    val dateAdded: Double = 0.0,
    val dateStatusChanged: Double = 0.0,
    val year: Int? = null,
    val posterPath: String? = null,
    val genres: List<String> = emptyList(),
    val imdbId: String? = null,
    val tvdbId: Int? = null,
    val radarrId: Int? = null,
    val sonarrId: Int? = null,
    val qualityProfileId: Int? = null,
    val destinationPath: String? = null,
    val errorMessage: String? = null,
    val isDownloadedInPlex: Boolean = false,
    val isArrUnmonitored: Boolean = false,
    val episodeTag: String? = null,
    val episodeTitle: String? = null,
    // Requester attribution.
    val addedByUserId: String? = null,
    val addedByDisplayName: String? = null,
    val sourceLabel: String? = null,
    // Optional metadata: a server that never stores these yields an
    // empty list / null.
    val alternateTitles: List<String> = emptyList(),
    val originalLanguage: String? = null,
    // When a re-grab was requested (epoch seconds); null if never.
    val reGrabRequestedAt: Double? = null,
)

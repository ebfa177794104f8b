package ai.zallavel.core.pipeline.watchlist

/// Snapshot of one Plex library's indexed TMDB ids and titles.
internal data class PendingPlexIndex(
    val libraryKey: String,
    val libraryType: String,
    val tmdbIds: List<Int>,
    val titles: List<String>,
    val itemCount: Int,
)

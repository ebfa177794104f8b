package ai.zallavel.core.rename

/**
 * Holds what was parsed from one media file name; season and episode fields stay null when the
 * name gives none, and endEpisode marks the last episode of a range.
 */
data class ParsedInfo(
    val title: String,
    val year: String?,
    var season: Int?,
    var episode: Int?,
    var endEpisode: Int?,
    var episodeTitle: String?,
    var mediaType: MediaType,
    var airDate: String? = null,
    /** True when an explicit season was found in the filename. */
    var seasonExplicitInFilename: Boolean = false,
    var seasonFromSxxExxPattern: Boolean = false,
    var originalSeason: Int? = null,
    var originalEpisode: Int? = null,
    var tmdbEpisodeNumber: Int? = null,
    /** Extracted release group. */
    var releaseGroup: String? = null
)

package ai.zallavel.core.media.plex

/**
 * The viewCount field is not optional, while addedAt and filePath default to null when not
 * supplied.
 */
data class PlexEpisodeInfo(
    val seasonNumber: Int,
    val episodeNumber: Int,
    val title: String?,
    val ratingKey: String?,
    val viewCount: Int,
    val addedAt: Double? = null,
    val filePath: String? = null,
)

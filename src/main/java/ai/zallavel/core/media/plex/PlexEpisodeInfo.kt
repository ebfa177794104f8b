/*
 * Holds one Plex episode's record; its season, episode and ratingKey also serve the rename
 * interface.
 */
package ai.zallavel.core.media.plex

import ai.zallavel.core.rename.RenamePlexEpisodeInfo

/**
 * Cached-verdict lookups match episodes on season and episode number only.
 */
data class PlexEpisodeInfo(
    override val seasonNumber: Int,
    override val episodeNumber: Int,
    val title: String?,
    override val ratingKey: String?,
    val viewCount: Int,
    val addedAt: Double? = null,
    val filePath: String? = null,
) : RenamePlexEpisodeInfo

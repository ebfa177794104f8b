package ai.zallavel.core.rename

import ai.zallavel.core.pipeline.WatchlistStatus

/**
 * The watchlist operations the rename coordinator needs, behind an interface
 * so they can be replaced in tests.
 *
 * `plexRatingKey` is a plain `String?`, while the episode metadata fields are
 * wrapped in [RenameSome] so "leave unchanged" (null) can be told apart from
 * "set to this value".
 */
interface CoordinatorWatchlistServiceSeam {
    val items: List<CoordinatorWatchlistItem>
    /**
     * Null when no Radarr id can be found for the item.
     */
    suspend fun resolveRadarrId(item: CoordinatorWatchlistItem): Int?
    fun markAsArrUnmonitored(item: CoordinatorWatchlistItem, arrId: Int? = null)
    fun openReGrabIntentForRejectedRelease(item: CoordinatorWatchlistItem)
    fun knownPlexEpisodeTags(item: CoordinatorWatchlistItem): Set<String>
    fun recordAnnouncedPlexEpisode(item: CoordinatorWatchlistItem, tag: String)
    suspend fun markAsAvailableInPlex(item: CoordinatorWatchlistItem)
    /**
     * A null RenameSome leaves that field unchanged, while RenameSome(null) clears it. A null
     * plexRatingKey cannot clear the stored key.
     */
    suspend fun updateItemStatus(item: CoordinatorWatchlistItem, status: WatchlistStatus, errorMessage: String? = null, episodeTag: RenameSome<String?>? = null, episodeTitle: RenameSome<String?>? = null, tmdbEpisodeTag: RenameSome<String?>? = null, plexRatingKey: String? = null)
    suspend fun linkRenamedFile(tmdbId: Int, mediaType: MediaType, parsedInfo: ParsedInfo)
}

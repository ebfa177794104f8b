package ai.zallavel.core.media

/** Dismissal checks and source attribution for synced items. */
interface SyncDismissals {
    fun isSyncItemDismissed(tmdbId: Int, mediaType: String): Boolean

    /**
     * Same check keyed by TVDb id, for items that have no TMDb id.
     */
    fun isSyncItemDismissedByTvdb(tvdbId: Int, mediaType: String): Boolean

    fun recordSourceAttribution(tmdbId: Int, mediaType: String, source: String)
}

package ai.zallavel.core.rename

/**
 * Seam for the subtitle retry queue.
 */
interface SubtitleRetryQueueSeam {
    /** Records a subtitle miss for the given media file. */
    suspend fun recordMiss(
        path: String,
        tmdbId: Int,
        season: Int?,
        episode: Int?,
        mediaTitle: String?,
        language: String,
    )
}

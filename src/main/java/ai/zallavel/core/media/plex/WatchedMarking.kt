package ai.zallavel.core.media.plex

import ai.zallavel.core.server.WatchedKey
import ai.zallavel.core.server.WatchedStatusRecord
import ai.zallavel.core.server.nowEpochSeconds

object WatchedMarking {

    /**
     * Mark a title watched: clear the progress record (when [progressRecordId] is given), save and
     * cache the watched status when [tmdbId] is known, then mark it watched on Plex when
     * [resolveServer] returns a server. Returns whether the watched-status save succeeded, or true
     * when it was skipped because [tmdbId] is absent.
     */
    suspend fun <T> markWatched(
        progressRecordId: String?,
        ratingKey: String,
        tmdbId: Int?,
        mediaType: String,
        title: String,
        userId: String?,
        deleteProgress: suspend (String) -> Unit,
        saveWatched: suspend (WatchedStatusRecord) -> Boolean,
        cacheLocally: (WatchedKey) -> Unit,
        resolveServer: suspend () -> Pair<String, T>?,
        markOnPlex: suspend (ratingKey: String, baseUrl: String, token: T) -> Unit,
    ): Boolean {
        // Progress is cleared first and unconditionally, even if the later watched-status save
        // fails.
        progressRecordId?.let { deleteProgress(it) }
        // Stays true when tmdbId is absent, so callers show the failure alert only for a failed
        // save.
        var watchedStatusSaved = true
        if (tmdbId != null) {
            val record = WatchedStatusRecord(
                tmdbId = tmdbId,
                mediaType = mediaType,
                title = title,
                lastWatchedAt = nowEpochSeconds(),
                viewCount = 1,
                addedByUserId = userId,
            )
            watchedStatusSaved = saveWatched(record)
            // Cached even when the save returned false, so this device shows the title watched
            // while the server does not.
            cacheLocally(WatchedKey(tmdbId, mediaType))
        }
        // The Plex mark runs regardless of the save result, and its outcome does not affect the
        // return value.
        val server = resolveServer()
        if (server != null) {
            val (baseUrl, token) = server
            markOnPlex(ratingKey, baseUrl, token)
        }
        return watchedStatusSaved
    }
}

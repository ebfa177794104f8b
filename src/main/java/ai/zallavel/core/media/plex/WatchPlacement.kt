/*
 * Picks where playback resumes by weighing the server's offset against a locally saved progress
 * record.
 */
package ai.zallavel.core.media.plex

import ai.zallavel.core.pipeline.isAboveMinimum
import ai.zallavel.core.pipeline.isComplete
import ai.zallavel.core.server.WatchProgressRecord

public object WatchPlacement {
    public fun resumeOffsetMs(
        serverOffsetMs: Int,
        serverLastViewed: Double?,
        saved: WatchProgressRecord?,
    ): Int {
        // Saved records below the minimum or already complete defer to the server.
        if (saved == null || !saved.isAboveMinimum || saved.isComplete) return serverOffsetMs
        return if (serverOffsetMs <= 0) {
            saved.positionMs
        } else if (serverLastViewed != null) {
            if (saved.lastWatchedAt > serverLastViewed) saved.positionMs else serverOffsetMs
        } else {
            maxOf(saved.positionMs, serverOffsetMs)
        }
    }
}

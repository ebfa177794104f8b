package ai.zallavel.core.server

import java.util.Locale

/** One resume position for a title, as carried to/from the server. */
data class WatchProgressRecord(
    val tmdbId: Int?,
    val mediaType: String,
    val seasonNumber: Int?,
    val episodeNumber: Int?,
    val ratingKey: String,
    val positionMs: Int,
    val durationMs: Int,
    val title: String,
    val addedByUserId: String,
    val lastWatchedAt: Double,
    val lastModified: Double,
) {
    /** Deterministic server id: `progress-{tmdbId}-S##E##-{userId}` (or `progress-rk{ratingKey}-{userId}`
     * without a TMDb id). Two devices pushing the same episode converge on one id. */
    val recordId: String
        get() = when {
            // The S%02dE%02d form needs both the season and the episode number. If either is
            // missing, the id falls back to the title-level form, so those records share one id
            // per user.
            tmdbId != null && seasonNumber != null && episodeNumber != null ->
                String.format(Locale.ROOT, "progress-$tmdbId-S%02dE%02d-$addedByUserId", seasonNumber, episodeNumber)
            // Locale.ROOT keeps the digits ASCII, so devices with different locales build the same
            // id.
            tmdbId != null -> "progress-$tmdbId-$addedByUserId"
            else -> "progress-rk$ratingKey-$addedByUserId"
        }

    /** 0–1 fraction of the title watched; 0 when the duration is unknown. */
    val fraction: Double
        get() = if (durationMs > 0) positionMs.toDouble() / durationMs else 0.0
}

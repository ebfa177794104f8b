package ai.zallavel.core.server

/**
 * A single watched entry.
 *
 * [mediaType] is the stored type; [key] collapses it to the two watched families.
 */
data class WatchedStatusRecord(
    val tmdbId: Int,
    val mediaType: String,
    val title: String,
    val lastWatchedAt: Double,
    val viewCount: Int = 1,
    val addedByUserId: String? = null,
    val lastModified: Double = nowEpochSeconds(),
) {
    /** Media-type-agnostic `(family, tmdbId)` identity of this entry. */
    val key: WatchedKey get() = WatchedKey(tmdbId, mediaType)
}

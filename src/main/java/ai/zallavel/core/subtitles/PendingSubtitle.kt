package ai.zallavel.core.subtitles

import java.time.Instant

/**
 * An external subtitle track the user chose that extraction didn't find the
 * first time, recorded so it can be reattempted later.
 *
 * This is a **control-plane** record: metadata only, never subtitle text.
 */
data class PendingSubtitle(
    val path: String,
    val tmdbId: Int,
    val season: Int?,
    val episode: Int?,
    val mediaTitle: String?,
    val language: String,
    val firstMissed: Instant,
    val lastTried: Instant,
)

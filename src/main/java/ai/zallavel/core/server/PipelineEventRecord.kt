/*
 * Holds one pipeline event as an immutable data class with an id, type, source, severity and a
 * timestamp that defaults to nowEpochSeconds() at construction, plus optional watchlist,
 * status-change, episode and Plex fields that stay null unless given; the companion lists the
 * accepted string values.
 */
package ai.zallavel.core.server

// MARK: - PipelineEventRecord

/**
 * A pipeline event record.
 */
data class PipelineEventRecord(
    val id: String,
    val type: String,
    val timestamp: Double = nowEpochSeconds(),
    val source: String,
    val severity: String,

    val addedByUserId: String? = null,
    val watchlistItemId: String? = null,
    val tmdbId: Int? = null,
    val oldStatus: String? = null,
    val newStatus: String? = null,
    val message: String? = null,

    val episodeTag: String? = null,
    val episodeTitle: String? = null,
    val tmdbEpisodeTag: String? = null,
    val plexRatingKey: String? = null,
    val viewCount: Int? = null,
    val shouldNotify: Boolean? = null,

) {
    companion object {
        /**
         * Set membership is case-sensitive, so "StatusChanged" would not match "statusChanged".
         */
        val TYPES = setOf("statusChanged", "error", "info", "episodeRequested")
        val SOURCES = setOf("macos", "ios")
        val SEVERITIES = setOf("info", "warning", "error")
        /**
         * No field of the record takes its value from this set.
         */
        val DOWNLOAD_PHASE = setOf("downloading", "downloaded", "processing")
    }
}

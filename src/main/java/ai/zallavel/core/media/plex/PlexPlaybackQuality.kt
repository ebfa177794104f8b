/*
 * Lists bitrate caps in Kbps, each with a long and a short display label, and saves the chosen cap
 * in a KeyValueStore as a Long of its rawValue. MAXIMUM stores 0 but reports 200000 as its
 * maxBitrate.
 */
package ai.zallavel.core.media.plex

import ai.zallavel.core.identity.KeyValueStore

/**
 * The playback bitrate ceiling, kept as a saved preference.
 */
enum class PlexPlaybackQuality(val rawValue: Int, val label: String, val shortLabel: String) {
    MAXIMUM(0, "Maximum", "Max"),
    /**
     * Three entries share the short label 1080p, so only rawValue tells them apart.
     */
    HIGH_1080P(20_000, "1080p (20 Mbps)", "1080p"),
    MEDIUM_1080P(12_000, "1080p (12 Mbps)", "1080p"),
    LOW_1080P(8_000, "1080p (8 Mbps)", "1080p"),
    HIGH_720P(4_000, "720p (4 Mbps)", "720p"),
    LOW_720P(3_000, "720p (3 Mbps)", "720p"),
    SD_480P(2_000, "480p (2 Mbps)", "480p"),
    LOW_360P(1_500, "360p (1.5 Mbps)", "360p"),
    LOWEST(720, "Low (720 Kbps)", "Low");

    /** Bitrate cap in Kbps; Maximum maps to 200000. */
    val maxBitrate: Int get() = if (this == MAXIMUM) 200_000 else rawValue

    /** Only Maximum allows direct play. */
    val allowsDirectPlay: Boolean get() = this == MAXIMUM

    companion object {
        const val DEFAULTS_KEY = "OrgoPlexPlaybackQuality"

        fun saved(store: KeyValueStore): PlexPlaybackQuality {
            // A missing key reads as 0, which is MAXIMUM.
            val raw = store.getLong(DEFAULTS_KEY, 0L).toInt()
            // An unmatched value, for example 5000, also falls back to MAXIMUM.
            return entries.firstOrNull { it.rawValue == raw } ?: MAXIMUM
        }

        fun save(store: KeyValueStore, quality: PlexPlaybackQuality) {
            // Only rawValue is written, so saved() needs every rawValue to be unique.
            store.edit().putLong(DEFAULTS_KEY, quality.rawValue.toLong()).commit()
        }
    }
}

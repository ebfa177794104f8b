package ai.zallavel.core.rename

/**
 * Video resolution tiers and heuristic quality detection, plus a numeric
 * sort_order used when ranking releases by quality.
 */
enum class VideoQuality(val rawValue: String) {
    sd("SD"),
    hd720("720p"),
    hd1080("1080p"),
    uhd2160("4K"),
    uhd4320("8K");

    val displayName: String get() = rawValue

    /** Lower = worse quality. Used for ranking releases. */
    val sortOrder: Int
        get() = when (this) {
            sd -> 1
            hd720 -> 2
            hd1080 -> 3
            uhd2160 -> 4
            uhd4320 -> 5
        }

    companion object {
        fun detect(from: String): VideoQuality? {
            // Matching is by whole tag word, so "1080p" inside a longer token does not count.
            val words = ReleaseNameTags.tagWords(from).toSet()
            fun has(vararg candidates: String) = candidates.any { it in words }
            return when {
                // The 4K check runs before 8K and 1080p, so a name tagged both "4k" and "8k"
                // resolves to 4K; reordering changes which tier wins.
                has("2160p", "4k", "uhd") -> uhd2160
                has("4320p", "8k") -> uhd4320
                has("1080p", "1080i") -> hd1080
                has("720p", "720i") -> hd720
                has("480p", "480i", "576p", "576i", "sd") -> sd
                else -> null
            }
        }
    }
}

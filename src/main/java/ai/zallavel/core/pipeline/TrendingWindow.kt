package ai.zallavel.core.pipeline

/**
 * Time-window filter for the TMDb Trending page.
 */
enum class TrendingWindow(val rawValue: String) {
    /**
     * The display text doubles as the stored raw value, so changing a label breaks fromRaw on
     * saved values.
     */
    today("Today"),
    thisWeek("This Week");

    val displayName: String
        get() = rawValue

    companion object {
        /** Case-sensitive backing-value lookup; null for unknown. */
        fun fromRaw(raw: String?): TrendingWindow? = entries.firstOrNull { it.rawValue == raw }
    }
}

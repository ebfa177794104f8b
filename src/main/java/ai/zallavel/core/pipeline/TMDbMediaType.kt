package ai.zallavel.core.pipeline

/**
 * Media-type filter for the TMDb browse pages.
 */
enum class TMDbMediaType(val rawValue: String) {
    /**
     * rawValue is the persisted form; renaming a case must keep its string, or fromRaw returns
     * null for stored values.
     */
    all("all"),
    movie("movie"),
    tv("tv");

    val displayName: String
        get() = when (this) {
            all -> "All"
            movie -> "Movies"
            tv -> "TV Shows"
        }

    val icon: String
        get() = when (this) {
            // Symbol names for the icon set, matched by name with no check at compile time.
            all -> "square.grid.2x2"
            movie -> "film"
            tv -> "tv"
        }

    companion object {
        /** Case-sensitive backing-value lookup; null for unknown. */
        fun fromRaw(raw: String?): TMDbMediaType? = entries.firstOrNull { it.rawValue == raw }
    }
}

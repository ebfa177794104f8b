/*
 * Lists the categories grid's three media-type choices, each with display text and an icon name.
 */
package ai.zallavel.core.pipeline

/**
 * Media type filter for the categories grid.
 */
enum class CategoryMediaFilter(val rawValue: String) {
    all("All"),
    movies("Movies"),
    tvShows("TV Shows");

    val displayName: String get() = rawValue

    val icon: String get() = when (this) {
        all -> "square.grid.2x2"
        movies -> "film"
        tvShows -> "tv"
    }

    companion object {
        /**
         * Exact, case-sensitive match; null or unknown text returns null.
         */
        fun fromRaw(raw: String?): CategoryMediaFilter? =
            entries.firstOrNull { it.rawValue == raw }
    }
}

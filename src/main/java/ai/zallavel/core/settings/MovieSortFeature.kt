/*
 * Lists the movie sorting features, each with a stored raw key, a display label, an icon name and
 * a summary line.
 */
package ai.zallavel.core.settings

/** The movie priority features. */
enum class MovieSortFeature(val raw: String, val displayName: String, val icon: String, val summary: String) {
    RECENT_MOVIES("recentMovies", "Recent Movies", "calendar.badge.clock", "Sort by release year"),
    CATEGORY_RULES("categoryRules", "Category Sorting", "tag.fill", "Sort by keywords"),
    GENRE_RULES("genreRules", "Genre Sorting", "theatermasks.fill", "Sort by genre"),
    RATING_RULES("ratingRules", "Rating Sorting", "star.fill", "Sort by content rating");

    companion object {
        /**
         * Holds all four features in declaration order.
         */
        val defaultOrder = listOf(RECENT_MOVIES, CATEGORY_RULES, GENRE_RULES, RATING_RULES)
        /**
         * Returns null for a null or unknown key, since matching is exact and case-sensitive.
         */
        fun of(raw: String?): MovieSortFeature? = entries.firstOrNull { it.raw == raw }
    }
}

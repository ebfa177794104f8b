/*
 * Pairs a genre slug with a display label. The label comes from a fixed table, or is built from
 * the slug's words when the slug is not in it, and the slug doubles as the id.
 */
package ai.zallavel.core.lists

data class CuratedTagGenre(val slug: String, val label: String) {
    /**
     * Derives the label, so CuratedTagGenre("home_garden") gets "Home and Garden".
     */
    constructor(slug: String) : this(slug, label(slug))
    val id: String get() = slug

    companion object {
        const val PICKER_HEADING = "Matched by keyword"
        const val PICKER_NOTE = "These match by keyword, so results can be broader."

        val labels: Map<String, String> = mapOf(
            "anime" to "Anime",
            "biography" to "Biography",
            "children" to "Children",
            "film_noir" to "Film Noir",
            "game_show" to "Game Show",
            "holiday" to "Holiday",
            "home_garden" to "Home and Garden",
            "horror" to "Horror",
            "musical" to "Musical",
            "news" to "News",
            "reality" to "Reality",
            "romance" to "Romance",
            "short_film" to "Short Film",
            "soap" to "Soap",
            "sports" to "Sports",
            "superhero" to "Superhero",
            "talk_show" to "Talk Show",
        )

        // Unknown slugs fall back to their words in title case.
        fun label(slug: String): String = labels[slug]
            ?: slug.replace("_", " ").split(" ").joinToString(" ") {
                // Each word is lowercased, then its first letter is uppercased, so "WAR_DRAMA"
                // becomes "War Drama".
                it.lowercase().replaceFirstChar { c -> c.uppercase() }
            }
    }
}

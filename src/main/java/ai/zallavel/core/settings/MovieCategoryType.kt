package ai.zallavel.core.settings

/** Preset category a rule can bind to, or "Custom". */
enum class MovieCategoryType(
    val raw: String,
    val defaultIcon: String,
    val defaultKeywords: List<String>,
) {
    /**
     * The default list already holds the version 1 keywords, so a new preset rule gains nothing
     * from that update.
     */
    CHRISTMAS(
        "Christmas",
        "snowflake",
        listOf(
            "christmas", "xmas", "santa claus", "holiday", "mistletoe", "reindeer",
            "yuletide", "noel", "yule", "elf", "elves", "north pole",
            "nutcracker", "grinch", "scrooge", "rudolph", "st. nick", "saint nick",
            "kris kringle",
        ),
    ),
    /**
     * CUSTOM has no default keywords, and no preset update targets it.
     */
    CUSTOM("Custom", "folder.badge.gearshape", emptyList());

    /** A **preset keyword release**: [keywords] to add to rules of [type] whose applied version is
     *  below [version]. */
    data class PresetKeywordUpdate(val version: Int, val type: MovieCategoryType, val keywords: List<String>)

    companion object {
        /**
         * The ordered release history for the Movies *preset* keyword sets.
         */
        val presetKeywordUpdates: List<PresetKeywordUpdate> by lazy {
            // Versions must stay above every version already applied to saved rules, or the new
            // keywords are never added to those rules. With the single release at version 1, a
            // rule applied at 0 gains three Christmas keywords, and one at 1 gains none.
            listOf(
                // Adds three Christmas keywords.
                PresetKeywordUpdate(1, CHRISTMAS, listOf("st. nick", "saint nick", "kris kringle")),
            )
        }

        /** The curated SF Symbol names available for category icons. */
        val availableIcons = listOf(
            "snowflake", "star.fill", "heart.fill", "flame.fill", "bolt.fill", "leaf.fill",
            "moon.fill", "sun.max.fill", "cloud.fill", "crown.fill", "hare.fill",
            "film.stack", "theatermask.and.paintbrush", "figure.and.child.holdinghands",
            "sparkles", "globe.americas.fill", "gamecontroller.fill", "folder.badge.gearshape",
            "popcorn.fill", "gift.fill", "music.note", "book.fill", "airplane", "car.fill",
        )

        /**
         * Matching on raw is exact and case-sensitive, and a null or unknown value returns null.
         */
        fun of(raw: String?): MovieCategoryType? = entries.firstOrNull { it.raw == raw }

        /** The max version across [presetKeywordUpdates] — 0 when there are none. */
        val currentPresetKeywordVersion: Int get() = presetKeywordUpdates.maxOfOrNull { it.version } ?: 0

        /**
         * Order sets priority, because suggestIcon takes the first group with a match. Only whole
         * keywords match, so "santa" matches but "santa hat" does not.
         */
        private val iconGroups: List<Pair<String, Set<String>>> = listOf(
            "snowflake" to setOf("christmas", "xmas", "santa", "santa claus", "holiday", "noel", "yuletide", "yule"),
            "theatermask.and.paintbrush" to setOf("ghost", "vampire", "zombie", "horror", "haunt", "haunted", "demon", "exorcism", "slasher"),
            "figure.and.child.holdinghands" to setOf("family", "animation", "kids", "children", "cartoon", "pixar", "disney"),
            "heart.fill" to setOf("romance", "love", "romantic", "wedding", "valentine"),
            "sparkles" to setOf("space", "alien", "sci-fi", "robot", "future", "dystopia"),
            "flame.fill" to setOf("action", "adventure", "superhero", "martial arts", "war"),
        )

        /**
         * Suggests an SF Symbol icon name from the first icon group sharing a keyword with
         * [keywords] (case-insensitive); otherwise falls back to the generic folder icon.
         */
        fun suggestIcon(keywords: List<String>): String {
            val lower = keywords.map { it.lowercase() }.toSet()
            // An empty keyword list always gets the folder icon.
            return iconGroups.firstOrNull { (_, set) -> lower.any { it in set } }?.first
                ?: "folder.badge.gearshape"
        }
    }
}

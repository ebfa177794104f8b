package ai.zallavel.core.arr

/**
 * Radarr movie folder placement: picks the Radarr root folder and the movie's folder path
 * using [SonarrSeriesPath]'s path helpers.
 */
internal object RadarrMoviePath {
    /**
     * Placement pairs the chosen root with the full movie path built under that same root, so path
     * always starts from root.
     */
    data class Placement(
        val root: String,
        val path: String,
        /** [root] is the live Radarr root backing the App Destination; otherwise fallback. */
        val isAppDestination: Boolean,
    )

    /**
     * Decide placement from the caller's App Destination path and live Radarr roots.
     * The folder is named "Title (Year)" (or just the title without a positive year), sanitized
     * for the filesystem; returns `null` when that name is empty.
     * A live root matching the App Destination via [SonarrSeriesPath.trimmed] wins,
     * else [defaultRoot] is used.
     */
    fun placement(
        title: String,
        year: Int?,
        appDestination: String?,
        defaultRoot: String,
        radarrRoots: List<String>,
    ): Placement? {
        /**
         * A year of zero or below is treated as absent, e.g. ("Heat", 1995) gives "Heat (1995)"
         * but ("Heat", 0) gives "Heat".
         */
        val name = (if (year != null && year > 0) "$title ($year)" else title).sanitizedForFilename()
        if (name.isEmpty()) return null
        /**
         * A blank App Destination counts as none, so it can never match a root.
         */
        val dest = appDestination?.let(SonarrSeriesPath::trimmed)?.takeIf { it.isNotEmpty() }
        /**
         * Comparison uses trimmed forms on both sides, but the untrimmed live root is what gets
         * kept, and the first match in list order wins.
         */
        val matched = dest?.let { d -> radarrRoots.firstOrNull { SonarrSeriesPath.trimmed(it) == d } }
        return if (matched != null) {
            Placement(matched, SonarrSeriesPath.join(matched, name), isAppDestination = true)
        } else {
            Placement(defaultRoot, SonarrSeriesPath.join(defaultRoot, name), isAppDestination = false)
        }
    }
}

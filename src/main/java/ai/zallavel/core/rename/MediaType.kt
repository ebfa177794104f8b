package ai.zallavel.core.rename

/**
 * Media type with a `rawValue: String`, bridged to and from
 * [ai.zallavel.core.settings.MediaType].
 */
enum class MediaType(val rawValue: String) {
    movie("movie"),
    series("series"),
    anime("anime");

    /**
     * Both mappings are exhaustive whens, so adding a case here or in the settings enum fails
     * compilation until the bridge is updated.
     */
    val settingsType: ai.zallavel.core.settings.MediaType get() = when (this) {
        movie -> ai.zallavel.core.settings.MediaType.MOVIE
        series -> ai.zallavel.core.settings.MediaType.SERIES
        anime -> ai.zallavel.core.settings.MediaType.ANIME
    }

    companion object {
        /** The case whose raw value is [rawValue], or null. */
        fun of(rawValue: String?): MediaType? = entries.firstOrNull { it.rawValue == rawValue }

        fun from(settingsType: ai.zallavel.core.settings.MediaType): MediaType = when (settingsType) {
            ai.zallavel.core.settings.MediaType.MOVIE -> movie
            ai.zallavel.core.settings.MediaType.SERIES -> series
            ai.zallavel.core.settings.MediaType.ANIME -> anime
        }
    }
}

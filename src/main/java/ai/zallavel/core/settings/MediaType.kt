package ai.zallavel.core.settings

/** Kind of media, with its raw storage value. */
enum class MediaType(val raw: String) {
    MOVIE("movie"), SERIES("series"), ANIME("anime");
    /**
     * Exact match on raw; anything else yields null.
     */
    companion object { fun of(raw: String?) = entries.find { it.raw == raw } }
}

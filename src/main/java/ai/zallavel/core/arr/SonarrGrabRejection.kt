package ai.zallavel.core.arr

/**
 * The closed set of reasons a release's grab is judged a fail. Order matters: it is
 * the display order.
 */
enum class SonarrGrabRejection(val raw: String) {
    /**
     * Entries are listed in display order, so reordering them changes what users see; raw values
     * must stay unique for lookup.
     */
    UNIDENTIFIED("unidentified"),
    FAILED_BEFORE("failedBefore"),
    LOW_SEEDERS("lowSeeders"),
    ARR_REJECTION("arrRejection"),
    TOXIC_SCORE("toxicScore"),
    WRONG_TITLE("wrongTitle"),
    NEGATIVE_SCORE("negativeScore"),
    WRONG_RESOLUTION("wrongResolution"),
    NON_LATIN_TITLE("nonLatinTitle"),
    TOO_SMALL("tooSmall"),
    GARBAGE_NAME("garbageName"),
    AUDIO_DESCRIPTION("audioDescription"),
    EXECUTABLE("executable"),
    ANIME_PREFERENCE("animePreference");

    /** The raw string doubles as the label; there is no separate summary. */
    val label: String get() = raw

    companion object {
        /**
         * Matches by exact, case-sensitive comparison with each raw string; a null or unknown
         * value yields null instead of throwing.
         */
        fun of(raw: String?): SonarrGrabRejection? = entries.firstOrNull { it.raw == raw }

        /** Display order, which is the declaration order of the entries. */
        val displayOrder: List<SonarrGrabRejection> = entries.toList()
    }
}

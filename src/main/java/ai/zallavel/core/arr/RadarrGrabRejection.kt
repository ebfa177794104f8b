package ai.zallavel.core.arr

/**
 * The closed set of reasons the Radarr smart grab judges a release a fail, modelled on
 * [SonarrGrabRejection]. Order matters: it is the display order of the no-candidates breakdown.
 */
enum class RadarrGrabRejection(val raw: String) {
    UNIDENTIFIED("unidentified"),
    FAILED_BEFORE("failedBefore"),
    BLOCKLISTED("blocklisted"),
    CUTOFF("cutoff"),
    AUDIO_DESCRIPTION("audioDescription"),
    EXECUTABLE("executable"),
    TOXIC_SCORE("toxicScore"),
    WRONG_TITLE("wrongTitle"),
    GARBAGE_NAME("garbageName"),
    SEASON_PACK("seasonPack"),
    LOW_SEEDERS("lowSeeders"),
    WRONG_RESOLUTION("wrongResolution"),
    NEGATIVE_SCORE("negativeScore"),
    HARD_REJECTION("hardRejection"),
    WEAK_SCORE("weakScore"),
    WRONG_LANGUAGE("wrongLanguage"),
    TOO_SMALL("tooSmall");

    /** The raw string doubles as the label, as for Sonarr. */
    val label: String get() = raw

    companion object {
        /** Exact, case-sensitive match on the raw string; null or unknown gives null. */
        fun of(raw: String?): RadarrGrabRejection? = entries.firstOrNull { it.raw == raw }

        /** Display order, which is the declaration order of the entries. */
        val displayOrder: List<RadarrGrabRejection> = entries.toList()

        /**
         * The number of releases that are for this title ([relevant]) when none of them looks like
         * it carries the preferred audio language: the smart grab is then waiting on language,
         * not on quality. Null when no release is for the title or one of them has the language.
         */
        fun languageWait(releases: List<RadarrRelease>, relevant: (RadarrRelease) -> Boolean): Int? {
            val forTitle = releases.filter(relevant)
            if (forTitle.isEmpty() || forTitle.any { it.isLikelyCorrectLanguage() }) return null
            return forTitle.size
        }
    }
}

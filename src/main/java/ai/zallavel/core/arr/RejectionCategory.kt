package ai.zallavel.core.arr

/**
 * Machine-stable bucket for one Sonarr/Radarr rejection reason string.
 *
 * The classification is reason-text based, since the rejection reasons carry
 * no structured code.
 */
enum class RejectionCategory {
    /** Release language isn't in Sonarr's allowed languages. */
    LANGUAGE,
    /** Release is smaller than the quality's minimum size. */
    SIZE,
    /** Contains a restricted (ignored) term. */
    IGNORED_TERMS,
    /** Below the custom-format minimum score, or a restricted/preferred-word custom format. */
    CUSTOM_FORMAT,
    /** Fewer seeders than required. */
    SEEDER_THRESHOLD,
    /** Series release is a season pack but season packs aren't wanted. */
    SEASON_PACK,
    /** Title couldn't be parsed. */
    PARSE_FAILURE,
    /** Release is blocklisted. Not overridable. */
    BLOCKLISTED,
    /** Existing file already meets the profile cut-off. Not overridable. */
    CUTOFF_MET,
    /** Quality marked as not wanted in the profile. Not overridable. */
    QUALITY_NOT_WANTED,
    /** Release is missing required terms configured in the profile. Not overridable. */
    REQUIRED_TERMS,
    /** Unrecognized reason shape. Treat conservatively. */
    UNKNOWN;

    /**
     * True for any category a force-push can bypass — i.e. the
     * policy/availability filters. [UNKNOWN] is treated as not overridable.
     */
    val isOverridable: Boolean
        get() = when (this) {
            // The when lists every constant with no else branch, so adding a category fails to
            // compile until it is placed in one group. UNKNOWN sits with the non-overridable ones
            // so an unrecognised reason never allows a force-push.
            BLOCKLISTED, CUTOFF_MET, QUALITY_NOT_WANTED, REQUIRED_TERMS, UNKNOWN -> false
            LANGUAGE, SIZE, IGNORED_TERMS, CUSTOM_FORMAT, SEEDER_THRESHOLD,
            SEASON_PACK, PARSE_FAILURE -> true
        }

    /**
     * setAsideWithoutAnimePreference matches only the exact lowercase "dubbed". Null or any other
     * value, including "Dubbed", yields an empty set.
     */
    companion object {
        /**
         * Keys that should start enabled in the set-aside sheet before release
         * details load.
         */
        fun setAsideWithoutAnimePreference(preference: String?): Set<RejectionCategory> =
            if (preference == "dubbed") setOf(REQUIRED_TERMS) else emptySet()

        /**
         * Classify a single rejection reason string. Strings are matched
         * case-insensitively against both explicit installs ("…ignored terms: x")
         * and the English/French defaults Sonarr emits for common cases.
         */
        fun classify(reason: String): RejectionCategory {
            // Kotlin's lowercase() is locale-invariant, so matching does not depend on the device
            // language. An empty reason falls through to UNKNOWN.
            val r = reason.lowercase()
            // The first matching branch wins, so order matters. Non-overridable checks come first,
            // so "blocklisted, wrong language" stays BLOCKLISTED. "required terms" is tested
            // before "language". "is not wanted in profile" is tested before the custom-format
            // checks. The bare "seeders" test runs only after the specific seeder phrases.
            return when {
                "blocklisted" in r || "blacklisted" in r -> BLOCKLISTED
                "existing file meets cutoff" in r ||
                    "cutoff already met" in r ||
                    "release in queue already meets cutoff" in r ||
                    "quality for release in queue already meets cutoff" in r -> CUTOFF_MET
                "required terms" in r -> REQUIRED_TERMS
                "language" in r ||
                    "langue" in r ||
                    "is wanted, but found" in r ||
                    "wrong language" in r -> LANGUAGE
                "smaller than minimum" in r ||
                    "below minimum size" in r ||
                    "minimum allowed" in r -> SIZE
                "ignored terms" in r ||
                    "contains these ignored" in r -> IGNORED_TERMS
                // "Quality <q> is not wanted in profile". Not overridable.
                "is not wanted in profile" in r -> QUALITY_NOT_WANTED
                "custom format" in r || "custom formats" in r ||
                    "preferred word" in r || "not a preferred" in r -> CUSTOM_FORMAT
                "score" in r && "below" in r -> CUSTOM_FORMAT
                "not enough seeders" in r ||
                    "minimum seeders" in r -> SEEDER_THRESHOLD
                "seeders" in r -> SEEDER_THRESHOLD
                "season pack" in r -> SEASON_PACK
                "unable to parse" in r -> PARSE_FAILURE
                else -> UNKNOWN
            }
        }
    }
}

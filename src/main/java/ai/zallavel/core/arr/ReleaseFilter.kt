/*
 * Derives filtering verdicts for an ArrRelease from its rejection reasons, title, custom format
 * score and size. Each reason is mapped through RejectionCategory.classify on every access, and
 * the category checks test membership in that mapped list. isGrabbableBySmartGrab combines them: a
 * toxic score rejects first, then an unrejected release passes, and a rejected one passes only if
 * the categories not set aside are all overridable and include neither BLOCKLISTED nor CUTOFF_MET.
 */
package ai.zallavel.core.arr

const val ARR_RELEASE_TOXIC_SCORE_FLOOR = -100

val ArrRelease.toxicScoreFloor: Int
    get() = ARR_RELEASE_TOXIC_SCORE_FLOOR

val ArrRelease.classifiedRejections: List<RejectionCategory>
    get() = rejectionReasons.map(RejectionCategory::classify)

val ArrRelease.isBlocklisted: Boolean
    get() = RejectionCategory.BLOCKLISTED in classifiedRejections

val ArrRelease.existingFileMeetsCutoff: Boolean
    get() = RejectionCategory.CUTOFF_MET in classifiedRejections

val ArrRelease.hasSizeRejection: Boolean
    get() = RejectionCategory.SIZE in classifiedRejections

val ArrRelease.hasLanguageRejection: Boolean
    get() = RejectionCategory.LANGUAGE in classifiedRejections

/**
 * An empty reason list gives false here, even though all on an empty list would be true.
 */
val ArrRelease.hasOnlyLanguageRejections: Boolean
    get() = rejectionReasons.isNotEmpty() &&
        classifiedRejections.all { it == RejectionCategory.LANGUAGE }

val ArrRelease.hasOnlyOverridableRejections: Boolean
    get() = rejectionReasons.isNotEmpty() &&
        classifiedRejections.all { it.isOverridable }

/**
 * Accepts any mix of ignored-terms, custom-format and seeder-threshold categories, but needs at
 * least one reason.
 */
val ArrRelease.hasOnlyIgnoredTermsOrScoreRejections: Boolean
    get() = rejectionReasons.isNotEmpty() &&
        classifiedRejections.all {
            it == RejectionCategory.IGNORED_TERMS ||
                it == RejectionCategory.CUSTOM_FORMAT ||
                it == RejectionCategory.SEEDER_THRESHOLD
        }

val ArrRelease.containsNonLatinScript: Boolean
    get() = title?.let(nonLatinScript::containsMatchIn) ?: false

// Looks for multi/dual audio or dub markers, with separators normalised to spaces
fun ArrRelease.isLikelyCorrectLanguage(): Boolean {
    val lowercaseTitle = title?.lowercase() ?: return false
    // Dots, underscores and hyphens become spaces, so "Dual.Audio" and "dual_audio" both match
    // "dual audio". The joined forms are checked against the untokenized lowercase title.
    val tokenizedTitle = lowercaseTitle.replace(".", " ").replace("_", " ").replace("-", " ")
    return separatedLanguagePatterns.any(tokenizedTitle::contains) ||
        joinedLanguagePatterns.any(lowercaseTitle::contains)
}

/**
 * A missing score counts as 0, and the floor is exclusive, so -100 is not toxic while -101 is.
 */
val ArrRelease.hasToxicScore: Boolean
    get() = (customFormatScore ?: 0) < ARR_RELEASE_TOXIC_SCORE_FLOOR

/**
 * A toxic score is forgiven only when foreign-language fallback is allowed and a language
 * rejection is present.
 */
fun ArrRelease.isToxic(foreignLanguageFallbackAllowed: Boolean): Boolean =
    hasToxicScore && !(foreignLanguageFallbackAllowed && hasLanguageRejection)

val ArrRelease.meetsMinimumSizeFloor: Boolean
    get() {
        // A release of unknown size never meets the floor.
        val releaseSize = size ?: return false
        return releaseSize >= minimumSizeFloorBytes
    }

@JvmOverloads
fun ArrRelease.isGrabbableBySmartGrab(
    settingAside: Set<RejectionCategory> = emptySet(),
): Boolean {
    if (hasToxicScore) return false
    if (!rejected) return true
    if (rejectionReasons.isEmpty()) return true

    // Example: with categories [SIZE, BLOCKLISTED] and BLOCKLISTED set aside, only [SIZE] remains,
    // so the result depends on whether SIZE is overridable.
    val effectiveRejections = classifiedRejections.filterNot(settingAside::contains)
    if (
        RejectionCategory.BLOCKLISTED in effectiveRejections ||
        RejectionCategory.CUTOFF_MET in effectiveRejections
    ) {
        return false
    }
    return effectiveRejections.all(RejectionCategory::isOverridable)
}

private val nonLatinScript = Regex(
    "[\\p{IsCyrillic}\\p{IsHan}\\p{IsHangul}\\p{IsHiragana}\\p{IsKatakana}\\p{IsArabic}\\p{IsThai}\\p{IsDevanagari}\\p{IsBengali}\\p{IsGeorgian}\\p{IsArmenian}\\p{IsHebrew}]",
)

private val separatedLanguagePatterns = listOf(
    "multi audio",
    "dual audio",
    "dubbed",
    "eng dub",
    "english dub",
    "eng dubbed",
    "english dubbed",
)

private val joinedLanguagePatterns = listOf(
    "multiaudio",
    "dualaudio",
)

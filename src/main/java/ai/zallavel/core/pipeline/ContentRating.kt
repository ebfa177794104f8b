package ai.zallavel.core.pipeline

/**
 * Content-rating helpers mapping user-selected age tiers to TMDB certification strings.
 */
object ContentRating {
    /** Ordered age tiers. `age = 99` is the "All ratings" sentinel. */
    val ageTiers: List<AgeTier> = listOf(
        AgeTier(0, "Ages 0+ (G / TV-Y)"),
        AgeTier(7, "Ages 7+ (PG / TV-PG)"),
        AgeTier(13, "Ages 13+ (PG-13 / TV-14)"),
        AgeTier(17, "Ages 17+ (R / TV-MA)"),
        AgeTier(99, "All ratings"),
    )

    data class AgeTier(val age: Int, val label: String)

    /** Map a TMDB certification string (case-insensitive) to a minimum age; unknown ones map to 99. */
    fun ageForCertification(cert: String): Int = when (cert.uppercase()) {
        "G", "TV-G", "TV-Y", "TV-Y7" -> 0
        "PG", "TV-PG" -> 7
        "PG-13", "TV-14" -> 13
        "R", "TV-MA" -> 17
        "NC-17" -> 18
        else -> 99
    }

    /** Does `certification` pass `maxAge`? `maxAge >= 99` allows everything (incl. unknown). */
    fun allows(certification: String?, maxAge: Int): Boolean {
        // Checked before the null test so "All ratings" admits items with no certification.
        if (maxAge >= 99) return true
        // With any real limit, a missing or empty certification is rejected rather than assumed
        // suitable.
        if (certification.isNullOrEmpty()) return false
        return ageForCertification(certification) <= maxAge
    }

    /**
     * Map a max age back to the TMDB `certification.lte` string. Returns `null`
     * for ages above 17 so callers can skip adding the param and get unfiltered results.
     */
    fun certificationLteForAge(maxAge: Int): String? = when {
        // Ages between tiers round down to the stricter certification, e.g. maxAge 10 gives "PG".
        maxAge <= 0 -> "G"
        maxAge <= 7 -> "PG"
        maxAge <= 13 -> "PG-13"
        // NC-17 maps to age 18, above every tier below 99, so it passes only the "All ratings"
        // tier.
        maxAge <= 17 -> "R"
        else -> null
    }
}

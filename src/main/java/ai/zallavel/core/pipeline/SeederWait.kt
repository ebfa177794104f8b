package ai.zallavel.core.pipeline

/**
 * The person-facing half of the seeder gate: the machine-readable diagnostic line, and a plain sentence
 * rebuilt from it.
 *
 * Every reason has the shape "N of M release(s) are usable, but none have at least K seeder(s)", so the
 * numbers parsed back out of it are the whole message.
 */
object SeederWait {

    /**
     * The diagnostic line for releases that have too few seeders. [plainReason] parses exactly this shape.
     */
    fun diagnostic(usable: Int, total: Int, seasonTag: String?, minimum: Int): String {
        // A null tag leaves no " for " clause, which the pattern allows as optional.
        val season = seasonTag?.let { " for $it" } ?: ""
        return "$usable of $total release(s)$season are usable, but none have at least $minimum seeder(s)"
    }

    /**
     * The full person-facing sentence for a request waiting on the gate. Null means [raw] is not
     * in [diagnostic]'s shape.
     */
    fun plainReason(raw: String): String? {
        // find with the anchored pattern matches only when the whole string has the diagnostic's
        // shape.
        val match = pattern.find(raw) ?: return null
        // A reason with a minimum too large for Int gives null rather than a wrong count.
        val minimum = match.groups[4]?.value?.toIntOrNull() ?: return null
        // Group 3 holds only the season digits, so " for S2E5" reads as season 2; no tag leaves
        // the sentence without a season.
        val season = match.groups[3]?.value?.toIntOrNull()?.let { " for season $it" } ?: ""
        // For example, minimum 1 reads "1 seeder" and minimum 3 reads "3 seeders".
        val seeders = if (minimum == 1) "1 seeder" else "$minimum seeders"
        return "Copies were found$season, but not enough people are sharing them yet ($seeders needed). " +
            "It will be picked up when a better-shared release appears, or when the minimum is lowered " +
            "in the Mac's settings."
    }

    // " for S2" and " for S2E5" both parse to season 2; the plain sentence names only the season either
    // way. Requiring the whole shape to match stops the minimum being read from something else in a
    // longer message.
    private val pattern = Regex(
        """^(\d+) of (\d+) release\(s\)(?: for S(\d+)(?:E\d+)?)? are usable, but none have at least (\d+) seeder\(s\)$""",
    )
}

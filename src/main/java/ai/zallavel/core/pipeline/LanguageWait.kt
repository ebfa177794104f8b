package ai.zallavel.core.pipeline

/**
 * The shared language-wait contract: the literal [diagnostic] an adapter
 * writes, and the [plainReason] the household notice shows in its place.
 */
object LanguageWait {
    /**
     * The wording must stay in step with the pattern below, which recognises the line by its exact
     * text.
     */
    fun diagnostic(matching: Int, total: Int): String =
        "$matching of $total release(s) are for this title, but none have audio in your preferred language"

    /**
     * The household-wait reason for a raw [diagnostic] line, or null for
     * anything else.
     */
    fun plainReason(raw: String): String? =
        if (pattern.containsMatchIn(raw))
            "Copies were found, but none have audio in your preferred language yet. " +
                "It will be picked up when one appears."
        else null

    /**
     * Anchored at both ends, so only the exact diagnostic line matches; any edit to the diagnostic
     * text must be mirrored here or plainReason returns null.
     */
    private val pattern: Regex =
        Regex("^\\d+ of \\d+ release\\(s\\) are for this title, but none have audio in your preferred language$")
}

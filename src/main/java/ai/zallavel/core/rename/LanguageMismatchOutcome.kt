/*
 * Models the three results of handling a wrong-language file, and builds each one's summary
 * sentence by pattern matching on the subclass.
 */
package ai.zallavel.core.rename

/**
 * Outcome of handling a language mismatch (see [LanguageMismatchOutcome.Kept],
 * [LanguageMismatchOutcome.Removed], [LanguageMismatchOutcome.RemovalFailed]).
 */
sealed class LanguageMismatchOutcome {
    /**
     * The reason text is placed after "kept: " and ended with a period.
     */
    data class Kept(val reason: String) : LanguageMismatchOutcome()
    /**
     * A null blocklistedIn changes the summary to say that nothing was blocklisted.
     */
    data class Removed(val how: String, val blocklistedIn: String?) : LanguageMismatchOutcome()
    data object RemovalFailed : LanguageMismatchOutcome()

    /** Human-readable summary of the outcome. */
    val summary: String
        get() = when (val o = this) {
            is Kept -> "Wrong language, kept: " + o.reason + "."
            is Removed -> if (o.blocklistedIn != null) {
                "Wrong language: " + o.how + " and blocklisted in " + o.blocklistedIn + "."
            } else {
                "Wrong language: " + o.how + ", but nothing was blocklisted."
            }
            is RemovalFailed -> "Wrong language, but the file could not be removed."
        }
}

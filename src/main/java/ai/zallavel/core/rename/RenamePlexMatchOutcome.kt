/*
 * Closed set of match results: two singleton cases and three data cases, each carrying either a
 * guid or a reason string.
 */
package ai.zallavel.core.rename

sealed class RenamePlexMatchOutcome {
    data object AlreadyCorrect : RenamePlexMatchOutcome()
    data class Corrected(val guid: String) : RenamePlexMatchOutcome()
    data class Refused(val reason: String) : RenamePlexMatchOutcome()
    data class Unverified(val guid: String) : RenamePlexMatchOutcome()
    data object Unreachable : RenamePlexMatchOutcome()

    /**
     * Three-valued: null only for Unreachable, false only for AlreadyCorrect, and true for
     * Corrected, Refused and Unverified.
     */
    val wasMismatched: Boolean?
        get() = when (this) {
            AlreadyCorrect -> false
            is Corrected, is Refused, is Unverified -> true
            Unreachable -> null
        }

    /** True only when the outcome is a corrected match. */
    val isCorrected: Boolean get() = this is Corrected
}

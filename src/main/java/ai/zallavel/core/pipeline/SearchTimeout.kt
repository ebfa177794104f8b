package ai.zallavel.core.pipeline

/**
 * The vocabulary for a search that timed out before any release answered.
 */
object SearchTimeout {
    /** The diagnostic value. */
    const val diagnostic = "The last search timed out"

    /**
     * User-facing sentence paired with diagnostic, read as the search still being retried.
     */
    const val plainReason = "The last search for this title took too long. Searching again automatically."
}

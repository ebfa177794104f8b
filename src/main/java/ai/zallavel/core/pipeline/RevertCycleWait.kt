package ai.zallavel.core.pipeline

/**
 * The vocabulary for a title whose last releases left no file.
 */
object RevertCycleWait {
    /**
     * Shown to the user; diagnostic holds the raw form.
     */
    const val plainReason = "The last few releases for this title did not arrive. Trying again later."

    /**
     * Raw diagnostic form, paired with plainReason above.
     */
    const val diagnostic = "The last releases left no file"
}

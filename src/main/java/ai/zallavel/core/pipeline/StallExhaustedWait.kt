package ai.zallavel.core.pipeline

/**
 * The "Stopped after N stalled download attempt(s)" diagnostic reason.
 * [diagnostic] renders the stored form and [plainReason] maps it back to
 * the wording shown to the person waiting.
 */
object StallExhaustedWait {
    /**
     * Prefix and suffix are shared with diagnostic so the stored form and its parser cannot drift
     * apart.
     */
    private const val PREFIX = "Stopped after "
    private const val SUFFIX = " stalled download attempt(s)"

    /** The stored diagnostic reason for [attempts] stalled attempts. */
    fun diagnostic(attempts: Int): String = "$PREFIX$attempts$SUFFIX"

    /**
     * The wait line the person reads for this stored reason, or null when
     * the reason is not in the stall-exhausted shape or carries no positive
     * attempt count.
     */
    fun plainReason(stored: String): String? {
        // A string shorter than prefix plus suffix can pass both checks when they overlap, so the
        // length guard keeps substring from getting a start past its end.
        if (!stored.startsWith(PREFIX) || !stored.endsWith(SUFFIX)) return null
        if (stored.length < PREFIX.length + SUFFIX.length) return null
        val middle = stored.substring(PREFIX.length, stored.length - SUFFIX.length)
        // Zero, negative or non-numeric counts give null rather than a misleading sentence.
        val attempts = middle.toIntOrNull()?.takeIf { it > 0 } ?: return null
        // One attempt is one release; more read as all of them.
        val subject = if (attempts == 1) "The release" else "All $attempts releases"
        return "$subject found for this stalled part-way, so the app stopped trying. Request it again to look for new releases."
    }
}

package ai.zallavel.core.pipeline

/**
 * Wire format for "every release this stalled wanted item found came down in a form the app
 * cannot use."
 */
object UnimportableExhaustedWait {
    private const val PREFIX = "Stopped after "
    private const val SUFFIX = " release(s) that could not be imported"

    /**
     * For example, 3 gives "Stopped after 3 release(s) that could not be imported".
     */
    fun diagnostic(attempts: Int): String = "$PREFIX$attempts$SUFFIX"

    /**
     * The plain-English reason for a stored [diagnostic], or null if it is not this shape
     * or its count is not a positive number.
     */
    fun plainReason(stored: String): String? {
        // The length check stops a short string where PREFIX and SUFFIX overlap from giving
        // substring a start past its end, which would throw.
        if (!stored.startsWith(PREFIX) || !stored.endsWith(SUFFIX) ||
            stored.length < PREFIX.length + SUFFIX.length
        ) {
            return null
        }
        // toIntOrNull rejects non-digits and overflow; zero or negative counts also return null.
        val count = stored
            .substring(PREFIX.length, stored.length - SUFFIX.length)
            .toIntOrNull()
            ?.takeIf { it > 0 } ?: return null
        val subject = if (count == 1) "The release" else "Every release"
        return "$subject found for this came down in a form the app could not use, " +
            "so it stopped trying. Request it again to look for new releases."
    }
}

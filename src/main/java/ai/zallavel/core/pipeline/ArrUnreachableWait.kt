package ai.zallavel.core.pipeline

/**
 * Marker for server-side waits where a configured indexer cannot be reached.
 */
object ArrUnreachableWait {
    private const val suffix = " could not be reached"

    /**
     * Must produce exactly the text plainReason recognises, so this string and suffix have to stay
     * in step.
     */
    fun diagnostic(service: String): String = "$service could not be reached"

    /**
     * Convert the stored marker into a user-facing reason.
     *
     * Returns null for ordinary internal reasons, keeping those hidden from the user.
     */
    fun plainReason(stored: String): String? {
        if (!stored.endsWith(suffix)) return null

        val service = stored.dropLast(suffix.length)
        // A bare suffix with no service name is treated as an ordinary reason and stays hidden.
        if (service.isEmpty()) return null

        return "$service$suffix, so this could not be requested yet. Trying again automatically."
    }
}

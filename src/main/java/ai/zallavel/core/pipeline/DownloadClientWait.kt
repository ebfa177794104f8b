package ai.zallavel.core.pipeline

/**
 * A download that's waiting because its download client is unreachable.
 */
object DownloadClientWait {
    private const val suffix = " cannot reach its download client"

    /** The exact stored string for a waiting download behind [service]. */
    fun diagnostic(service: String) = "$service$suffix"

    /**
     * Returns null unless the string came from diagnostic().
     */
    fun plainReason(stored: String): String? {
        if (!stored.endsWith(suffix)) return null
        // A bare suffix with no service name isn't treated as this diagnostic.
        val service = stored.dropLast(suffix.length).takeIf { it.isNotEmpty() } ?: return null
        return "$service found a release but cannot reach the app that fetches it, so nothing is arriving right now. This clears itself as soon as that connection is back."
    }
}

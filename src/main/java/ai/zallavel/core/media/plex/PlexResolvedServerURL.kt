package ai.zallavel.core.media.plex

/**
 * The server URL resolved through plex.tv for one machine id, kept for [ttlMillis] so deep links
 * and playback don't ask plex.tv again for every title. Only one server is held at a time; the
 * caller clears it when the machine id changes or a connection to it fails.
 */
class PlexResolvedServerURL(
    private val nowMillis: () -> Long,
    private val ttlMillis: Long = TTL_MILLIS,
) {
    /**
     * at is the injected clock's reading when the URL was held.
     */
    private data class Held(val machineId: String, val url: String, val at: Long)

    /**
     * Each Held is immutable and swapped whole, so a reader never sees a machine id paired with
     * another machine's URL.
     */
    @Volatile
    private var held: Held? = null

    /** The URL held for [machineId] while still fresh, else null. */
    fun url(machineId: String): String? {
        val current = held ?: return null
        if (current.machineId != machineId) return null
        // The entry is stale from exactly ttlMillis on. With the hour default, a URL held at 0 is
        // returned at 3_599_999 and not at 3_600_000.
        if (nowMillis() - current.at >= ttlMillis) return null
        return current.url
    }

    /** Hold [url] for [machineId]; a null url forgets what was held. */
    fun hold(machineId: String, url: String?) {
        // Holding a URL for another machine replaces the previous one.
        held = url?.let { Held(machineId, it, nowMillis()) }
    }

    /** Whether any URL is held, fresh or not. */
    val holdsAny: Boolean get() = held != null

    fun clear() {
        held = null
    }

    companion object {
        /** An hour: long enough to spare plex.tv, short enough to follow a moved server. */
        const val TTL_MILLIS = 60L * 60 * 1000
    }
}

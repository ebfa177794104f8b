package ai.zallavel.core.media.plex

import ai.zallavel.core.identity.KeyValueStore
import ai.zallavel.core.media.MediaServerKind

/**
 * Stored fingerprint of the indexable media libraries, used to decide whether a
 * reindex can be skipped.
 *
 * ### Fail-closed invariant
 * A missing/unparseable timestamp or an outside-window timestamp yields "", and
 * the caller treats "" as "always reindex".
 *
 * Backing store: [KeyValueStore] holding the fingerprint string + its write
 * timestamp (epoch seconds), one key pair per server kind.
 */
class PlexIndexFingerprint(private val defaults: KeyValueStore) {

    /** One library: its key, its type (only movie/show are indexed) and its counts. */
    data class Entry(val key: String, val type: String, val tmdbCount: Int, val itemCount: Int)

    /**
     * Returns the TRUSTED stored fingerprint, or "" (= "always reindex") when the
     * stored timestamp is missing, unparseable, not positive, or written
     * [TRUST_WINDOW_SECONDS] or more ago.
     */
    fun loadStored(
        nowSeconds: Double = System.currentTimeMillis() / 1000.0,
        server: MediaServerKind = MediaServerKind.PLEX,
    ): String {
        val (valueKey, atKey) = keys(server)
        var writtenAt = 0.0
        /**
         * A missing or non-numeric timestamp leaves writtenAt at 0, which the next check treats as
         * untrusted.
         */
        defaults.getString(atKey, null)?.toDoubleOrNull()?.let { writtenAt = it }
        // Trust only when the timestamp is present (>0) and in-window.
        if (writtenAt <= 0 || nowSeconds - writtenAt >= TRUST_WINDOW_SECONDS) return ""
        return defaults.getString(valueKey, null).orEmpty()
    }

    /**
     * Stores [fingerprint] + a write timestamp. When the stored value is unchanged,
     * only the timestamp is refreshed, and only once it is at least 12h old.
     */
    fun store(fingerprint: String, nowSeconds: Double = System.currentTimeMillis() / 1000.0,
              server: MediaServerKind = MediaServerKind.PLEX) {
        val (valueKey, atKey) = keys(server)
        if (defaults.getString(valueKey, null) == fingerprint) {
            // An unreadable timestamp reads as 0, so the 12h check below always passes and the
            // timestamp is rewritten.
            val writtenAt = defaults.getString(atKey, null)?.toDoubleOrNull() ?: 0.0
            // 43200 seconds is 12h, half the 24h trust window, so a fingerprint kept unchanged and
            // stored at least every 12h stays trusted.
            if (nowSeconds - writtenAt < 43200.0) return // still fresh
            // Revalidate: refresh the timestamp without rewriting the value.
            defaults.edit().putString(atKey, nowSeconds.toString()).commit()
            return
        }
        // Changed value: persist value and timestamp together.
        defaults.edit().putString(valueKey, fingerprint).putString(atKey, nowSeconds.toString()).commit()
    }

    companion object {
        /** How long a stored fingerprint stays trusted. */
        const val TRUST_WINDOW_SECONDS = 86400.0

        /**
         * Scopes the fingerprint to INDEXABLE libraries only - the `type == movie
         * || show` filter.
         */
        fun indexed(entries: List<Entry>): List<Entry> = entries.filter { it.type == "movie" || it.type == "show" }

        /**
         * Canonical fingerprint: the sorted joined "key:tmdbCount:itemCount" list
         * over the indexed subset. Sorted so it is independent of library order.
         */
        fun of(entries: List<Entry>): String =
            indexed(entries).map { "${it.key}:${it.tmdbCount}:${it.itemCount}" }.sorted().joinToString(",")

        /** Key names per server; Jellyfin uses a DISTINCT pair so its
         * fingerprint never collides with Plex's. */
        private fun keys(server: MediaServerKind): Pair<String, String> = when (server) {
            // Changing these key names drops the stored fingerprint, which forces one reindex.
            MediaServerKind.PLEX ->
                "OrgoPlexIndexFingerprintV1" to "OrgoPlexIndexFingerprintAtV1"
            MediaServerKind.JELLYFIN ->
                "OrgoJellyfinIndexFingerprintV1" to "OrgoJellyfinIndexFingerprintAtV1"
        }
    }
}

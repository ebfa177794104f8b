package ai.zallavel.core.arr

import java.time.Duration
import java.time.Instant

/**
 * Re-acquisition after a prove-missing pass. Pure; the caller supplies media-server state as a plain enum.
 */
object StallFollowUp {

    /** Which media server, if any, the household uses to prove an item missing. */
    enum class MediaServer { PLEX, JELLYFIN, NONE }

    /**
     * Why prove-missing confirmations cannot be observed, as a human sentence; `null` when a media server can prove the
     * items missing. The caller reduces its adapter result to [active] + [plexConnected] / [plexHasLibraries].
     */
    fun cannotProveMissing(active: MediaServer, plexConnected: Boolean, plexHasLibraries: Boolean): String? = when (active) {
        // Plex counts only when it is both connected and has libraries; either one failing blocks
        // proving.
        MediaServer.PLEX -> if (plexConnected && plexHasLibraries) null else "Plex is not connected, so nothing can be proven missing"
        // Jellyfin is taken as always able to prove items missing; no connection state is
        // consulted.
        MediaServer.JELLYFIN -> null
        MediaServer.NONE -> "the household has no media server, so nothing can be proven missing"
    }

    /**
     * Example: searched at 08:00 and last removed at 10:00, the item is next due at 22:00.
     */
    val interval: Duration = Duration.ofHours(12)

    /** Per-pass ceiling; whatever is beyond it waits for the next pass. */
    const val maxSearchesPerPass = 3

    /**
     * service is "sonarr" or "radarr", as produced by target.
     */
    data class Target(val service: String, val arrItemId: Int)

    /**
     * The searchable item behind a removed request, decoded from its fulfillment key: only `sonarr-item:<id>` and
     * `radarr-item:<id>` keys with a positive id name something to search; anything else is `null` rather than an
     * invented id.
     */
    fun target(fromKey: String): Target? {
        /**
         * Prefixes include the colon, so "sonarr-itemx:5" matches neither service.
         */
        for (service in listOf("sonarr", "radarr")) {
            val prefix = "$service-item:"
            if (!fromKey.startsWith(prefix)) continue
            // A matching prefix with a non-numeric or overflowing id ends the lookup with null
            // rather than trying the other service.
            val id = fromKey.removePrefix(prefix).toIntOrNull() ?: return null
            // Zero and negative ids are rejected, so "radarr-item:0" yields null.
            return if (id > 0) Target(service, id) else null
        }
        return null
    }

    /**
     * The clock's work list for one pass. Budget counts at ceiling are dropped; budgets outside the retention window have
     * aged out; a search runs only when at least [interval] has passed since the later of the last search and the
     * budget's last attributed removal. Oldest last-seen first, capped at [maxSearchesPerPass].
     */
    fun due(
        budget: Map<String, StallCount>,
        lastSearched: Map<String, Instant>,
        maximumRemovals: Int,
        now: Instant = Instant.now(),
    ): List<Pair<String, Target>> = budget.entries
        .filterNot { StallBudget.isExhausted(it.value.count, maximumRemovals) }
        .filter { Duration.between(it.value.lastSeen, now) < StallBudget.retention }
        .filter {
            // A key never searched falls back to the distant past, so only its last removal gates
            // it; a search made before the latest removal cannot shorten the wait.
            val since = maxOf(lastSearched[it.key] ?: ArrHistoryWindow.DISTANT_PAST, it.value.lastSeen)
            Duration.between(since, now) >= interval
        }
        .sortedBy { it.value.lastSeen }
        .mapNotNull { entry -> target(entry.key)?.let { entry.key to it } }
        .take(maxSearchesPerPass)
}

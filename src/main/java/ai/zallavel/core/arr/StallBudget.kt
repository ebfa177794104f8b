package ai.zallavel.core.arr

import java.time.Duration
import java.time.Instant

/**
 * Pure bookkeeping for stall counts: service-scoped keys, pruning of stale entries and
 * the exhaustion check.
 */
object StallBudget {

    /** Stall state older than this horizon is dropped by [pruned]. */
    val retention: Duration = Duration.ofDays(7)

    /**
     * Stable map key for a stall entry, scoped by service. Falls back to the title when
     * no `arrItemId` is given.
     */
    fun key(service: String, arrItemId: Int?, title: String): String =
        if (arrItemId != null) "$service-item:$arrItemId" else "$service-title:$title"

    /** Drop entries whose last sighting is at least [retention] old. */
    fun pruned(counts: Map<String, StallCount>, now: Instant = Instant.now()): Map<String, StallCount> =
        counts.filterValues { Duration.between(it.lastSeen, now) < retention }

    /** True once the recorded [count] has reached the [maximum] budget. */
    fun isExhausted(count: Int, maximum: Int): Boolean = count >= maximum
}

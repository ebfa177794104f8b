package ai.zallavel.core.pipeline

import java.time.Instant

/**
 * The unaired-season rules, pure so they can be tested without a library.
 */
object UnairedRequest {

    /** True when there is at least one air date and every one is strictly after [now];
     * an unknown date (null) counts as unaired. */
    fun isUnaired(airDates: List<Instant?>, now: Instant): Boolean {
        // An empty list is not unaired, so a season with no episodes is never treated as unaired.
        return airDates.isNotEmpty() && airDates.all { it?.isAfter(now) ?: true }
    }

    /** True once an episode's air date is not after [at]; an unknown date (null) has not aired. */
    fun hadAired(airDate: Instant?, at: Instant): Boolean {
        // Equal instants count as aired, e.g. an air date exactly at [at] returns true.
        return airDate?.let { !it.isAfter(at) } ?: false
    }
}

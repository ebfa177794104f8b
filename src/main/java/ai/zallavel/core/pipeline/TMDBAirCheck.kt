package ai.zallavel.core.pipeline

import ai.zallavel.core.tmdb.CalendarDay
import java.time.Instant

/**
 * TMDB air-date reading for episode surfaces. The date parsing itself is
 * [CalendarDay.utcDate].
 */
object TMDBAirCheck {
    /**
     * True when any parseable date in [airDates] is not after [now].
     */
    fun hasAired(airDates: List<String>, now: Instant): Boolean =
        airDates.any { date(it)?.isAfter(now) == false }

    /**
     * The earliest parseable date after [now], or null when nothing is
     * in the future.
     */
    fun earliestUpcoming(airDates: List<String>, now: Instant): Instant? =
        airDates.mapNotNull(::date)
            .filter { it.isAfter(now) }
            .minOrNull()

    /**
     * A show's premiere: the earlier of the Sonarr and TMDB dates, or null
     * when neither is known.
     */
    fun premiere(sonarr: Instant?, tmdb: Instant?): Instant? =
        listOfNotNull(sonarr, tmdb).minOrNull()

    /** A wire date as its UTC instant (null for absent or unparseable). */
    fun date(value: String?): Instant? = CalendarDay.utcDate(value)
}

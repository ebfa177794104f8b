/*
 * Defines a quota error whose message is built on demand. errorDescription names the member and,
 * when a reset instant is known, adds a relative phrase from relativeFull measured against the
 * current clock; otherwise it points to the household owner. message returns that same text, so
 * every read recomputes the phrase.
 */
package ai.zallavel.core.rename

import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.temporal.ChronoUnit

sealed class WatchlistQuotaError : Exception() {
    /** A member has hit their per-member request limit. */
    class MemberQuotaExhausted(
        val memberName: String,
        val resetDate: Instant?
    ) : WatchlistQuotaError()

    /** Full sentence ("…reached their request limit…"). */
    val errorDescription: String
        get() = when (val e = this) {
            is MemberQuotaExhausted -> {
                val resetDate = e.resetDate
                if (resetDate != null) {
                    // This is recomputed on each read against the current clock, so the phrase
                    // changes as time passes.
                    val resetIn = relativeFull(resetDate, Instant.now())
                    "${e.memberName} has reached their request limit for this period. " +
                        "It resets $resetIn — they'll be able to add more then."
                } else {
                    "${e.memberName} has reached their request limit. " +
                        "The household owner can increase it in Settings."
                }
            }
        }

    override val message: String get() = errorDescription

    companion object {
        /**
         * Describes [date] relative to [relativeTo] using the largest non-zero
         * unit (year → second), singular or plural.
         */
        internal fun relativeFull(date: Instant, relativeTo: Instant): String {
            val zone = ZoneId.systemDefault()
            // Equal instants count as future, and from and to are ordered so that every between
            // call is non-negative.
            val future = !date.isBefore(relativeTo)
            val from = LocalDateTime.ofInstant(if (future) relativeTo else date, zone)
            val to = LocalDateTime.ofInstant(if (future) date else relativeTo, zone)
            val units = listOf(
                ChronoUnit.YEARS to "year",
                ChronoUnit.MONTHS to "month",
                ChronoUnit.WEEKS to "week",
                ChronoUnit.DAYS to "day",
                ChronoUnit.HOURS to "hour",
                ChronoUnit.MINUTES to "minute",
                ChronoUnit.SECONDS to "second",
            )
            for ((unit, name) in units) {
                // between counts whole units only: from 10:00 to 12:30 on the same day, the year
                // through day units give 0 and HOURS gives 2, returning "in 2 hours".
                val n = unit.between(from, to)
                if (n >= 1) {
                    val phrase = "$n $name" + if (n == 1L) "" else "s"
                    return if (future) "in $phrase" else "$phrase ago"
                }
            }
            // This is reached when the gap is under one second.
            return if (future) "in 0 seconds" else "0 seconds ago"
        }
    }
}

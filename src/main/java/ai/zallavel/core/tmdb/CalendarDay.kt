package ai.zallavel.core.tmdb

import java.time.Instant
import java.time.ZoneOffset

/**
 * Day-level calendar helpers anchored to UTC.
 */
internal object CalendarDay {

    /** A `yyyy-MM-dd` day as an [Instant] at UTC midnight; null when unparseable. */
    fun utcDate(value: String?): Instant? {
        // Parsing is delegated to TMDBText.parseDay; a null result makes the whole call null.
        val day = TMDBText.parseDay(value) ?: return null
        return day.atStartOfDay(ZoneOffset.UTC).toInstant()
    }

    /**
     * True when a `yyyy-MM-dd` string's UTC midnight is at or before [now].
     * Unparseable/missing values yield false.
     */
    fun hasPassed(value: String?, now: Instant = Instant.now()): Boolean {
        val date = utcDate(value) ?: return false
        // Equality counts as passed: "2024-05-01" is passed exactly at 2024-05-01T00:00Z.
        return !date.isAfter(now)
    }
}

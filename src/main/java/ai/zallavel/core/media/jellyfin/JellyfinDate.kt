package ai.zallavel.core.media.jellyfin

import java.time.Instant
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit

/**
 * Parsing and formatting of Jellyfin timestamps.
 */
public object JellyfinDate {
    /** Parses an offset timestamp, dropping any fractional seconds; null when it doesn't parse. */
    public fun parse(text: String): Instant? {
        // Drops the fraction but keeps the offset that follows it.
        val trimmed = text.indexOf('.').takeIf { it >= 0 }?.let { dot ->
            val tail = text.substring(dot).indexOfFirst { it == 'Z' || it == '+' || it == '-' }
            // For "12:00:00.1234567+02:00" this yields "12:00:00+02:00"; with no offset after the
            // dot the text is kept whole.
            if (tail >= 0) text.substring(0, dot) + text.substring(dot + tail) else text
        } ?: text
        return runCatching {
            // Text without an offset fails here and yields null.
            OffsetDateTime.parse(trimmed, DateTimeFormatter.ISO_OFFSET_DATE_TIME).toInstant()
        }.getOrNull()
    }

    /** ISO-8601 instant in UTC, truncated to whole seconds. */
    public fun string(date: Instant): String =
        DateTimeFormatter.ISO_INSTANT.format(date.truncatedTo(ChronoUnit.SECONDS))
}

package ai.zallavel.core.pipeline

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale

/**
 * The vocabulary for requests that are waiting for a release: the raw
 * diagnostic forms and the plain sentences shown for them.
 */
object ReleaseWait {
    /**
     * Bare form used when no future date is known; isReleaseWait and plainReason compare against
     * it exactly.
     */
    const val movie = "Not released yet"
    const val series = "Not aired yet"

    /**
     * plainReason strips these prefixes and parses the rest as an ISO day, so the text must end
     * right before the date.
     */
    private const val moviePrefix = "Not released yet, expected "
    private const val seriesPrefix = "Not aired yet, first episode "

    /** The movie diagnostic: with the expected day when it lies after [now],
     * else the bare [movie] form. */
    fun movieDiagnostic(availableOn: Instant?, now: Instant = Instant.now()): String =
        if (availableOn != null && availableOn.isAfter(now)) {
            "$moviePrefix${day(availableOn)}"
        } else {
            // A date that is missing, now or past leaves no day to promise, so the bare form is
            // used.
            movie
        }

    /** The series sibling of [movieDiagnostic], anchored to the first airing. */
    fun seriesDiagnostic(firstAirs: Instant?, now: Instant = Instant.now()): String =
        if (firstAirs != null && firstAirs.isAfter(now)) {
            "$seriesPrefix${day(firstAirs)}"
        } else {
            series
        }

    /** Whether [raw] is one of the release-wait diagnostic forms. */
    fun isReleaseWait(raw: String?): Boolean {
        if (raw == null) return false
        // Matching is case-sensitive and exact, unlike the not-aired phrase in
        // ReleaseProblemNotice.
        return raw == movie ||
            raw.startsWith(moviePrefix) ||
            raw == series ||
            raw.startsWith(seriesPrefix)
    }

    /** Present tense: the reason still applies. */
    fun plainReason(raw: String, locale: Locale): String? {
        if (raw == movie) return "Not out for home viewing yet. It will be picked up once it is released."
        if (raw == series) return "This show has not aired yet. Episodes will be picked up after they air."
        if (raw.startsWith(moviePrefix)) {
            // A prefix followed by text that does not parse as a day gives null rather than a
            // sentence without a date.
            return longDay(raw.removePrefix(moviePrefix), locale)
                ?.let { "Not out for home viewing yet. It is expected around $it and will be picked up then." }
        }
        if (raw.startsWith(seriesPrefix)) {
            return longDay(raw.removePrefix(seriesPrefix), locale)
                ?.let { "This show has not aired yet. The first episode airs $it and will be picked up after that." }
        }
        // Anything not in a release-wait form has no plain sentence here.
        return null
    }

    /** The wait's date as an ISO day in UTC, so it does not drift with the
     * viewer's time zone. */
    private fun day(date: Instant): String =
        DateTimeFormatter.ISO_LOCAL_DATE.format(date.atOffset(ZoneOffset.UTC))

    private fun longDay(text: String, locale: Locale): String? {
        // Parsing failure is caught and turned into null for the caller.
        val date = runCatching { LocalDate.parse(text, DateTimeFormatter.ISO_LOCAL_DATE) }.getOrNull()
            ?: return null
        // Only the display is localized; the stored diagnostic keeps the ISO day.
        return DateTimeFormatter.ofLocalizedDate(FormatStyle.LONG).withLocale(locale).format(date)
    }
}

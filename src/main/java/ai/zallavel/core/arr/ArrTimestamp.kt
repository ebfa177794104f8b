package ai.zallavel.core.arr

import java.time.Instant
import java.time.OffsetDateTime
import java.time.format.DateTimeParseException

/**
 * Reads arr timestamps as instants, honoring their explicit offsets.
 *
 * @param from the payload's date string — parsed as OffsetDateTime, falling back to Instant.
 * @return the instant, or null when the string is null, empty, or unparseable.
 */
object ArrTimestamp {
  fun date(from: String?): Instant? {
    if (from.isNullOrEmpty()) return null
    // Offset-bearing strings parse first; Instant.parse is the fallback for forms the offset
    // parser rejects, and a second failure gives null.
    return try { OffsetDateTime.parse(from).toInstant() }
    catch (_: DateTimeParseException) { try { Instant.parse(from) } catch (_: DateTimeParseException) { null } }
  }
}

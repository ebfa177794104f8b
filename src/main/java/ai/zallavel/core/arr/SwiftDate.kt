package ai.zallavel.core.arr

import java.time.Instant

/**
 * Decoder/encoder for Apple's Swift `Date` wire form: a `Double` of seconds since the 2001-01-01 reference instant
 * (`Date.timeIntervalSinceReferenceDate`).
 */
object SwiftDate {

    /** Seconds from 1970-01-01 to 2001-01-01. */
    private const val REFERENCE_EPOCH_SECONDS = 978_307_200L

    /** Decode a numeric seconds reference or a timestamp string; null for anything else. */
    fun decode(value: Any?): Instant? = when (value) {
        is Number -> Instant.ofEpochMilli(((value.toDouble() + REFERENCE_EPOCH_SECONDS) * 1000).toLong())
        is String -> ArrTimestamp.date(value)
        else -> null
    }

    /** Encode to the same Swift `Date` numeric seconds reference. */
    fun encode(instant: Instant): Double = instant.toEpochMilli() / 1000.0 - REFERENCE_EPOCH_SECONDS
}

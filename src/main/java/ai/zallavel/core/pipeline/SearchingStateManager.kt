package ai.zallavel.core.pipeline

import java.time.Instant

/** Seconds since the reference date, 2001-01-01T00:00:00Z. */
val Instant.sinceReferenceDate: Double
    get() = epochSeconds - REFERENCE_DATE_EPOCH_SECONDS

/**
 * Inverse of sinceReferenceDate: 0.0 maps to 2001-01-01T00:00:00Z, 978307200 seconds after the
 * Unix epoch.
 */
fun instantSinceReferenceDate(seconds: Double): Instant =
    instantOfEpochSeconds(seconds + REFERENCE_DATE_EPOCH_SECONDS)

/** 2001-01-01T00:00:00Z in Unix epoch seconds. */
const val REFERENCE_DATE_EPOCH_SECONDS: Long = 978_307_200

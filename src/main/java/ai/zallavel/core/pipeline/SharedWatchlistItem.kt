package ai.zallavel.core.pipeline

import ai.zallavel.core.server.DemoFixtureRefusal
import java.time.Instant
import java.util.UUID

/** Epoch seconds ↔ Instant, at millisecond precision. */
val Instant.epochSeconds: Double get() = toEpochMilli() / 1000.0

/**
 * Rounded to whole milliseconds, so 1.0004 seconds becomes 1000 ms; a value outside Long's range
 * saturates at Long.MIN_VALUE or Long.MAX_VALUE and then fails in Instant.ofEpochMilli.
 */
fun instantOfEpochSeconds(seconds: Double): Instant = Instant.ofEpochMilli(Math.round(seconds * 1000))

/** Whether this id belongs to a demo fixture identity. */
fun UUID.isDemoFixture(): Boolean = DemoFixtureRefusal.isDemoFixture(toString())

package ai.zallavel.core.media.mdblist

import ai.zallavel.core.logging.AppLogger
import kotlinx.coroutines.delay

// Waits out the cooldown (in seconds), then closes the rate limit circuit again.
internal suspend fun MDBListService.tripCircuitBreaker(cooldown: Double) {
    // Cooldown is in seconds, so 1.5 becomes a 1500 ms delay, truncated to whole milliseconds.
    delay((cooldown * 1000).toLong())
    // Flags are cleared only after the full delay; cancelling the coroutine leaves the circuit
    // open.
    rateLimitCircuitOpen = false
    isRateLimitedFlow.value = false
    circuitOpenedAt = null
    AppLogger.info("MDBList rate limit circuit breaker reset: remove calls re-enabled")
}

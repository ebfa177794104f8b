package ai.zallavel.core.pipeline

import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketException
import java.net.UnknownHostException
import java.time.Instant

/**
 * Cloud sync health monitor stub.
 *
 * **Circuit breaker disabled.**
 * This implementation always allows all operations (returning `true` for
 * [acquireToken] and `false` for [shouldSkipCloudKit]). Throttle tracking, rate
 * limiting and deferral are all stubs that report a healthy state.
 *
 * [isTransient] is the only real check: it classifies network-level failures.
 */
class CloudKitHealthMonitor {

    companion object {
        /** Transient network failures anywhere in the cause chain. */
        fun isTransient(error: Throwable): Boolean {
            // Walk the cause chain; the transient failure is often wrapped.
            // The seen-set guards against cyclic cause chains.
            var cur: Throwable? = error
            // Identity-based here because Throwable does not override equals, so a cause that
            // points back to an earlier exception ends the walk instead of looping forever.
            val seen = LinkedHashSet<Throwable>()
            while (cur != null && seen.add(cur)) {
                // SocketException is broad and also matches ConnectException and
                // NoRouteToHostException; the narrower cases are listed but any SocketException
                // subclass counts as transient. An exception that is none of these, even one
                // wrapping nothing, makes the walk continue to its cause, and a chain with no
                // match returns false.
                when (cur) {
                    is InterruptedIOException,         // covers SocketTimeoutException
                    is UnknownHostException,
                    is ConnectException,
                    is NoRouteToHostException,
                    is SocketException -> return true
                }
                // A null cause ends the loop, so a plain exception with no cause is checked only
                // once.
                cur = cur.cause
            }
            return false
        }
    }

    /** Circuit breaker disabled — always returns false so CloudKit is never skipped. */
    @Deprecated("Circuit breaker disabled, always returns false")
    val shouldSkipCloudKit: Boolean get() = false

    /** Circuit breaker disabled — always returns true so operations are never rate-limited. */
    @Deprecated("Circuit breaker disabled, always returns true")
    fun acquireToken(): Boolean = true

    /** Circuit breaker disabled — always returns 0 cooldown. */
    @Deprecated("Circuit breaker disabled, always returns 0")
    val remainingCooldown: Double get() = 0.0

    /** Circuit breaker disabled — no-op. */
    @Deprecated("Circuit breaker disabled, no-op")
    fun recordFailure(error: Throwable) { }

    /** Circuit breaker disabled — no-op. */
    @Deprecated("Circuit breaker disabled, no-op")
    fun recordSuccess() { }

    // ── Sync-state stubs ─────────────────────────────────────────────────────────────
    // These always report a healthy state: nothing is recovering, ramping up or deferred.

    /** Stub: never recovering. */
    val isRecovering: Boolean get() = false

    /** Stub: never ramping up. */
    val isRampingUp: Boolean get() = false

    /** Stub: CloudKit work is never deferred. */
    val shouldDeferCloudKit: Boolean get() = false

    /** Stub: deferral reason. Always null. */
    val deferReason: String? get() = null

    /** Stub: essential record writes are never deferred. */
    val shouldDeferEssentialWrites: Boolean get() = false

    /** Stub: non-essential write success notification. No-op. */
    fun recordNonEssentialSuccess() { }

    /**
     * Stub: would inspect an error for throttle/quota signals.
     * Always returns false (caller never needs to back off).
     */
    fun recordThrottleIfNeeded(error: Throwable): Boolean = false

    /** Stub: set the throttle expiry time. No-op. */
    fun recordThrottle(retryAfter: Double) {
    }

    /** Stub: clear throttle state. No-op. */
    fun clearThrottle() {
    }

    /**
     * Time remaining on the current throttle, in seconds.
     * Always 0 in the stub implementation.
     */
    fun getThrottleRemaining(): Double = 0.0

    /**
     * Whether CloudKit is currently throttled.
     * Always false in the stub implementation.
     */
    fun isThrottled(): Boolean = false

    /** Throttle expiry. Always null in the stub implementation. */
    fun getThrottledUntil(): Instant? = null
}

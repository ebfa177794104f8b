package ai.zallavel.core.media.plex

import ai.zallavel.core.net.OrgoNetworkException
import java.io.InterruptedIOException
import java.net.SocketException
import java.net.UnknownHostException
import javax.net.ssl.SSLException
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

/**
 * The fixed retry curve for the launch restore.
 *
 * Exponential from 15s, ceiling [CEILING]; the startup attempt count stops at the
 * first attempt whose cumulative delay reaches [PERIODIC_INDEX_FLOOR].
 */
object PlexLaunchRestore {
    const val REPORT_AFTER = 3

    /** Backoff ceiling in seconds. */
    const val CEILING = 300.0

    /** Cumulative delay in seconds that bounds [startupIndexAttempts]. */
    const val PERIODIC_INDEX_FLOOR = 100.0

    /** Delay in seconds after attempt [afterAttempt] (1-based). */
    fun delay(afterAttempt: Int): Double {
        // The exponent is clamped to 0..10, so attempt 0 or below uses 15s and the curve cannot
        // overflow; the CEILING caps it long before that.
        val exponent = max(0, min(afterAttempt - 1, 10))
        // Example: attempts 1..6 give 15, 30, 60, 120, 240 and 300 seconds.
        return min(15.0 * 2.0.pow(exponent), CEILING)
    }

    /** True when [error] is an [OrgoNetworkException] caused by a plain transport
     *  failure (unknown host, socket, interrupted I/O, TLS). */
    fun isNetworkBlip(error: Throwable): Boolean {
        // Any other exception type, or one with no cause, is not a blip.
        val cause = (error as? OrgoNetworkException)?.cause ?: return false
        return cause is UnknownHostException ||
            cause is SocketException ||
            cause is InterruptedIOException ||
            cause is SSLException
    }

    /** First attempt whose cumulative delay reaches [PERIODIC_INDEX_FLOOR]. */
    val startupIndexAttempts: Int
        get() {
            // With the current curve: 15, then 45, then 105 at attempt 3, which is at least 100,
            // so this returns 3. The loop ends because each delay is at least 15.
            var elapsed = 0.0
            var attempt = 1
            while (true) {
                elapsed += delay(attempt)
                if (elapsed >= PERIODIC_INDEX_FLOOR) return attempt
                attempt += 1
            }
        }
}

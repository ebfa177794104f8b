package ai.zallavel.core.media.plex

import kotlinx.coroutines.delay

/**
 * The launch-time Plex library index: one pass now, and when Plex is still
 * unreachable a bounded number of retries, in case Plex simply isn't up yet.
 *
 * This type only decides how many times to run the pass and how long to wait
 * between attempts, given what each attempt says. The pass is injected, so the
 * retry policy is testable without a Plex server, a database, or a clock.
 */
object PlexStartupIndex {

    data class Run(val passes: Int, val waits: List<Double>, val outcome: PlexIndexOutcome)

    /**
     * Run [pass] until it isn't [PlexIndexOutcome.UNREACHABLE], or until
     * [attempts] passes have run. [delayFor] and [wait] are injected so tests
     * can assert the wait without a clock. Every wait is logged through [note]
     * as `[PlexIndex] ...`.
     */
    suspend fun run(
        attempts: Int = PlexLaunchRestore.startupIndexAttempts,
        delayFor: (Int) -> Double = PlexLaunchRestore::delay,
        wait: suspend (Double) -> Unit = { delay((it * 1000).toLong()) },
        note: suspend (String) -> Unit = {},
        pass: suspend () -> PlexIndexOutcome,
    ): Run {
        val waits = mutableListOf<Double>()
        var attempt = 1
        while (true) {
            val outcome = pass()
            // Any outcome other than UNREACHABLE ends the loop at once, including failures, so
            // only unreachability is retried.
            if (outcome != PlexIndexOutcome.UNREACHABLE) return Run(attempt, waits, outcome)
            // With attempts of 1 or less the first unreachable pass is final and no wait happens;
            // for 3 attempts at most two waits are recorded.
            if (attempt >= attempts) {
                note("[PlexIndex] Plex still unreachable after $attempt startup attempts, " +
                    "leaving it to the periodic index")
                return Run(attempt, waits, outcome)
            }
            // The wait is chosen by the attempt just failed, so delayFor sees 1, 2, ... up to
            // attempts minus 1.
            val seconds = delayFor(attempt)
            note("[PlexIndex] Plex unreachable on startup (attempt $attempt), retrying in ${seconds.toInt()}s")
            // Recorded before waiting so a test can read the schedule even if wait is a no-op.
            waits.add(seconds)
            wait(seconds)
            attempt += 1
        }
    }
}

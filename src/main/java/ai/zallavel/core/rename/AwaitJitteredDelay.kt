package ai.zallavel.core.rename

import kotlinx.coroutines.delay
import kotlin.random.Random

/** Sleeps for [seconds] with a random [0.8, 1.2] jitter factor. */
internal suspend fun awaitJitteredDelay(seconds: Double) {
    // The jitter spreads repeated waits; a 1.0 second request sleeps between 0.8 and 1.2 seconds.
    delay(OpenAIClient.millis(seconds * Random.nextDouble(OpenAIClient.POLL_JITTER_MIN, OpenAIClient.POLL_JITTER_MAX)))
}

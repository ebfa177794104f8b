package ai.zallavel.core.rename

import java.util.Locale
import java.util.concurrent.CancellationException

/**
 * 240 steps of 500 ms gives 120,000 ms, two minutes of waiting.
 */
const val CLAIM_WAIT_STEPS = 240
const val CLAIM_WAIT_MS = 500L

/**
 * Locale.ROOT keeps ASCII digits; values above 99 are not truncated.
 */
private fun twoDigits(n: Int): String = String.format(Locale.ROOT, "%02d", n)

/**
 * Season 1, episode 5 gives "S01E05".
 */
private fun episodeTagOf(season: Int, episode: Int): String =
    "S${twoDigits(season)}E${twoDigits(episode)}"

// Error message, or the error's string form when it has no message.
private fun desc(error: Throwable): String = error.message ?: error.toString()

// Precondition for replacing an existing Radarr movie file. Asks Radarr
// whether its catalogue holds the movie with this TMDB id.
// Returns null when replacement is allowed, otherwise one sentence saying
// why not. Fail-closed: any error while asking Radarr blocks replacement.
suspend fun movieReplacementBlocker(
    radarr: CoordinatorRadarrServiceSeam,
    tmdbId: Int,
    connection: CoordinatorRadarrConnection,
): String? = try {
    if (radarr.holdsMovie(tmdbId, connection)) {
        null  // owned
    } else {
        "Radarr does not hold a movie with TMDB id $tmdbId"
    }
} catch (e: CancellationException) {
    // Rethrown so coroutine cancellation is not turned into a blocker message.
    throw e
} catch (e: Exception) {
    "Radarr could not be asked about TMDB id $tmdbId: ${e.message}"
}

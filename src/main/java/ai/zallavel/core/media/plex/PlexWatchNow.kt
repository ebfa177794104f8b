/*
 * Holds the texts and small rules behind a Plex watch-now button. Coach state lives in a
 * KeyValueStore as a long flag, remaining time comes from a WatchProgressRecord, and buttonTitle
 * picks between resume and plain watch labels.
 */
package ai.zallavel.core.media.plex

import ai.zallavel.core.identity.KeyValueStore
import ai.zallavel.core.server.WatchProgressRecord
import ai.zallavel.core.tmdb.EpisodeLabel
import ai.zallavel.core.tmdb.TMDBText

object PlexWatchNow {
    const val COACH_KEY = "OrgoPlexWatchNowCoachCompleted"
    const val COACH_TITLE = "Plays right here"
    const val DEMO_TITLE = "Demo Mode"
    const val DEMO_MESSAGE = "In demo mode, there is no real media to watch. Connect to a Mac running ZallaVel to start watching."
    const val OPEN_FAILED_TITLE = "Can't Open in Plex"
    const val OPEN_FAILED_MESSAGE = "Couldn't connect to the Plex server. Make sure the Mac running ZallaVel has Plex connected."
    const val ACCESS_NEEDED_TITLE = "Plex Access Needed"
    const val ACCESS_NEEDED_MESSAGE =
        "This title is already in your household's Plex library, but your Plex account can't reach it yet. " +
            "Check your email for the Plex library invite and accept it, then sign in here with that same Plex account."

    private const val MS_PER_MINUTE = 60_000

    /**
     * Only a stored 1 counts as done; an absent key reads as 0, so coaching has not happened.
     */
    fun hasCompletedCoaching(store: KeyValueStore): Boolean =
        store.getLong(COACH_KEY, 0L) == 1L

    fun markCoachCompleted(store: KeyValueStore) {
        // Writes 1, the exact value hasCompletedCoaching tests for, and commits it.
        store.edit().putLong(COACH_KEY, 1L).commit()
    }

    fun remainingMinutes(record: WatchProgressRecord): Int =
        ((record.durationMs - record.positionMs).coerceAtLeast(0) / MS_PER_MINUTE)

    fun remainingTimeString(record: WatchProgressRecord): String =
        "${TMDBText.runtimeString(remainingMinutes(record))} left"

    fun episodeLabel(record: WatchProgressRecord): String? =
        record.seasonNumber?.let { season -> record.episodeNumber?.let { episode -> EpisodeLabel.display(season, episode) } }

    fun buttonTitle(
        record: WatchProgressRecord?,
        isMovie: Boolean,
        onDeckEpisodeLabel: String?,
    ): String {
        // A movie record shows remaining time; a show record needs an on-deck label, else it falls
        // through to Watch Now, as does a null record.
        if (record != null) {
            if (isMovie) return "Resume ${remainingTimeString(record)}"
            onDeckEpisodeLabel?.let { return "Resume $it" }
        }
        return "Watch Now"
    }

    fun coachMessage(needsSignIn: Boolean): String =
        "Watch Now plays your Plex library in a full-screen player, with Picture in Picture." +
            if (needsSignIn) " The first time, you sign in to Plex once with a short code." else " Shows pick up where you left off."
}

package ai.zallavel.core.media.plex

import kotlin.math.abs

/**
 * Does Plex's identification of a title agree with the TMDb id we expect?
 */
object PlexMatchCheck {

    /**
     * Plex agrees when one of the title's guids is exactly `tmdb://<id>`.
     */
    fun agrees(guids: List<String>, tmdbId: Int): Boolean = guids.contains("tmdb://$tmdbId")

    /**
     * A title Plex offered for a TMDb id query.
     */
    data class Candidate(
        val guid: String,
        val name: String,
        val year: Int?,
    )

    /** What to do about a mismatch: act, or name it for a human. */
    sealed class Choice {
        data class Apply(val candidate: Candidate) : Choice()
        data class Refuse(val reason: String) : Choice()
    }

    /** The result of [correct], one per attempted title. */
    sealed class Outcome {
        /** The title did not agree, was re-pinned and the read-back agrees. */
        data class Corrected(val guid: String) : Outcome()

        /** Plex already agreed and nothing was sent. */
        data object AlreadyCorrect : Outcome()

        /**
         * Did not guess: there was no single candidate safe to apply unattended (none, several,
         * or one disagreeing by more than a year).
         */
        data class Refused(val reason: String) : Outcome()

        /** The match was applied but the read-back still disagrees. */
        data class Unverified(val guid: String) : Outcome()

        /** A request to the server failed. */
        data object Unreachable : Outcome()

        /** Was Plex actually mismatched before? Null when it could not be asked. */
        val wasMismatched: Boolean? get() = when (this) {
            is Corrected, is Refused, is Unverified -> true
            /**
             * Only a successful first read can yield false; every other answer except Unreachable
             * came after a disagreeing read.
             */
            AlreadyCorrect -> false
            Unreachable -> null
        }

        /** Whether the title was re-pinned and confirmed. */
        val isCorrected: Boolean get() = this is Corrected
    }

    /**
     * The search query used to look up Plex's candidates for a TMDb id.
     */
    fun query(tmdbId: Int): String = "tmdb-$tmdbId"

    /**
     * Only act on an unambiguous answer whose year is within one of the expected year.
     */
    fun choose(candidates: List<Candidate>, expectedYear: Int?): Choice {
        // Several candidates for one id are refused rather than ranked, since any pick would be a
        // guess.
        if (candidates.size != 1) {
            return Choice.Refuse(
                if (candidates.isEmpty()) "Plex found no title for that TMDb id"
                else "Plex returned ${candidates.size} titles for one TMDb id",
            )
        }
        val c = candidates.first()
        // A missing year on either side skips the check. The gap is inclusive of one: expected
        // 2010 accepts 2009 to 2011 and refuses 2012.
        if (expectedYear != null && c.year != null && abs(expectedYear - c.year) > 1) {
            return Choice.Refuse("Plex's title for that TMDb id is from ${c.year}, not $expectedYear")
        }
        return Choice.Apply(c)
    }

    /**
     * Re-pin one title to [tmdbId] if Plex disagrees with it. The candidate is looked up by
     * [query], checked by [choose] against [year], applied, and then read back up to
     * [readBackAttempts] times (at least once), with [pause] between attempts.
     */
    suspend fun correct(
        tmdbId: Int,
        year: Int?,
        readGuids: suspend () -> List<String>?,
        candidates: suspend (String) -> List<Candidate>?,
        apply: suspend (Candidate) -> Boolean,
        readBackAttempts: Int,
        pause: suspend () -> Unit,
    ): Outcome {
        // Null here is the first request failing: not asked, not mismatched.
        val guids = readGuids() ?: return Outcome.Unreachable

        // Nothing is searched or sent when Plex already agrees.
        if (agrees(guids, tmdbId)) return Outcome.AlreadyCorrect

        // The title is known to be mismatched from here on; a failed request still ends as Unreachable.
        val found = candidates(query(tmdbId)) ?: return Outcome.Unreachable
        // The when returns out of correct on Refuse, so chosen is always an Apply below.
        val chosen = when (val choice = choose(found, year)) {
            is Choice.Refuse -> return Outcome.Refused(choice.reason)
            is Choice.Apply -> choice
        }

        // A failed apply reports Unreachable even though the title is known to be mismatched, so
        // wasMismatched reads null here.
        if (!apply(chosen.candidate)) return Outcome.Unreachable

        // The new match may not show up at once, so read back several times with a pause between.
        repeat(maxOf(1, readBackAttempts)) { attempt ->
            val after = readGuids()
            // A failed read-back (null) does not end the loop as Unreachable; it counts as one
            // attempt and the next is still tried.
            if (after != null && agrees(after, tmdbId)) {
                return Outcome.Corrected(chosen.candidate.guid)
            }
            // No pause follows the last attempt, so Unverified returns without a final wait; with
            // readBackAttempts of 0 or less the single forced attempt also skips the pause.
            if (attempt < readBackAttempts - 1) pause()
        }
        return Outcome.Unverified(chosen.candidate.guid)
    }
}

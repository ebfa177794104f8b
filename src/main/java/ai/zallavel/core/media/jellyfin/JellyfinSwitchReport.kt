package ai.zallavel.core.media.jellyfin

/**
 * What a switch to Jellyfin carried over from Plex: watched marks, resume
 * places and title corrections, with what could not be carried and why.
 */
data class JellyfinSwitchReport(
    /** Why Plex's history could not be read at all, when that happened. */
    var plexFailure: String? = null,
    var knownFromPlex: Int = 0,
    var knownFromSonarr: Int = 0,
    /** Titles Jellyfin had matched wrongly, now corrected. */
    val corrected: MutableList<String> = mutableListOf(),
    /** Titles Jellyfin had matched wrongly that could not be corrected. */
    val correctionFailures: MutableList<String> = mutableListOf(),
    /** Titles where Jellyfin's match was kept because the one ZallaVel knew no longer exists. */
    var keptJellyfinIds: List<String> = emptyList(),
    /** Titles matched by Jellyfin alone. */
    var knownOnlyToJellyfin: List<String> = emptyList(),
    val movies: Tally = Tally(),
    val episodes: Tally = Tally(),
    /** Where something had stopped in Plex, carried over as places in Jellyfin. */
    val positions: PlacementTally = PlacementTally(),
    /** Titles with no matching file in Jellyfin, named in the summary. */
    val unmatchedExamples: MutableList<String> = mutableListOf(),
) {
    /**
     * Counts for one kind of watched title (movies or episodes) on its way
     * from Plex to Jellyfin.
     */
    data class Tally(
        var watched: Int = 0,
        var marked: Int = 0,
        /** Already played in Jellyfin, so nothing needed marking. */
        var alreadyPlayed: Int = 0,
        /** No matching file in Jellyfin to carry it to. */
        var unmatched: Int = 0,
        /** A multi-episode file that was only partly watched. */
        var partlyWatched: Int = 0,
        /** Jellyfin refused the marking. */
        var failed: Int = 0,
    )

    /**
     * The report as text, one line per fact.
     */
    val summary: String
        get() = buildString {
            // When Plex could not be read, the copy counts are all zero and would read as a failed
            // copy, so the failure replaces them.
            plexFailure?.let {
                appendLine("Plex could not be read ($it), so no watched history was copied and only Sonarr's ids were used.")
            } ?: run {
                // A title already played in Jellyfin counts as copied, so the figure can reach the
                // watched total even when nothing needed marking; with 10 watched, 6 marked and 3
                // already played it reads "9 of 10".
                appendLine(
                    "Watched in Plex and copied to Jellyfin: " +
                        "${movies.marked + movies.alreadyPlayed} of ${movies.watched} movies, " +
                        "${episodes.marked + episodes.alreadyPlayed} of ${episodes.watched} episodes."
                )
                appendLine(
                    "Where you stopped in Plex, now placed in Jellyfin: ${positions.moved}" +
                        " (${positions.alreadyThere} already had a later place)."
                )
                // The line is left out when every place was either moved or already there, so a
                // clean run shows no zero counts.
                if (positions.unmatched + positions.failed > 0) {
                    appendLine(
                        "Not placed: ${positions.unmatched} with no matching file in Jellyfin" +
                            " (or a file holding several episodes), ${positions.failed} Jellyfin refused."
                    )
                }
                appendLine(
                    "Each member’s places move to their own Jellyfin user as they sign in to " +
                        "Jellyfin; places a member saved in Plex outside ZallaVel cannot be read."
                )
                // Partly watched multi-episode files count only for episodes; a movie is never a
                // multi-episode file, so movies have no such count.
                val notCopied = movies.unmatched + episodes.unmatched + episodes.partlyWatched +
                    movies.failed + episodes.failed
                if (notCopied > 0) {
                    append("Not copied: ${movies.unmatched + episodes.unmatched} with no matching file")
                    append(" in Jellyfin, ${episodes.partlyWatched} partly watched multi-episode files")
                    append(", ${movies.failed + episodes.failed} Jellyfin refused.")
                    appendLine()
                    if (unmatchedExamples.isNotEmpty()) {
                        appendLine(sentence("No matching file for: ${listed(unmatchedExamples)}"))
                    }
                }
            }
            // Title corrections are reported whether or not Plex could be read, since they depend
            // only on Jellyfin's own matches and the ids it knows.
            append("Titles Jellyfin had matched wrongly, now corrected: ").append(corrected.size)
            if (correctionFailures.isNotEmpty()) {
                append(", ${correctionFailures.size} could not be")
            }
            append(".")
            appendLine()
            // At most NAMED_LIMIT failures are named one per line; with 11 failures, 8 are named
            // and "And 3 more." follows.
            correctionFailures.take(NAMED_LIMIT).forEach { appendLine(sentence("Could not correct $it")) }
            if (correctionFailures.size > NAMED_LIMIT) {
                appendLine("And ${correctionFailures.size - NAMED_LIMIT} more.")
            }
            if (keptJellyfinIds.isNotEmpty()) {
                appendLine(
                    sentence(
                        "Jellyfin’s match kept where the one ZallaVel knew no longer exists: " +
                            listed(keptJellyfinIds),
                    ),
                )
            }
            if (knownOnlyToJellyfin.isNotEmpty()) {
                appendLine(
                    sentence(
                        "${knownOnlyToJellyfin.size} titles are matched by Jellyfin alone: " +
                            listed(knownOnlyToJellyfin),
                    ),
                )
            }
        }.trim()

    /**
     * The same account, stated the way the switch screen shows it.
     */
    val highlights: List<SwitchHighlight>
        get() = buildList {
            plexFailure?.let {
                add(
                    SwitchHighlight(
                        title = "What you watched stayed in Plex",
                        detail = "Plex could not be read, so nothing was copied: $it",
                        tone = SwitchHighlight.Tone.ATTENTION,
                    ),
                )
            } ?: run {
                add(
                    SwitchHighlight.watchedCopied(
                        server = "Jellyfin",
                        movies = movies.marked + movies.alreadyPlayed,
                        ofMovies = movies.watched,
                        episodes = episodes.marked + episodes.alreadyPlayed,
                        ofEpisodes = episodes.watched,
                    ),
                )
                // The places you had stopped in Plex, carried to Jellyfin.
                add(SwitchHighlight.placesCarried("Jellyfin", positions.moved, positions.alreadyThere))
                add(SwitchHighlight.membersFollow)
                // Unlike the text summary, places that could not be carried are added into the
                // same totals as watched titles, so one heading covers both.
                val unmatched = movies.unmatched + episodes.unmatched + positions.unmatched
                val refused = movies.failed + episodes.failed + positions.failed
                val missed = unmatched + episodes.partlyWatched + refused
                if (missed > 0) {
                    // Each reason only appears when it happened.
                    val reasons = listOfNotNull(
                        unmatched.takeIf { it > 0 }?.let { "$it with no matching file in Jellyfin" },
                        episodes.partlyWatched
                            .takeIf { it > 0 }?.let { "$it partly watched multi-episode files" },
                        refused.takeIf { it > 0 }?.let { "$it Jellyfin refused" },
                    )
                    // The singular is used only for exactly one; zero cannot reach here because
                    // missed must be positive.
                    add(
                        SwitchHighlight(
                            title = "$missed watched ${if (missed == 1) "title or place" else "titles and places"} not carried over",
                            detail = reasons.joinToString(", "),
                            tone = SwitchHighlight.Tone.ATTENTION,
                        ),
                    )
                }
            }
            if (corrected.isNotEmpty()) {
                add(
                    SwitchHighlight(
                        title = "Titles Jellyfin had matched wrongly are fixed",
                        detail = "${corrected.size} ${if (corrected.size == 1) "title" else "titles"} corrected",
                        tone = SwitchHighlight.Tone.DONE,
                    ),
                )
            }
            // The detail points to the summary, which names up to NAMED_LIMIT of these titles.
            if (correctionFailures.isNotEmpty()) {
                add(
                    SwitchHighlight(
                        title = "${correctionFailures.size} ${if (correctionFailures.size == 1) "title" else "titles"} Jellyfin matched wrongly could not be fixed",
                        detail = "Details says why",
                        tone = SwitchHighlight.Tone.ATTENTION,
                    ),
                )
            }
        }

    /**
     * sentence treats empty text as already ending, so it returns it unchanged instead of a lone
     * full stop.
     */
    companion object {
        /** How many titles the report names before it says there are more. */
        private const val NAMED_LIMIT = 8

        /** Adds a full stop unless the text already ends in one (or in ! ? …). */
        fun sentence(text: String): String =
            if (text.lastOrNull()?.let { it in ".!?…" } != false) text else "$text."

        /**
         * The first few names, followed by an ellipsis when there are more.
         */
        private fun listed(names: List<String>): String =
            names.take(NAMED_LIMIT).joinToString(", ") +
                if (names.size > NAMED_LIMIT) ", …" else ""
    }
}

package ai.zallavel.core.media.jellyfin

import java.text.NumberFormat

/**
 * One receipt line for the server switch confirmation, with the tone
 * that colors its icon.
 */
data class SwitchHighlight(
    val title: String,
    val detail: String? = null,
    val tone: Tone,
) {
    /**
     * raw is the string form of the tone, kept separate from the enum name.
     */
    enum class Tone(val raw: String) { DONE("done"), ATTENTION("attention") }

    /**
     * formatted uses the default locale at call time, so grouping separators follow the device
     * setting.
     */
    companion object {
        /** Count grouped per the default locale. */
        internal fun formatted(n: Int): String = NumberFormat.getIntegerInstance().format(n)

        /** The watched-state receipt line. */
        fun watchedCopied(server: String, movies: Int, ofMovies: Int, episodes: Int, ofEpisodes: Int) =
            SwitchHighlight(
                title = "What you watched is in $server",
                detail = "${formatted(movies)} of ${formatted(ofMovies)} movies, " +
                    "${formatted(episodes)} of ${formatted(ofEpisodes)} episodes",
                tone = Tone.DONE,
            )

        /**
         * The progress receipt line; the "already further along" count
         * only appears when that bucket is nonzero.
         */
        fun placesCarried(server: String, moved: Int, alreadyThere: Int): SwitchHighlight {
            // Only exactly 1 takes the singular: 0 gives "0 places", 1 gives "1 place", 1200 gives
            // "1,200 places" under an English locale.
            val places = "${formatted(moved)} place${if (moved == 1) "" else "s"} carried over"
            // With moved 3 and alreadyThere 2 the detail reads "3 places carried over, 2 already
            // further along in" the server; with alreadyThere 0 it stops after "carried over".
            return SwitchHighlight(
                title = "You pick up where you left off",
                detail = if (alreadyThere > 0)
                    "$places, ${formatted(alreadyThere)} already further along in $server"
                else places,
                tone = Tone.DONE,
            )
        }

        /** The sign-in receipt line for members. */
        val membersFollow = SwitchHighlight(
            title = "Members pick up where they left off too",
            detail = "Each member’s places move to their own Jellyfin user when they sign in",
            tone = Tone.DONE,
        )
    }
}

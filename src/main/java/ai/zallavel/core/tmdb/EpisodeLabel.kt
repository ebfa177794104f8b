package ai.zallavel.core.tmdb

/**
 * Turns the stored episode tags ("S03E01", the form keys and file names use) into the labels the
 * user sees: compact "S3E1" on screen, "Season 3, Episode 1" where the text is read out or sent in
 * a message. A tag that does not parse is shown as it is, so a label never loses information.
 */
object EpisodeLabel {
    /** One SxxEyy token; the word boundaries keep "S01E01" inside "XS01E01Y" from matching. */
    private val TAG = Regex("""\b[Ss](\d{1,4})[Ee](\d{1,4})\b""")

    /** Compact label from season and episode numbers, e.g. 3, 1 gives "S3E1". */
    fun display(season: Int, episode: Int): String = "S${season}E${episode}"

    /** Compact label for a tag, e.g. "S03E01" gives "S3E1"; an unparsable tag comes back as is. */
    fun display(tag: String): String =
        parse(tag)?.let { (season, episode) -> display(season, episode) } ?: tag

    /** Spoken label for a tag, e.g. "S03E01" gives "Season 3, Episode 1"; an unparsable tag comes back as is. */
    fun spoken(tag: String): String =
        parse(tag)?.let { (season, episode) -> "Season $season, Episode $episode" } ?: tag

    /** Rewrites every SxxEyy token inside a text (a renamed file's title) to its compact label. */
    fun displayTags(text: String): String =
        TAG.replace(text) { match ->
            display(match.groupValues[1].toInt(), match.groupValues[2].toInt())
        }

    /** Season and episode of a whole tag, or null when the tag is not exactly one SxxEyy token. */
    private fun parse(tag: String): Pair<Int, Int>? {
        // Trimming lets " S03E01 " parse. matchEntire means "S03E01 Pilot" is not a tag, so it is
        // shown as is.
        val match = TAG.matchEntire(tag.trim()) ?: return null
        // Leading zeros fall away here, so "S03E01" gives 3 and 1. At most four digits, so toInt
        // cannot overflow.
        return match.groupValues[1].toInt() to match.groupValues[2].toInt()
    }
}

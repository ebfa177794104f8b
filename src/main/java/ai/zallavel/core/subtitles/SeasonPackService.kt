package ai.zallavel.core.subtitles

/**
 * Reads series, season and episode from an episode file's name, as the library and season packs
 * name them ("Show Name - S01E02 - Title.mkv", "Show.Name.S01E02.1080p.WEB.mkv", "Show 1x02.mkv").
 */
object SeasonPackService {
    data class PackName(val series: String, val season: Int, val episode: Int)

    /**
     * The lazy first group stops at the first SxxEyy token. "Show.Name.S01E02.1080p.WEB.mkv" gives
     * the title "Show.Name", season 1 and episode 2. The \b keeps an S inside a word from starting
     * a token.
     */
    private val seasonEpisode = Regex("""^(.*?)[\s._\-\[(]*\b[Ss](\d{1,2})[\s._-]?[Ee](\d{1,4})""")
    private val crossed = Regex("""^(.*?)[\s._\-\[(]*\b(\d{1,2})x(\d{2,3})\b""")
    private val trailingYear = Regex("""\s*\(?(19|20)\d{2}\)?$""")

    /** The parsed name, or null when it carries no season and episode or no series title. */
    fun parsePackName(name: String): PackName? {
        /**
         * The "1x02" form is tried only when the name has no SxxEyy token.
         */
        val match = seasonEpisode.find(name) ?: crossed.find(name) ?: return null
        val spaced = match.groupValues[1]
            .replace('.', ' ').replace('_', ' ')
            .replace(Regex("""\s+"""), " ")
            .trim(' ', '-', '[', '(')
        // A year after the title is dropped, unless the year is the whole title ("1923").
        val series = spaced.replace(trailingYear, "").trim().ifEmpty { spaced }
        /**
         * Reached when the token opens the name, e.g. "S01E02.mkv".
         */
        if (series.isEmpty()) return null
        val season = match.groupValues[2].toIntOrNull() ?: return null
        val episode = match.groupValues[3].toIntOrNull() ?: return null
        return PackName(series, season, episode)
    }
}

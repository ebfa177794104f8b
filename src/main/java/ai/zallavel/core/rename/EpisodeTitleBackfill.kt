package ai.zallavel.core.rename

import java.io.File
import java.util.regex.Pattern

/**
 * Picks out renamed episode files whose name carries no episode title, so a title can
 * be looked up for them.
 */
object EpisodeTitleBackfill {

    /** A bare episode name: "Show - S01E07". */
    private val pattern = Pattern.compile(
        "^(.+) - S(\\d{1,4})E(\\d{1,4})$",
        Pattern.UNICODE_CHARACTER_CLASS,
    )

    data class Candidate(
        val url: File,      // the renamed file on disk
        val show: String,
        val season: Int,
        val episode: Int,
    )

    /** Reads show, season and episode from a bare episode name, or null when [from] is not one. */
    fun candidate(from: File): Candidate? {
        val base = from.swiftBaseName
        val m = pattern.matcher(base)
        // The pattern is anchored at both ends, so find() matches only the whole name; the group
        // count is fixed at three by the pattern.
        if (!m.find() || m.groupCount() != 3) return null
        // A show part that is only spaces, as in "  - S01E07", trims to empty and is rejected.
        val show = m.group(1)?.swiftTrimmingWhitespaces()
        if (show.isNullOrEmpty()) return null
        // Up to four digits always fit in an Int, so toIntOrNull fails only on a missing group.
        val season = m.group(2)?.toIntOrNull() ?: return null
        val episode = m.group(3)?.toIntOrNull() ?: return null
        return Candidate(from, show, season, episode)
    }

    /** At most [limit] candidates, one per show (ignoring case), season and episode. */
    fun candidates(urls: List<File>, limit: Int = 50): List<Candidate> {
        val seen = HashSet<String>()
        val out = ArrayList<Candidate>()
        for (url in urls) {
            val c = candidate(url) ?: continue
            // "Show - S01E07" and "show - S1E7" give the same key "show|1|7", so only the first is
            // kept.
            val key = c.show.lowercase() + "|" + c.season + "|" + c.episode
            if (!seen.add(key)) continue
            out.add(c)
            // The limit is checked after adding, so a limit of zero or less still returns one
            // candidate.
            if (out.size >= limit) break
        }
        return out
    }

    /** A title is worth reporting unless it is blank or generic. */
    fun isWorthReporting(title: String?): Boolean {
        // A title of only spaces or newlines counts as blank.
        val t = title?.swiftTrimmingWhitespacesAndNewlines()
        if (t.isNullOrEmpty()) return false
        return !AppRenamerEngineStatics.isGenericEpisodeTitle(t)
    }
}

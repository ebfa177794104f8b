package ai.zallavel.core.rename

import java.util.regex.Pattern

/**
 * Bidirectional containment matching and release-suffix heuristics.
 */
object WatchlistBypassMatch {
    /** Minimum length for the containment rescue. */
    const val CONTAINMENT_MIN_LENGTH = 12

    /** Exact equality OR the shorter name is contained within the longer one. */
    fun namesMatch(name: String, sourceTitle: String): Boolean {
        if (name == sourceTitle) return true
        // Ties keep name as the shorter side; either way containment is tested in one direction
        // only.
        val (shorter, longer) = if (graphemeCount(name) <= graphemeCount(sourceTitle)) {
            name to sourceTitle
        } else {
            sourceTitle to name
        }
        // Length floor + ratio guard so one-word/short names can't ride along via
        // containment.
        val shorterCount = graphemeCount(shorter)
        // Names under 12 graphemes only ever match by exact equality.
        if (shorterCount < CONTAINMENT_MIN_LENGTH) return false
        // The shorter name must be at least 70% of the longer, e.g. 14 graphemes pass against 20
        // (140 >= 140) but fail against 21.
        if (shorterCount * 10 < graphemeCount(longer) * 7) return false
        if (!longer.contains(shorter)) return false
        // Require some real title word in the containment. If every word is a
        // release token, don't match.
        val words = shorter.split(Regex("[^\\p{L}\\p{N}]+")).filter { it.isNotEmpty() }
        // Words with digits or of one letter never count, so "S01 1080p" alone cannot match.
        return words.any { word ->
            word.length >= 2 && word.all(Char::isLetter) && word !in releaseWords
        }
    }

    /** Release tokens that don't count as title words. */
    val releaseWords: Set<String> = setOf(
        "web", "dl", "webrip", "bluray", "bdrip", "brrip", "hdtv", "dvdrip", "remux", "hdr",
        "hevc", "uhd", "aac", "ddp", "dts", "atmos", "proper", "repack", "internal", "multi",
        "dual", "audio", "complete", "amzn", "nf", "dsnp", "hmax", "atvp", "season", "episode",
        "mkv", "mp4", "avi"
    )

    private val releaseSuffix = Pattern.compile(
        "^(?:" +
            "\\d{1,4}(?:\\b|x\\d)" +
            "|s\\d{1,2}(?:e\\d{1,4})?\\b" +
            "|(?:e|ep)\\s?\\d{1,4}\\b" +
            "|-\\s*\\d" +
            "|(?:\\d{3,4}p|4k|uhd|web|web-dl|webrip|bluray|blu-ray|bdrip|brrip|hdtv|dvdrip|" +
            "remux|hdr|x264|x265|h264|hevc|complete|multi|dual|proper|repack)\\b" +
            ")",
        Pattern.UNICODE_CHARACTER_CLASS
    ).toRegex()

    /** After a title prefix, only whitespace then a release token = same title's release. */
    fun titleSuffixIsRelease(afterPrefix: String): Boolean {
        // Empty or all-space remainders count as the same title.
        if (afterPrefix.isEmpty()) return true
        // A non-space right after the prefix means the prefix ended mid-word or on punctuation,
        // e.g. "Heroes" after "Hero".
        if (afterPrefix.first() != ' ') return false // word char directly after prefix = different title
        val rest = afterPrefix.trimStart(' ')
        return rest.isEmpty() || releaseSuffix.containsMatchIn(rest)
    }
}

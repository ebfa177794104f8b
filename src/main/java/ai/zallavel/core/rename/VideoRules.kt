package ai.zallavel.core.rename

/** Video file detection + the season/episode regex used by rename matching. */
object VideoRules {
    private val videoExtensions = setOf(
        "mkv", "mp4", "m4v", "ts", "avi", "wmv", "m2ts", "mpg", "mpeg", "webm"
    )

    /** Video extensions picked up by a library scan (superset, incl. mov). */
    val libraryVideoExtensions: Set<String> = videoExtensions + "mov"

    /**
     * Group 1 is the season and group 2 the episode, each 1 to 4 digits, e.g. "S01E02" gives 1 and
     * 2.
     */
    const val SEASON_EPISODE: String = """S(\d{1,4})E(\d{1,4})"""

    fun isVideoFile(filename: String): Boolean {
        val ext = pathExtension(filename).lowercase()
        return ext in videoExtensions
    }

    /** Extension of the final path component ("" if none). */
    internal fun pathExtension(filename: String): String {
        // Trailing slashes are stripped first, so "dir/clip.mkv/" still yields "mkv".
        val last = filename.trimEnd('/').substringAfterLast('/')
        val dot = last.lastIndexOf('.')
        // A leading dot (".hidden") or trailing dot ("movie.") yields "", so dotfiles never count
        // as video.
        return if (dot <= 0 || dot == last.length - 1) "" else last.substring(dot + 1)
    }
}

package ai.zallavel.core.arr

/**
 * Decides whether an arr grab corresponds to a media file that is actually on disk.
 *
 * The checks are fail-shut: whenever a match between a release name and an on-disk file name
 * can't be shown, the answer is `false`.
 */
object PlacementWitness {

    /**
     * Both fields are nullable; a grab with no downloadId is skipped by placedDownloadIds, and a
     * null sourceTitle never matches.
     */
    data class Grab(
        /** The arr's `sourceTitle` for this grab — its raw release name. */
        val sourceTitle: String?,
        /** The arr's `downloadId` for this grab. */
        val downloadId: String?,
    )

    /**
     * True iff [sourceTitle] and [fileName] name the same release — i.e. one normalized name
     * (file extension removed) contains the other, or they're the same film at the same quality
     * ([sameFilmAndQuality]). Names are compared lowercased, with every run of characters that are
     * neither letters nor digits replaced by a single space. An empty name on either side never
     * matches.
     */
    fun isSameRelease(sourceTitle: String?, fileName: String): Boolean {
        /**
         * The raw sourceTitle keeps its extension-like suffix; only the file name has its
         * extension stripped, so "Movie.2010.mkv" as a file matches "Movie 2010" as a title.
         */
        val source = normalized(sourceTitle ?: "")
        val name = normalized(fileName.deletingPathExtension())
        /**
         * Without this guard an empty name would be contained in every source and match
         * everything.
         */
        if (source.isEmpty() || name.isEmpty()) return false
        return source.contains(name) ||
            name.contains(source) ||
            sameFilmAndQuality(sourceTitle ?: "", fileName)
    }

    /**
     * Whether two release names denote the **same film at the same quality**: neither carries an
     * episode token (`s01`, `s01e02`, `1x02`), both have a year token after at least one title token,
     * the tokens up to and including the year are identical, both carry the same resolution token
     * (`480p`, `720p`, `1080p`, `2160p`, `4k`), and, when both end in a `-GROUP` release-group tag,
     * those tags agree. Anything else returns `false`.
     */
    fun sameFilmAndQuality(a: String, b: String): Boolean {
        val ta = normalized(a.deletingPathExtension()).split(" ").filter { it.isNotEmpty() }
        val tb = normalized(b.deletingPathExtension()).split(" ").filter { it.isNotEmpty() }
        // Anchored so only whole tokens count: "s01e02" and "1x02" are episodic, but "s01x" or
        // "2x" are not.
        val isEpisodic = Regex("^s\\d{1,2}(e\\d{1,3})?$|^\\d{1,2}x\\d{2}$")
        // Any episode token on either side rules out the film rule, since two episodes of one show
        // share title, year and quality.
        if (ta.any { isEpisodic.containsMatchIn(it) } || tb.any { isEpisodic.containsMatchIn(it) }) return false
        val isYear = Regex("^(19|20)\\d{2}$")
        val ya = ta.indexOfFirst { isYear.containsMatchIn(it) }
        val yb = tb.indexOfFirst { isYear.containsMatchIn(it) }
        // The year must sit after at least one title token (index > 0), so a name that starts with
        // "2010" is rejected; the prefix check compares title plus year, e.g. "heat 1995" on both
        // sides.
        if (ya <= 0 || yb <= 0 || ta.subList(0, ya + 1) != tb.subList(0, yb + 1)) return false
        val qualityTokens = listOf("720p", "1080p", "2160p", "4k", "480p")
        // The first quality token wins; a name with no listed resolution fails shut.
        val qa = ta.firstOrNull { it in qualityTokens } ?: return false
        val qb = tb.firstOrNull { it in qualityTokens } ?: return false
        if (qa != qb) return false
        val ga = group(a)
        val gb = group(b)
        // A group tag missing on either side doesn't block the match; only two differing tags do.
        return ga == null || gb == null || ga == gb
    }

    // The release-group tag after the last '-', lowercased and reduced to letters and digits;
    // null when there's no dash or the tag isn't 3–12 characters long.
    private fun group(raw: String): String? {
        val dash = raw.lastIndexOf('-')
        if (dash < 0) return null
        // For "Heat.1995.1080p-FGT.mkv" this gives "fgt"; a dash inside the title yields a long
        // tail that the length bound usually discards.
        val g = raw.substring(dash + 1).deletingPathExtension().lowercase().filter { it.isLetterOrDigit() }
        return g.takeIf { it.length in 3..12 }
    }

    /**
     * Of [grabs], the set of uppercased **download ids** that are in [wanted] and whose source title
     * matches at least one entry of [placedFileNames] (per [isSameRelease]).
     */
    fun placedDownloadIds(
        grabs: List<Grab>,
        placedFileNames: List<String>,
        wanted: Set<String>,
    ): Set<String> {
        val out = mutableSetOf<String>()
        for (g in grabs) {
            val id = g.downloadId?.uppercase() ?: continue
            // The id check comes before the file scan, so ids outside wanted or already found skip
            // the costly isSameRelease loop.
            if (id !in wanted || id in out) continue
            if (placedFileNames.any { isSameRelease(g.sourceTitle, it) }) {
                out += id
            }
        }
        return out
    }

    // MARK: - helpers

    private fun normalized(s: String): String =
        s.lowercase()
            .split(Regex("[^\\p{L}\\p{N}]+"))
            .filter { it.isNotEmpty() }
            .joinToString(" ")

    private fun String.deletingPathExtension(): String {
        val slash = maxOf(lastIndexOf('/'), lastIndexOf('\\'))
        val dot = lastIndexOf('.')
        // dot > slash + 1 keeps leading-dot names such as ".hidden" or "dir/.hidden" whole, and
        // ignores dots in directory names.
        return if (dot > slash + 1) substring(0, dot) else this
    }
}

package ai.zallavel.core.rename

import java.io.File
import java.util.Locale

/**
 * Refuse to file an episode or film whose identity the library already holds under a different name.
 */
object SameTitleInLibrary {
    /**
     * The negative lookahead stops a longer digit run from being split, so S01E1234 never matches
     * as episode 123.
     */
    private val episodeTag = Regex("""S(\d{1,4})E(\d{1,4})([A-Za-z]?)(?![0-9])""", RegexOption.IGNORE_CASE)
    private val filmTag = Regex("""^(.+?) \((\d{4})\)""")

    /**
     * The identity a filename carries: `1x3L` for an episode, `film:title year` for a film. Null when the name
     * carries neither.
     */
    fun key(name: String): String? {
        // An episode tag wins over a film tag when a name carries both.
        episodeTag.find(name)?.let { m ->
            val season = m.groupValues[1].toIntOrNull() ?: return@let
            val episode = m.groupValues[2].toIntOrNull() ?: return@let
            // Leading zeros drop through the Int parse and the letter suffix is uppercased, so
            // S01E03a and s1e3A both give 1x3A.
            return "${season}x${episode}${m.groupValues[3].uppercase()}"
        }
        filmTag.find(name)?.let { m ->
            return "film:${m.groupValues[1].lowercase()} ${m.groupValues[2]}"
        }
        return null
    }

    /**
     * The existing, non-empty file already holding this identity, or null. Only library video files count.
     */
    fun existingFile(directory: File?, destinationName: String, source: File): File? {
        val wanted = key(destinationName) ?: return null
        val names = directory?.list() ?: return null
        // The file being renamed does not conflict with itself.
        val sourcePath = source.absoluteFile.normalize()
        // Sorting makes the returned file the same on every run when several names share the
        // identity.
        for (name in names.sorted()) {
            if (name == destinationName || name.startsWith(".")) {
                continue
            }
            if (name.substringAfterLast('.', "").lowercase() !in VideoRules.libraryVideoExtensions) {
                continue
            }
            if (key(name) != wanted) {
                continue
            }
            val existing = File(directory, name)
            if (existing.absoluteFile.normalize() == sourcePath) {
                continue
            }
            // Empty files are passed over and the scan continues, so a zero-length placeholder
            // never blocks a rename.
            if (existing.length() > 0) {
                return existing
            }
        }
        return null
    }
}

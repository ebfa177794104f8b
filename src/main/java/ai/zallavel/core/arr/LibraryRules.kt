package ai.zallavel.core.arr

import java.io.File
import java.util.Locale
import org.json.JSONObject

/**
 * The media library's shared rules, read from the bundled
 * `library-release-markers.json`.
 *
 * Reading it fails SAFE: an asset missing from the build yields [shared] == null,
 * and callers must then match nothing - nothing is ever deleted or hidden on a guess.
 */
class LibraryRules private constructor(
    /** The file extensions the library groups, lowercased, dot included. */
    val mediaExtensions: Set<String>,
    /** The compiled release-name markers. */
    private val releaseMarkers: List<Regex>,
    /** The compiled episode-file tag; capture group 1 is the season, 2 the episode. */
    private val episodeTag: Regex,
) {
    /** Whether [file] is a grouped media file, by extension. */
    fun isMedia(file: File): Boolean =
        "." + file.extension.lowercase() in mediaExtensions

    /** Whether the file name is a release name to clean up. Only the name
     *  without its extension is scanned. */
    fun carriesReleaseName(file: File): Boolean {
        // The extension is dropped so a marker can never match text in the extension alone.
        val stem = file.nameWithoutExtension
        return releaseMarkers.any { it.containsMatchIn(stem) }
    }

    /** The episode tag (`SxxEyy`) of a file name, or null. */
    fun episodeTag(name: String): String? {
        val m = episodeTag.find(name) ?: return null
        // Both groups must parse as integers; a tag whose groups are missing or non-numeric counts
        // as no tag rather than a partial one.
        val season = m.groupValues.getOrNull(1)?.toIntOrNull() ?: return null
        val episode = m.groupValues.getOrNull(2)?.toIntOrNull() ?: return null
        // Zero-padded to two digits with the root locale, so "s1e5" and "S01E05" both give
        // "S01E05" whatever the device locale.
        return "S%02dE%02d".format(Locale.ROOT, season, episode)
    }

    companion object {
        const val RESOURCE = "library-release-markers.json"

        /**
         * The shared instance, read once from the bundled JSON; null when the
         * asset is missing or invalid (the safety path - callers must treat that as
         * "recognize NOTHING" and abort).
         */
        val shared: LibraryRules? by lazy {
            // Read once per process; a missing resource makes the whole chain null, which is the
            // fail-safe result.
            LibraryRules::class.java.classLoader
                .getResourceAsStream(RESOURCE)
                ?.use { parse(it.readBytes().decodeToString()) }
        }

        /** Parse the JSON text; null on any structural problem (fail safe). */
        fun parse(json: String): LibraryRules? = try {
            val root = JSONObject(json)
            val ext = root.optJSONArray("mediaExtensions")
            val markers = root.optJSONArray("releaseMarkers")
            val tag = root.optString("episodeTag")
            // Any missing or empty key rejects the whole file, so rules are never built from a
            // partial config.
            if (ext == null || ext.length() == 0 || markers == null || markers.length() == 0 || tag.isEmpty()) {
                null
            } else {
                // Lowercased here because isMedia compares a lowercased extension; entries must
                // already carry the leading dot.
                val extensions = (0 until ext.length()).map { ext.getString(it).lowercase() }.toSet()
                val compiled = (0 until markers.length()).map { i ->
                    val m = markers.getJSONObject(i)
                    val options = if (m.optBoolean("ignoreCase", false)) {
                        setOf(RegexOption.IGNORE_CASE)
                    } else {
                        emptySet()
                    }
                    // A bad pattern throws here and the catch below turns the whole parse into
                    // null.
                    Regex(m.getString("pattern"), options)
                }
                LibraryRules(extensions, compiled, Regex(tag))
            }
        } catch (e: Exception) {
            null
        }
    }
}

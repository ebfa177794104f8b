package ai.zallavel.core.arr

import java.io.File
import java.util.Locale

/** Decisions about *where inside Sonarr* a series lives. */
object SonarrSeriesPath {

    /** The root folder and full series path to hand Sonarr. */
    data class Placement(val root: String, val path: String)

    /** Where to place a new series in Sonarr's own library, or `null` to let
     *  Sonarr decide. Only a title that files into its own show folder, with a
     *  [destination] that is one of [sonarrRoots], gets a `<root>/<Title>` path.
     *
     *  [otherDestination] — another Sonarr root the title may already live
     *  under. It replaces [destination] only when the title's existing folder
     *  is found under it. */
    fun library(
        title: String,
        isAnime: Boolean,
        destination: String?,
        filesIntoShowFolders: Boolean,
        sonarrRoots: List<String>,
        otherDestination: String? = null
    ): Placement? {
        if (!filesIntoShowFolders || destination.isNullOrEmpty()) return null
        // Only ever steer into a root Sonarr itself manages.
        var wanted = trimmed(destination)
        /**
         * Roots compare after trailing separators are dropped, so "/tv/" and "/tv" match; any
         * other spelling difference means no placement.
         */
        if (sonarrRoots.none { trimmed(it) == wanted }) return null
        val folderName = title.sanitizedForFilename()
        if (folderName.isEmpty()) return null
        // If the title's existing folder sits under the other Sonarr root, keep it there.
        val other = otherDestination?.let { trimmed(it) }
        if (!other.isNullOrEmpty() && other != wanted && sonarrRoots.any { trimmed(it) == other }) {
            // Only the two candidate roots are searched; the folder counts as found under other
            // only when the returned root's path equals File(other).path exactly.
            val existing = ExistingShowFolder.root(folderName, listOf(File(wanted), File(other)))
            if (existing?.path == File(other).path) wanted = other
        }
        /**
         * Returns the root as Sonarr lists it, trailing slash included, while the series path is
         * built from the trimmed form.
         */
        val root = sonarrRoots.firstOrNull { trimmed(it) == wanted } ?: return null
        return Placement(root, join(wanted, folderName))
    }

    /** The root to use when [defaultRoot] belongs to the other kind of title:
     *  the first of [sonarrRoots] that doesn't, or null when none fits. With no
     *  usable [otherDestination], a root named "anime" is the other kind for a
     *  non-anime title. */
    fun fallbackRoot(
        defaultRoot: String,
        isAnime: Boolean,
        otherDestination: String?,
        sonarrRoots: List<String>
    ): String? {
        val other = otherDestination?.let { trimmed(it) }?.takeIf { it.isNotEmpty() }
        fun belongsToOtherKind(root: String): Boolean {
            if (other != null) return trimmed(root) == other
            // Case-insensitive substring test on the last component only, so "/data/Anime Shows"
            // counts but "/anime/tv" does not.
            val saysAnime = lastComponent(trimmed(root)).lowercase(Locale.ROOT).contains("anime")
            // An anime title never treats a root as the other kind on name alone.
            return if (isAnime) false else saysAnime
        }
        if (!belongsToOtherKind(defaultRoot)) return defaultRoot
        return sonarrRoots.firstOrNull { !belongsToOtherKind(it) }
    }

    /** Normalize a path for root comparison: drop trailing slashes. */
    fun trimmed(path: String): String {
        var p = path
        // Stops at length 1 so a bare "/" survives as the filesystem root.
        while (p.length > 1 && (p.endsWith("/") || p.endsWith("\\"))) p = p.dropLast(1)
        return p
    }

    /** Last path component, separator-agnostic. */
    fun lastComponent(path: String): String =
        trimmed(path).substringAfterLast('/').substringAfterLast('\\')

    /** Join a root and a name with a single separator matching the root's style. */
    fun join(root: String, name: String): String {
        val r = trimmed(root)
        // Only a lone "/" or "\" still ends with a separator after trimming; join("/", "Show")
        // gives "/Show".
        val sep = if (r.endsWith("/") || r.endsWith("\\")) ""
                  else if (r.contains('\\') && !r.contains('/')) "\\" else "/"
        return r + sep + name
    }
}

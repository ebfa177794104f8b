/*
 * Rewrites path strings into one normalized form, then compares or tests containment on those
 * forms.
 */
package ai.zallavel.core.arr

object ArrPaths {
    /**
     * Backslashes become slashes, and drive-letter or "//" paths are lowercased, so "C:\Data\"
     * gives "c:/data".
     */
    fun normalized(path: String): String = path.replace('\\', '/')
        .let {
            // Trailing slashes go, but a lone root "/" is kept.
            var trimmed = it
            while (trimmed.length > 1 && trimmed.endsWith("/")) trimmed = trimmed.dropLast(1)
            trimmed
        }
        .let { normalized ->
            if (normalized.length >= 2 && normalized[1] == ':' || normalized.startsWith("//")) normalized.lowercase()
            else normalized
        }

    fun isWithin(path: String, folder: String): Boolean {
        val item = normalized(path)
        val root = normalized(folder)
        if (root.isEmpty()) return false
        // The added slash keeps "/data/tv" from matching "/data/tvshows".
        val base = if (root.endsWith("/")) root else "$root/"
        return item == root || item.startsWith(base)
    }

    fun same(a: String, b: String): Boolean = normalized(a) == normalized(b)
}

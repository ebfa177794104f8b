package ai.zallavel.core.rename

import java.io.File
import java.io.IOException
import java.nio.file.Files

/**
 * Detects the metadata files a folder can collect — `Thumbs.db`, `desktop.ini`,
 * dot files and hidden files — and removes the folder outright when nothing
 * else remains.
 *
 * It only deletes files it recognizes as such leftovers; it never empties a
 * folder holding anything else.
 */
object FolderLeftovers {

    /** Files a program wrote for itself, not files a person filmed. Case-insensitive. */
    private val names = setOf(
        "thumbs.db", "desktop.ini", "ehthumbs.db", "ehthumbs_vista.db",
    )

    /** Whether [file] is metadata an operation should step around rather than treat as media. */
    fun isLeftover(file: File): Boolean {
        // Checked first so a dot-named or hidden subfolder counts as real content and blocks
        // removal.
        if (file.isDirectory) return false
        if (file.name.startsWith(".")) return true
        if (file.name.lowercase() in names) return true
        return file.isFile && file.isHidden
    }

    /**
     * Deletes [directory] and everything in it when it holds only leftovers,
     * returning whether it did. A folder still holding a real file, or any
     * subfolder, is left untouched.
     *
     * [roots] are never removed.
     *
     * @throws IOException when the folder cannot be read or one of its files
     *   cannot be removed.
     */
    fun removeIfOnlyLeftovers(directory: File, roots: List<File>): Boolean {
        // Both sides are made absolute and normalized so a relative or "a/../b" path still matches
        // its root.
        if (roots.any { it.absoluteFile.normalize() == directory.absoluteFile.normalize() }) return false
        val contents = directory.listFiles()
            ?: throw IOException("The folder \u201c${directory.name}\u201d doesn\u2019t exist.")
        // An empty folder passes this check too, since all() is true on no elements, so it is
        // removed.
        if (!contents.all(::isLeftover)) return false
        contents.forEach { Files.delete(it.toPath()) }
        // Runs only after every leftover is gone; deleting a non-empty folder would throw.
        Files.delete(directory.toPath())
        return true
    }
}

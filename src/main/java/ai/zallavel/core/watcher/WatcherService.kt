package ai.zallavel.core.watcher

import java.io.File
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.attribute.BasicFileAttributes

/**
 * Adds [value] to this set. If the set has reached [cap] and doesn't hold [value] yet, the first tenth (at least one)
 * of its entries in iteration order is removed first.
 */
fun <T> MutableSet<T>.addEvictingOldest(value: T, cap: Int) {
    // Eviction only happens when a new value would grow the set, so re-adding an existing value
    // keeps every entry.
    if (size >= cap && value !in this) {
        val iterator = iterator()
        // With cap 25, two entries are removed. With cap 5, cap/10 is 0, so one entry is removed.
        repeat(maxOf(1, cap / 10)) {
            if (iterator.hasNext()) {
                iterator.next()
                iterator.remove()
            }
        }
    }
    add(value)
}

/** Windows / macOS metadata files that don't count when checking whether a directory tree is empty. */
private val SYSTEM_LEFTOVER_NAMES = setOf("thumbs.db", "desktop.ini", ".ds_store")

/** The entries of [directory] except [SYSTEM_LEFTOVER_NAMES] (case-insensitive), or null if it can't be listed. */
fun listKeptEntries(directory: File): List<File>? =
    directory.listFiles()?.filterNot { it.name.lowercase() in SYSTEM_LEFTOVER_NAMES }

/**
 * True when no regular file other than [SYSTEM_LEFTOVER_NAMES] lies anywhere beneath [directory]. Links are not
 * followed, entries whose attributes can't be read are ignored, and a directory that can't be listed counts as
 * non-empty.
 */
fun directoryTreeIsEmpty(directory: File): Boolean {
    // A directory that can't be listed counts as non-empty, so it is not treated as removable.
    val entries = listKeptEntries(directory) ?: return false
    return entries.all { entry ->
        val attributes = runCatching {
            Files.readAttributes(entry.toPath(), BasicFileAttributes::class.java, LinkOption.NOFOLLOW_LINKS)
        }.getOrNull()
        // Symlinks and entries with unreadable attributes count as empty. Subdirectories are
        // checked recursively.
        attributes?.isRegularFile != true && (attributes?.isDirectory != true || directoryTreeIsEmpty(entry))
    }
}

/** State key for [file]: its absolute path, lexically normalized without touching the file system. */
fun watcherStateKey(file: File): String =
    file.absoluteFile.normalize().path

package ai.zallavel.core.subtitles

import java.io.File

/**
 * Walks a library folder for the files the subtitle sweeps look at: videos, and the subtitle
 * sidecars beside them. Hidden files and folders are left out, links are not followed.
 */
object MkvLibraryScanner {
    private val videoExtensions = setOf("mkv", "mp4", "m4v", "avi")

    data class VideoFile(val file: File)

    /** A subtitle file and its path relative to the scanned root, with '/' separators. */
    data class SubtitleFile(val file: File, val relativePath: String)

    /** Every video under [root]; stops early, with what it found, once [isCancelled] says so. */
    fun findVideoFiles(root: File, isCancelled: () -> Boolean): List<VideoFile> {
        val found = mutableListOf<VideoFile>()
        walk(root, isCancelled) { file ->
            if (file.extension.lowercase() in videoExtensions) found += VideoFile(file)
        }
        return found
    }

    /** Every subtitle file under [root]. */
    fun findSubtitleFiles(root: File): List<SubtitleFile> {
        val found = mutableListOf<SubtitleFile>()
        val base = root.absoluteFile.toPath()
        walk(root, { false }) { file ->
            if (file.extension.lowercase() in SubtitleRetry.subtitleExtensions) {
                // Path components are joined with '/' whatever the platform separator is, e.g.
                // "Season 01/Show - S01E02.en.srt".
                val relative = base.relativize(file.absoluteFile.toPath()).joinToString("/")
                found += SubtitleFile(file, relative)
            }
        }
        return found
    }

    private fun walk(directory: File, isCancelled: () -> Boolean, visit: (File) -> Unit) {
        // A folder that cannot be listed gives null and is skipped without error, along with
        // everything under it.
        val entries = directory.listFiles() ?: return
        // listFiles order is unspecified, so entries are sorted by name to make every sweep walk
        // in the same order.
        for (entry in entries.sortedBy { it.name }) {
            // Checked before each entry at every depth, so a cancelled walk stops partway down a
            // subtree and keeps what it has found.
            if (isCancelled()) return
            if (entry.name.startsWith(".")) continue
            // Links are skipped, so a link back to a parent folder cannot make the walk loop.
            if (java.nio.file.Files.isSymbolicLink(entry.toPath())) continue
            if (entry.isDirectory) walk(entry, isCancelled, visit) else if (entry.isFile) visit(entry)
        }
    }
}

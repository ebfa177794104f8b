package ai.zallavel.core.arr

import ai.zallavel.core.rename.VideoRules
import java.io.File

/**
 * Looks inside a finished download on disk (the queue row's `outputPath`) to tell a disguised
 * executable from a real release. The queue only reports titles and status messages; the files
 * themselves settle whether a release is a fake.
 */
object FakeRelease {
    /**
     * Walks at most this deep below the output path, so a huge or looping folder tree cannot stall
     * a poll.
     */
    private const val MAX_DEPTH = 4

    /**
     * The name of the executable the download holds when it holds no video at all, else null. A
     * release with a real video beside a stray installer is not a fake; an unknown, missing or
     * unreadable path gives null, so nothing is removed on a guess.
     */
    fun inspect(outputPath: String?): String? {
        val files = filesAt(outputPath) ?: return null
        if (files.any { isVideo(it) }) return null
        return files.firstOrNull { ExecutableRelease.isIn(it.name) }?.name
    }

    /**
     * Whether the download holds at least one video file. An unknown or unreadable path holds
     * nothing the app can see, so the queue's own verdict stands.
     */
    fun holdsVideo(outputPath: String?): Boolean =
        filesAt(outputPath)?.any { isVideo(it) } ?: false

    private fun isVideo(file: File): Boolean =
        file.extension.lowercase() in VideoRules.libraryVideoExtensions

    /** The regular files at [outputPath] (the file itself, or every file below the folder). */
    private fun filesAt(outputPath: String?): List<File>? {
        if (outputPath.isNullOrBlank()) return null
        val root = File(outputPath)
        if (!root.exists()) return null
        if (root.isFile) return listOf(root)
        return runCatching {
            root.walkTopDown().maxDepth(MAX_DEPTH).filter { it.isFile }.toList()
        }.getOrNull()
    }
}

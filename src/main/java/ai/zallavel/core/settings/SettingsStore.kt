package ai.zallavel.core.settings

import java.io.File

/** Prompt text for the watch-folder picker. */
const val WATCH_FOLDER_PROMPT = "Select folder(s) to watch for new media"

/**
 * Additively merge user-chosen watch folders into the saved list, matching
 * duplicates by normalized absolute path so the same folder under a
 * different trailing-slash spelling is not stored twice. Empty paths are skipped.
 */
fun mergeWatchFolders(saved: List<String>, chosen: List<String>): List<String> {
    val result = saved.toMutableList()
    val seen = saved.mapTo(HashSet()) { it.watchFolderKey() }
    for (path in chosen) {
        // add returns false for a key already seen, which also drops duplicates within the chosen
        // list itself.
        if (path.isNotEmpty() && seen.add(path.watchFolderKey())) result.add(path)
    }
    return result
}

/**
 * The key is only for comparison; the path as the user chose it is what gets stored. Trimming the
 * separator makes "/media/" and "/media" equal.
 */
private fun String.watchFolderKey(): String =
    File(this).absoluteFile.normalize().path.trimEnd(File.separatorChar)

package ai.zallavel.core.rename

import ai.zallavel.core.settings.SettingsStore
import java.io.File

/**
 * Folder-access predicate used when moving renamed files. It only does path
 * math: a destination is allowed when it lies inside one of the folders the
 * settings already know about (configured target folders, watcher folders,
 * the granted-folders registry, and sort/category/rating rule folders).
 * [stopAccessingIfNeeded] does nothing.
 */
object CoordinatorFolderAccess {

    private fun standardizedPath(file: File): String {
        // Absolute path with ".", ".." and separators normalized.
        return file.absoluteFile.normalize().path
    }

    /** `path` equals `folder` or lies strictly inside it. `startsWith` on the
     * directory-separator-terminated folder path, not the folder itself, so
     * `/movies2/x` does not match a granted `/movies`. */
    fun path(path: String, isWithin: String): Boolean {
        // Only the folder side is normalized here, so callers must pass an already standardized
        // path or equal paths can fail to match.
        val folderPath = standardizedPath(File(isWithin))
        if (path == folderPath) {
            return true
        }
        val separator = File.separator
        // A folder that already ends in a separator, such as the filesystem root, gets no second
        // one, so everything under root still matches.
        val prefix = if (folderPath.endsWith(separator)) folderPath else folderPath + File.separator
        return path.startsWith(prefix)
    }

    /** Target folders of the genre-sort, movie-category and movie-rating rules. */
    private fun sortRuleFolders(settings: SettingsStore): List<String> =
        settings.genreSortRules.map { it.targetDirectory } +
            settings.movieCategoryRules.map { it.targetDirectory } +
            settings.movieRatingRules.map { it.targetDirectory }

    /**
     * True when [to] is inside any configured target folder, watcher folder,
     * explicitly granted folder, or sort/category/rating-rule folder. Empty
     * folder entries are ignored. [checkOnly] does not change the result.
     */
    fun hasAccess(settings: SettingsStore, to: File, checkOnly: Boolean = false): Boolean {
        // Normalizing here lets "a/../b" and "b" compare equal against the folder lists.
        val p = standardizedPath(to)

        val configuredTargets = listOfNotNull(
            settings.moviesTargetFolder,
            settings.seriesTargetFolder,
            settings.animeTargetFolder,
            settings.newMovieRuleTargetFolder,
        ).filter { it.isNotEmpty() } + settings.watcherFolders.filter { it.isNotEmpty() }
        // Checks stop at the first match, so configured targets win before the granted registry is
        // read.
        if (configuredTargets.any { path(p, it) }) {
            return true
        }

        val granted = settings.grantedFolders.filter { it.isNotEmpty() }
        if (granted.any { path(p, it) }) {
            return true
        }

        val sortRuleFolders = sortRuleFolders(settings).filter { it.isNotEmpty() }
        return sortRuleFolders.any { path(p, it) }
    }

    /** No-op: there is no access handle to release. */
    fun stopAccessingIfNeeded(@Suppress("UNUSED_PARAMETER") settings: SettingsStore, @Suppress("UNUSED_PARAMETER") to: File) {
    }

    /**
     * Adds the normalized path of [url] to the granted folders, unless it is
     * already covered by a folder the app has access to.
     */
    fun addGrantedFolder(settings: SettingsStore, url: File) {
        val path = standardizedPath(url)
        // A path already covered by a configured, watcher, granted or rule folder is not stored
        // again, so nested duplicates never enter the registry.
        if (hasAccess(settings, File(path), checkOnly = true)) {
            return
        }
        settings.grantedFolders = settings.grantedFolders + path
    }

    /** Removes every granted folder that contains or equals [matching]. */
    fun removeGrantedFolder(settings: SettingsStore, matching: File) {
        val p = standardizedPath(matching)
        // Arguments are swapped relative to hasAccess: this drops granted entries lying inside or
        // equal to the given path, not ones containing it.
        settings.grantedFolders = settings.grantedFolders.filterNot { path(p, it) }
    }
}

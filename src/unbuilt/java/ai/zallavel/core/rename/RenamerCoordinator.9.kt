package ai.zallavel.core.rename

import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.pipeline.OriginalLanguagePolicy
import ai.zallavel.core.settings.MatchInfo
import ai.zallavel.core.settings.SettingsStore
import ai.zallavel.core.tmdb.TMDBSearchResult
import java.io.File
import java.util.Locale
import java.util.TreeSet

class RenamerCoordinator(
  private val settings: SettingsStore,
  folderAccessPicker: FolderAccessPicker? = null,
) {
  private val folderAccessPicker: FolderAccessPicker? = folderAccessPicker

  /**
   * Returns true only when a write probe succeeds on an existing ancestor or a folder is chosen;
   * returns false only when no folder is selected.
   */
  private suspend fun getWriteAccess(directoryURL: File): Boolean {
    // Walk up to the nearest existing directory
    var pathToCheck = directoryURL.absoluteFile
    // Stops at the filesystem root, since parentFile is null there, so pathToCheck may still be
    // missing if no ancestor exists.
    while (!pathToCheck.exists() || !pathToCheck.isDirectory) {
      val parent = pathToCheck.parentFile ?: break
      pathToCheck = parent
    }

    if (CoordinatorFolderAccess.hasAccess(settings, pathToCheck, requireWrite = true)) {
      AppLogger.info("Found existing bookmark for ${pathToCheck.path}. Verifying write access...")
      // Access is checked a second time without requiring write, and the result is released
      // through stopAccessingIfNeeded once the probe finishes.
      val accessStarted = CoordinatorFolderAccess.hasAccess(settings, pathToCheck, requireWrite = false)
      if (accessStarted) {
        // A stored grant alone is not trusted; a failed write probe removes it so a fresh folder
        // is requested below.
        val canWrite = WriteProbe.canWrite(pathToCheck)
        CoordinatorFolderAccess.stopAccessingIfNeeded(settings, pathToCheck)
        if (canWrite) {
          AppLogger.info("Verified write access to ${pathToCheck.path}")
          return true
        } else {
          AppLogger.warning("Bookmark exists but write test failed for ${pathToCheck.path}. Removing stale bookmark and requesting new access.")
          CoordinatorFolderAccess.removeGrantedFolder(settings, pathToCheck)
        }
      } else {
        AppLogger.warning("Failed to start accessing security-scoped resource for ${pathToCheck.path}. Removing invalid bookmark and requesting new access.")
        CoordinatorFolderAccess.removeGrantedFolder(settings, pathToCheck)
      }
    }

    // No existing access or existing access failed; prompt user to select folder for access
    AppLogger.info("Requesting user permission for directory: ${directoryURL.path}")
    val picker = folderAccessPicker
    val selected = if (picker != null) {
      picker.chooseFolder(
        "This app needs permission to access this folder. Please select the folder '${directoryURL.name}' or its parent folder to grant access.",
        "Grant Access",
        pathToCheck,
      )
    } else {
      // With no picker, the nearest existing ancestor is accepted only if it passes the same write
      // probe.
      pathToCheck.takeIf { WriteProbe.canWrite(it) }
    }

    if (selected == null) {
      AppLogger.warning("User cancelled permission request for ${directoryURL.path}")
      return false
    }

    // Warn if the selected folder does not contain the requested directory
    val requested = directoryURL.absoluteFile.normalize()
    val selectedNorm = selected.absoluteFile.normalize()
    // Windows-style paths compare case-insensitively, so C:\Media and c:\media\Show count as
    // containing.
    val ignoreCase = PathRules.isWindowsStylePath(requested.path)
    // This is a plain string prefix test, so /media/tv2 also matches a selection of /media/tv.
    val startsWith = requested.path.startsWith(
      prefix = selectedNorm.path,
      ignoreCase = ignoreCase,
    ) ||
      requested.path.equals(
        selectedNorm.path,
        ignoreCase = ignoreCase,
      )
    // A non-containing selection is only logged; the folder is still granted and true returned.
    if (!startsWith) {
      AppLogger.warning("Selected folder '${selectedNorm.path}' does not contain the requested directory '${requested.path}'")
    }

    AppLogger.info("User granted access to ${selected.path}")
    CoordinatorFolderAccess.addGrantedFolder(settings, selected)
    return true
  }

  private class ApplyTally {
    val successfulRecords: MutableList<RenameRecord> = mutableListOf()
    /**
     * The sorted set keeps applied indices unique and in ascending order.
     */
    val successfullyAppliedIndices: TreeSet<Int> = sortedSetOf()
    var successCount: Int = 0
    var failureCount: Int = 0
  }

  companion object {
    fun detectLanguageMismatch(
      audioLanguages: List<String>,
      isAnime: Boolean,
      preferredLanguage: String,
      animeAllowOriginal: Boolean,
      originalLanguage: String? = null,
      allowOriginalForForeignShows: Boolean = false,
    ): Boolean {
      val normalized = audioLanguages.map { it.normalizedLanguageCode }
      val normalizedPref = preferredLanguage.normalizedLanguageCode
      // Codes that normalize to "und" or empty carry no language, so an all-unknown list is never
      // a mismatch.
      val meaningful = normalized.filter { it != "und" && it.isNotEmpty() }
      if (meaningful.isEmpty()) return false
      if (meaningful.contains(normalizedPref)) return false
      // Unknown tracks could be the preferred language, so don't flag them
      val hasUnresolved = normalized.contains("und") || normalized.contains("")
      // Any unknown track among known ones suppresses the mismatch, e.g. ["jpn", "und"] with
      // preference "eng".
      if (hasUnresolved) return false
      val rawLower = audioLanguages.map { it.swiftTrimmingWhitespacesAndNewlines().lowercase(Locale.ROOT) }
      val prefLower = preferredLanguage.swiftTrimmingWhitespacesAndNewlines().lowercase(Locale.ROOT)
      // The raw trimmed, lowercased strings are compared too, in case normalization maps the
      // preference and the track differently.
      if (rawLower.contains(prefLower)) return false
      val isMultiTrack = meaningful.size >= 2
      // The original-language exemption applies only to single-track files; two or more known
      // non-preferred tracks always count as a mismatch.
      if (!isMultiTrack) {
        // A single track in an accepted original language is not a mismatch
        val accepted = OriginalLanguagePolicy.acceptedOriginal(
          originalLanguage,
          preferredLanguage,
          isAnime,
          animeAllowOriginal,
          allowOriginalForForeignShows,
        )
        if (accepted != null && meaningful.any { OriginalLanguagePolicy.audio(it, accepted) }) {
          return false
        }
      }
      return true
    }

    fun normalizeLanguageCode(code: String): String = code.normalizedLanguageCode

    private fun matchInfoFrom(tmdbResult: TMDBSearchResult): MatchInfo =
      MatchInfo(
        tmdbId = tmdbResult.id,
        title = tmdbResult.title,
        year = tmdbResult.year,
      )

    private fun standardized(file: File): File = file.absoluteFile.normalize()

    internal fun desc(error: Throwable): String = error.message ?: error.toString()
  }
}

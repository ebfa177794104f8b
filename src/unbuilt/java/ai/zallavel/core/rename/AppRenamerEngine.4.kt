package ai.zallavel.core.rename

import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.settings.DuplicateFileHandlingPolicy
import ai.zallavel.core.tmdb.TMDBClientProtocol
import ai.zallavel.core.tmdb.TMDBMediaKind
import ai.zallavel.core.tmdb.TMDBSearchResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.nio.file.Files

class AppRenamerEngine(private val tmdb: TMDBClientProtocol, private val openAI: OpenAIClientProtocol) {

    private data class DurationCheckResult(
        val file: RenamerInputFile,
        val passed: Boolean,
        val durationSeconds: Double?,
        val tooShort: Boolean,
    )

    // MARK: - File Renaming

    /** Moves the file to its new location and returns the actual destination file. */
    suspend fun applyRename(result: RenamerResult, policy: DuplicateFileHandlingPolicy, comparesSameTitle: Boolean, requiredAudioLanguage: String? = null): File? {
        /**
         * When no separate destination scope is given, the source scope bounds path sanitization
         * and the playback check.
         */
        val destBase = result.destinationScopedURL ?: result.securityScopedURL

        /**
         * Paths are compared after making them absolute and normalizing, so "a/./b" and "a/b"
         * count as the same file and nothing is moved or checked.
         */
        if (result.originalURL.absoluteFile.normalize().path == result.newURL.absoluteFile.normalize().path) {
            AppLogger.debug("applyRename: no-op, source and destination are identical: '${result.originalURL.name}'")
            return result.newURL
        }

        val originalURL = result.originalURL
        val newURL = result.newURL
        val targetDirectory = result.targetDirectory

        /**
         * The sanitized path, not the raw target directory, is what gets created and moved into;
         * the raw one is only used to log a difference.
         */
        val sanitizedTargetDirectory = sanitizedPathForFileSystem(targetDirectory.path, destBase.path)
        if (targetDirectory.path != sanitizedTargetDirectory) {
            AppLogger.warning("Sanitized target directory path from '${targetDirectory.path}' to '$sanitizedTargetDirectory'")
        }

        /**
         * A destination with no parent yields an empty string, which is still passed through
         * sanitization.
         */
        val newURLDirectory = newURL.absoluteFile.parentFile?.path ?: ""
        val sanitizedNewURLDirectory = sanitizedPathForFileSystem(newURLDirectory, destBase.path)
        if (newURLDirectory != sanitizedNewURLDirectory) {
            AppLogger.warning("Sanitized destination directory path from '$newURLDirectory' to '$sanitizedNewURLDirectory'")
        }

        val newURLFilename = newURL.name
        val parsedSeason = result.parsedInfo.season
        val parsedEpisode = result.parsedInfo.episode
        val sourceName = originalURL.name

        /**
         * The playback check, directory creation and move all block on disk, so they run on the IO
         * dispatcher.
         */
        return withContext(Dispatchers.IO) {
            // Pre-rename duration check
            try {
                val passed = runPreRenamePlaybackCheck(originalURL, safeIO = true, securityScopedURL = destBase)

                if (!passed) {
                    val errorMsg = "Pre-rename playback check failed"
                    AppLogger.error("$errorMsg for '${originalURL.absolutePath}'. File not renamed.")
                    throw RenamerError.PreRenameDurationCheckFailedError(errorMsg)
                }
            } catch (e: Exception) {
                val errorMsg = "Pre-rename playback check error: ${e.message}"
                AppLogger.error("$errorMsg for '${originalURL.absolutePath}'. File not renamed.")
                throw RenamerError.PreRenameDurationCheckFailedError(errorMsg)
            }

            AppLogger.debug("Policy=${policy.rawValue}, comparesSameTitle=$comparesSameTitle, path=${sanitizedTargetDirectory}/$newURLFilename")

            try {
                // Check if target directory already exists
                val targetDirExists = Files.exists(java.io.File(sanitizedTargetDirectory).toPath())

                // An existing directory is reused as is; creation goes through the retry helper
                // and a failed creation aborts before any move.
                val targetDirForRename = if (targetDirExists) {
                    sanitizedTargetDirectory
                } else {
                    val createResult = FileOperationsHelper.createDirectoryWithRetry(sanitizedTargetDirectory, operationName = "directory")
                    if (createResult.success) {
                        sanitizedTargetDirectory
                    } else {
                        throw RenamerError.FileSystemAccessError("Failed to create target directory '$sanitizedTargetDirectory': ${createResult.lastErrorMessage ?: "Unknown error"}")
                    }
                }

                val finalNewFilename = newURLFilename

                val sameTitle = comparesSameTitle
                AppLogger.debug("Move using policy=$policy sameTitle=$sameTitle destPath=${java.io.File(targetDirForRename, finalNewFilename).absolutePath}")

                // Call moveIntoDirectory, passing the new filename, policy, parsed season/episode, and same-title flag
                val finalDestinationFileURL = FileOperationsHelper.moveIntoDirectory(
                    originalURL.toPath(),
                    targetDirForRename,
                    preferredNewName = finalNewFilename,
                    policy = policy,
                    requiredAudioLanguage = requiredAudioLanguage,
                    renamedSeason = parsedSeason,
                    renamedEpisode = parsedEpisode,
                    comparesSameTitle = sameTitle,
                )

                val destinationFilename = finalDestinationFileURL.name
                AppLogger.info("Successfully renamed: $sourceName -> $destinationFilename")

                finalDestinationFileURL
            } catch (e: RenamerError.MediaUnreadableError) {
                val errorMsg = "Media unreadable: ${e.message}"
                AppLogger.error("$errorMsg for source '${originalURL.absolutePath}'. File not renamed.")
                throw RenamerError.MediaUnreadableError(errorMsg)
            } catch (e: RenamerError.ContentDurationDiffersError) {
                val errorMsg = "Duration differs: ${e.message}"
                AppLogger.error("$errorMsg for source '${originalURL.absolutePath}'. File not renamed.")
                throw RenamerError.ContentDurationDiffersError(errorMsg)
            } catch (e: RenamerError.InvalidOperationError) {
                val errorMsg = "Invalid operation: ${e.message}"
                AppLogger.error("$errorMsg (source='${originalURL.absolutePath}').")
                throw RenamerError.InvalidOperationError(errorMsg)
            } catch (e: RenamerError.FileSystemAccessError) {
                val errorMsg = "File system access error: ${e.message}"
                AppLogger.error(errorMsg)
                throw RenamerError.FileSystemAccessError(errorMsg)
            } catch (e: Exception) {
                val errorMsg = "Failed to rename file: ${e.message}"
                AppLogger.error("$errorMsg for source '${originalURL.absolutePath}'")
                // Unknown failures are split into access problems and general processing errors so
                // callers can react to permission issues separately.
                val (isAccessError, accessDetails) = AppHelper.isFileAccessRelatedError(e)
                if (isAccessError) {
                    throw RenamerError.FileSystemAccessError("$errorMsg (isFileAccess=true $accessDetails)")
                }
                throw RenamerError.ProcessingError(errorMsg)
            }
        }
    }

    // MARK: - Re-match and Manual Match

    suspend fun rematchFile(
        originalURL: File,
        scopeURL: File,
        selectedMatch: TMDBSearchResult,
        allAlternatives: List<TMDBSearchResult>,
    ): RenamerResult {
        AppLogger.info("User initiated re-match for '${originalURL.name}'. Selected: '${selectedMatch.title}' (${selectedMatch.id})")

        val parsedInfo = rematchParsedInfo(originalURL.name, selectedMatch)

        return finalizeResult(
            selectedMatch,
            allAlternatives,
            originalURL,
            parsedInfo,
            scopeURL,
        )
    }

    /**
     * A movie match drops any season or episode parsed from the name; only title and year from the
     * match plus the release group are kept.
     */
    internal suspend fun rematchParsedInfo(filename: String, selectedMatch: TMDBSearchResult): ParsedInfo {
        return if (selectedMatch.kind == TMDBMediaKind.MOVIE) {
            val info = ParsedInfo(
                title = selectedMatch.title,
                year = selectedMatch.year,
                season = null, episode = null, endEpisode = null, episodeTitle = null,
                mediaType = MediaType.movie,
            )
            info.releaseGroup = extractReleaseGroup(filename)
            info
        } else {
            val local = localParseEpisode(filename)
            // A regular episode number pairs with endEpisode; otherwise the absolute range is used
            val seasonal = local?.episode != null
            val season = local?.season
            val episode = local?.episode ?: local?.absoluteEpisode
            // With neither an episode number nor an air date the local parse is not usable, so the
            // whole name is parsed through the OpenAI client and the selected match's title and
            // year are not applied.
            if (episode == null && local?.airDate == null) {
                val (openAIInfo, _) = openAI.parseWithRawData(filename)
                convertOpenAIResultToLegacy(openAIInfo, filename)
            } else {
                val info = ParsedInfo(
                    title = selectedMatch.title,
                    year = selectedMatch.year,
                    season = season, episode = episode,
                    endEpisode = if (seasonal) local?.endEpisode else local?.absoluteEndEpisode,
                    episodeTitle = null, mediaType = MediaType.series,
                    airDate = local?.airDate,
                )
                // Both flags follow only whether a season was found locally, so an
                // absolute-numbered or date-only name leaves them false.
                info.seasonExplicitInFilename = season != null
                info.seasonFromSxxExxPattern = season != null
                info.releaseGroup = extractReleaseGroup(filename)
                info
            }
        }
    }

    suspend fun manualMatchFile(
        originalURL: File,
        scopeURL: File,
        parsedInfo: ParsedInfo,
        selectedMatch: TMDBSearchResult,
    ): RenamerResult {
        AppLogger.info("User initiated MANUAL match for '${originalURL.name}'. Selected: '${selectedMatch.title}' (${selectedMatch.id})")

        // A manual match offers only the chosen result as an alternative.
        return finalizeResult(
            selectedMatch,
            listOf(selectedMatch),
            originalURL,
            parsedInfo,
            scopeURL,
        )
    }

    /**
     * No year filter is passed to either search.
     */
    suspend fun search(query: String, mediaKind: TMDBMediaKind): List<TMDBSearchResult> {
        return when (mediaKind) {
            TMDBMediaKind.MOVIE -> tmdb.searchMovie(query, null)
            TMDBMediaKind.SERIES -> tmdb.searchSeries(query, null)
        }
    }

    // MARK: - Filename Sanitization

    internal fun sanitize(rawFilename: String): String {
        // The movie token is stripped before the extension is read, so the result never contains
        // it.
        val cleanedFilename = MovieTmdbToken.stripped(rawFilename)

        val ext = pathExtension(cleanedFilename)
        // Without an extension the trimmed name is capped at 200 graphemes; grapheme counting
        // keeps combined characters and emoji from being split.
        if (ext.isEmpty()) {
            var baseName = cleanedFilename.trim()
            if (graphemeCount(baseName) > 200) {
                AppLogger.info("Sanitizing: Truncating extension-less filename due to length: '$cleanedFilename'")
                baseName = graphemePrefix(baseName, 200)
            }
            return baseName
        }

        // Only the last path component is kept, so any directory part of the input is dropped.
        var baseName = deletingPathExtension(File(cleanedFilename).name).trim()

        // Fallback: If deletingPathExtension() didn't fully work and there's still a known extension, remove it
        val commonExtensions = listOf("mkv", "mp4", "avi", "mov", "wmv", "flv", "webm", "mpg", "mpeg")
        for (extName in commonExtensions) {
            if (baseName.lowercase().endsWith(".$extName")) {
                baseName = deletingPathExtension(File(baseName).name).trim()
                break
            }
        }


        // The cap applies to the base name only, so the returned name can exceed 200 graphemes by
        // the length of ".ext".
        if (graphemeCount(baseName) > 200) {
            AppLogger.info("Sanitizing: Truncating base name due to length for AI processing: '$baseName'")
            baseName = graphemePrefix(baseName, 200)
        }

        // The extension is reattached exactly as read, without changing its case.
        return "$baseName.$ext"
    }

}

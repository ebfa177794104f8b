package ai.zallavel.core.rename

import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.settings.DuplicateFileHandlingPolicy

import java.io.File
import java.nio.file.AccessDeniedException
import java.nio.file.Files
import java.util.concurrent.CancellationException

/**
 * Moves the file to the resolved target directory, resolving any collision
 * according to [movePolicy]. Case-only renames take a two-step rename path;
 * collisions with a different file are handled by the policy.
 *
 * When [compareSameTitle] is set, a same-title file already in the target
 * directory also counts as a collision.
 */
internal suspend fun AppRenamerEngine.applyRenameMove(
    targetDirPath: String,
    baseURLDirectoryPath: String,
    newURLFilename: String?,
    originalURL: File,
    compareSameTitle: Boolean,
    movePolicy: DuplicateFileHandlingPolicy,
    sourceName: String?,
    requiredAudio: String?,
    destScope: File,
    parsedSeason: Int?,
    parsedEpisode: Int?,
): File {
    val targetDir = File(targetDirPath)
    // The directories are created first so that both the exists() checks and the move act on a
    // real directory. Creating one that already exists is not an error.
    Files.createDirectories(targetDir.toPath())

    var destinationURL = File(baseURLDirectoryPath, newURLFilename)

    // A case-only rename must take the two-step rename path, never the collision
    // branch (which would treat the file itself as a duplicate).
    if (CaseOnlyRename.applies(originalURL, destinationURL)) {
        FileOps.twoStepCaseRename(originalURL, destinationURL)
        AppLogger.info(
            "applyRename: case-only rename '${originalURL.name}' -> '${destinationURL.name}'",
        )
        return destinationURL
    }

    // The incumbent file this source is about to replace, if any. Set by the
    // ALWAYS_REPLACE / REPLACE_IF_LARGER policies below; null means a plain
    // (non-replacing) move runs.
    var replaceIncumbent: File? = null
    // Case-only renames are already handled above, so exists() here is a genuine
    // different file.
    val exactCollision: File? =
        if (destinationURL.exists()) {
            destinationURL
        } else if (compareSameTitle) {
            // The same-title check looks in the directory destinationURL resolves to, which is
            // built from baseURLDirectoryPath, not from targetDirPath.
            SameTitleInLibrary.existingFile(
                destinationURL.absoluteFile.parentFile,
                newURLFilename!!,
                originalURL,
            )
        } else {
            null
        }
    if (exactCollision != null) {
        when (movePolicy) {
            DuplicateFileHandlingPolicy.REPLACE_IF_LARGER -> {
                // Sizes and media traits of both files are read before any change, so the verdict
                // compares the incumbent as it stands now.
                val verdict =
                    DuplicateFileVerdict.resolve(
                        incomingName = sourceName!!,
                        incomingSize = fileSize(originalURL),
                        incumbentName = exactCollision.name,
                        incumbentSize = fileSize(exactCollision),
                        incomingTraits = MediaTraitsProbe.traits(originalURL),
                        incumbentTraits = MediaTraitsProbe.traits(exactCollision),
                        requiredAudioLanguage = requiredAudio,
                    )
                when (verdict) {
                    is DuplicateFileVerdict.ReplaceIncumbent ->
                        replaceIncumbent = exactCollision

                    is DuplicateFileVerdict.KeepIncumbent -> {
                        // Keep the existing file and trash this source.
                        trashItem(originalURL)
                        // Returning the incumbent tells the caller where the content now lives,
                        // even though this source was trashed.
                        return exactCollision
                    }

                    is DuplicateFileVerdict.Refuse ->
                        throw RenamerError.FileNotProcessable(verdict.reason)
                }
            }
            DuplicateFileHandlingPolicy.ALWAYS_REPLACE -> replaceIncumbent = exactCollision
            DuplicateFileHandlingPolicy.KEEP_BOTH -> {
                // Append " (2)", " (3)", ... until the name is free.
                val baseName = deletingPathExtension(destinationURL.name)
                val ext = pathExtension(destinationURL.name)
                var counter = 2
                do {
                    // Each pass rebuilds the name from the original base name, so a taken " (2)"
                    // gives " (3)", not " (2) (3)". The extension is always re-added after a dot,
                    // even when pathExtension returned nothing.
                    destinationURL = File(destinationURL.absoluteFile.parentFile, "$baseName ($counter).$ext")
                    counter++
                } while (destinationURL.exists())
            }
        }
    }

    // The return inside the try leaves through the same catch clauses, so a failed swap is
    // classified just like a failed plain move.
    return try {
        val incumbent = replaceIncumbent
        if (incumbent != null) {
            // Swap the source in for the incumbent; see StagedSwap.
            return StagedSwap.perform(originalURL, incumbent, destinationURL, getTrasher())
        }
        LockAwareMove.move(originalURL, destinationURL)
        destinationURL
    } catch (e: AccessDeniedException) {
        // Any access denial during the move or swap is reported against destScope, the location
        // the caller must get permission for, not the single file.
        throw RenamerError.PermissionRequired(destScope)
    } catch (e: RenamerError) {
        // Typed errors pass through unchanged rather than fall into the generic
        // handler below.
        throw e
    } catch (e: CancellationException) {
        // Keep coroutine cancellation intact.
        throw e
    } catch (e: Exception) {
        // The move failed: check whether another process already moved the source
        // to the destination, or whether the source vanished.
        when (val outcome = ExternalMoveOutcome.classify(originalURL, destinationURL, parsedSeason, parsedEpisode)) {
            is ExternalMoveOutcome.Landed -> {
                // The other process may have named the file differently, so the path that actually
                // landed is returned rather than the planned one.
                if (outcome.url != destinationURL) {
                    AppLogger.info(
                        "applyRename: '$sourceName' was imported by another process as '${outcome.url.name}' — adopting that path",
                    )
                }
                outcome.url
            }
            is ExternalMoveOutcome.Vanished -> {
                AppLogger.error(
                    "applyRename: '$sourceName' disappeared before it could be moved and nothing arrived in '${destinationURL.absoluteFile.parentFile?.name.orEmpty()}' — the download was deleted, not imported",
                )
                // Vanished is raised only when nothing arrived at the destination, so a real
                // import by another process never reaches this branch.
                throw RenamerError.SourceDeletedBeforeMove(sourceName!!)
            }
            // The source is still present -- surface the original error.
            is ExternalMoveOutcome.SourceStillPresent -> throw e
        }
    }
}

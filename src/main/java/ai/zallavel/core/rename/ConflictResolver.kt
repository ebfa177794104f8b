/*
 * Decides how to rename a group of files that would all end up with the same target name,
 * according to one chosen strategy. resolve dispatches each strategy to one of three approaches:
 * number every file, keep one winner picked by pairwise comparison and skip the rest, or add a
 * per-file metadata tag before the extension. Every new name is built from the group's target name
 * plus the extension of that file's planned new name. The result bundles the original group, the
 * renamed files, the skipped files and the strategy used.
 */
package ai.zallavel.core.rename

import ai.zallavel.core.settings.ConflictResolutionStrategy
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

class ConflictResolver {

    fun resolve(conflict: ConflictGroup, using: ConflictResolutionStrategy): ResolutionResult {
        // Each branch yields a pair of renamed and skipped files. SKIP_CONFLICTS lists every file
        // as skipped, while MANUAL_REVIEW leaves both lists empty, so its files are neither
        // renamed nor skipped.
        val (resolvedFiles, skippedFiles) = when (using) {
            ConflictResolutionStrategy.AUTO_NUMBER ->
                Pair(resolveWithAutoNumber(conflict), emptyList())
            ConflictResolutionStrategy.PREFER_HIGHEST_QUALITY -> {
                // The comparator answers whether the current best keeps its place against the
                // candidate. Because the comparisons are strict, a tie hands the place to the
                // candidate.
                val p = resolveByPreferringBest(conflict) { a, b ->
                    QualityScorer.score(a, false) > QualityScorer.score(b, false)
                }
                p.resolved to p.skipped
            }
            ConflictResolutionStrategy.PREFER_BEST_SOURCE -> {
                // A file with no source counts as sort order 0, and the higher sort order wins.
                val p = resolveByPreferringBest(conflict) { a, b ->
                    (a.metadata.source?.sortOrder ?: 0) > (b.metadata.source?.sortOrder ?: 0)
                }
                p.resolved to p.skipped
            }
            ConflictResolutionStrategy.PREFER_LARGEST_FILE -> {
                val p = resolveByPreferringBest(conflict) { a, b ->
                    FileMetadata.sizeWins(a.metadata, b.metadata, true)
                }
                p.resolved to p.skipped
            }
            ConflictResolutionStrategy.PREFER_SMALLEST_FILE -> {
                val p = resolveByPreferringBest(conflict) { a, b ->
                    FileMetadata.sizeWins(a.metadata, b.metadata, false)
                }
                p.resolved to p.skipped
            }
            ConflictResolutionStrategy.PREFER_NEWEST -> {
                val p = resolveByPreferringBest(conflict) { a, b ->
                    a.metadata.creationDate > b.metadata.creationDate
                }
                p.resolved to p.skipped
            }
            ConflictResolutionStrategy.PREFER_OLDEST -> {
                val p = resolveByPreferringBest(conflict) { a, b ->
                    a.metadata.creationDate < b.metadata.creationDate
                }
                p.resolved to p.skipped
            }
            ConflictResolutionStrategy.APPEND_QUALITY ->
                Pair(resolveByAppendingQuality(conflict), emptyList())
            ConflictResolutionStrategy.APPEND_SOURCE ->
                Pair(resolveByAppendingSource(conflict), emptyList())
            ConflictResolutionStrategy.APPEND_CODEC ->
                Pair(resolveByAppendingCodec(conflict), emptyList())
            ConflictResolutionStrategy.APPEND_DATE ->
                Pair(resolveByAppendingDate(conflict), emptyList())
            ConflictResolutionStrategy.APPEND_FILE_SIZE ->
                Pair(resolveByAppendingFileSize(conflict), emptyList())
            ConflictResolutionStrategy.SKIP_CONFLICTS ->
                Pair(emptyList(), conflict.files)
            ConflictResolutionStrategy.MANUAL_REVIEW ->
                Pair(emptyList(), emptyList())
        }

        return ResolutionResult(
            originalConflict = conflict,
            resolvedFiles = resolvedFiles,
            skippedFiles = skippedFiles,
            strategy = using
        )
    }

    private fun resolveWithAutoNumber(conflict: ConflictGroup): List<ResolvedFile> {
        return conflict.files.mapIndexed { index, file ->
            val ext = PathParts.pathExtension(file.result.newURL.name)
            val baseName = conflict.targetName
            // With target "Movie" and files a.mkv, b.mkv and c.mp4, the names become "Movie.mkv",
            // "Movie (2).mkv" and "Movie (3).mp4". Only the first file keeps the bare target name.
            val suffix = if (index == 0) "" else " (${index + 1})"
            val newName = if (ext.isEmpty()) "$baseName$suffix" else "$baseName$suffix.$ext"
            ResolvedFile(original = file, newName = newName, action = ResolutionAction.Rename(newName))
        }
    }

    /**
     * Holds the single winning rename and every other file in the group, which is skipped.
     */
    private data class Preferred(val resolved: List<ResolvedFile>, val skipped: List<ConflictingFile>)

    private fun resolveByPreferringBest(
        conflict: ConflictGroup,
        comparator: (ConflictingFile, ConflictingFile) -> Boolean
    ): Preferred {
        /**
         * The fold starts from the first file and walks the rest in order, so ties go to the later
         * file. An empty group returns no renames and its empty file list as skipped.
         */
        val best = conflict.files.drop(1).fold(conflict.files.firstOrNull() ?: return Preferred(emptyList(), conflict.files)) { currentBest, candidate ->
            if (comparator(currentBest, candidate)) currentBest else candidate
        }

        val ext = PathParts.pathExtension(best.result.newURL.name)
        val newName = if (ext.isEmpty()) conflict.targetName else "${conflict.targetName}.$ext"

        val resolved = listOf(ResolvedFile(original = best, newName = newName, action = ResolutionAction.Rename(newName)))
        /**
         * Files are matched by their per-instance id, so two entries that look alike are still
         * told apart.
         */
        val skipped = conflict.files.filter { it.id != best.id }
        return Preferred(resolved, skipped)
    }

    private fun resolveByAppendingQuality(conflict: ConflictGroup): List<ResolvedFile> {
        return conflict.files.map { file ->
            val qualityStr = file.metadata.quality?.rawValue ?: "SD"
            val newName = insertSuffix(qualityStr, fileTargetName(conflict, file))
            ResolvedFile(original = file, newName = newName, action = ResolutionAction.Rename(newName))
        }
    }

    private fun resolveByAppendingSource(conflict: ConflictGroup): List<ResolvedFile> {
        return conflict.files.map { file ->
            val sourceStr = file.metadata.source?.rawValue ?: "Unknown"
            val newName = insertSuffix(sourceStr, fileTargetName(conflict, file))
            ResolvedFile(original = file, newName = newName, action = ResolutionAction.Rename(newName))
        }
    }

    private fun resolveByAppendingCodec(conflict: ConflictGroup): List<ResolvedFile> {
        return conflict.files.map { file ->
            val codecStr = file.metadata.codec?.rawValue ?: "Unknown"
            val newName = insertSuffix(codecStr, fileTargetName(conflict, file))
            ResolvedFile(original = file, newName = newName, action = ResolutionAction.Rename(newName))
        }
    }

    private fun resolveByAppendingDate(conflict: ConflictGroup): List<ResolvedFile> {
        return conflict.files.map { file ->
            val dateStr = dateAppendFormatter.format(file.metadata.creationDate.atZone(ZoneId.systemDefault()))
            val newName = insertSuffix(dateStr, fileTargetName(conflict, file))
            ResolvedFile(original = file, newName = newName, action = ResolutionAction.Rename(newName))
        }
    }

    private fun resolveByAppendingFileSize(conflict: ConflictGroup): List<ResolvedFile> {
        return conflict.files.map { file ->
            val sizeStr = ByteCountFormat.file(file.metadata.size).replace(" ", "")
            val newName = insertSuffix(sizeStr, fileTargetName(conflict, file))
            ResolvedFile(original = file, newName = newName, action = ResolutionAction.Rename(newName))
        }
    }

    /**
     * Produces the same name that the preferring strategies give their winner: the target name
     * plus this file's own extension, when it has one.
     */
    private fun fileTargetName(conflict: ConflictGroup, file: ConflictingFile): String {
        val ext = PathParts.pathExtension(file.result.newURL.name)
        return if (ext.isEmpty()) conflict.targetName else "${conflict.targetName}.$ext"
    }

    /**
     * Splits on every dot and treats the last piece as the extension. For example, "1080p" and
     * "Movie.mkv" give "Movie.1080p.mkv", and "Movie" alone gives "Movie.1080p".
     */
    private fun insertSuffix(suffix: String, filename: String): String {
        val components = filename.split(".")
        if (components.size <= 1) return "$filename.$suffix"
        val baseName = components.dropLast(1).joinToString(".")
        val ext = components.last()
        return "$baseName.$suffix.$ext"
    }

    private companion object {
        /**
         * Built once and shared by all resolvers. DateTimeFormatter is immutable, and its month
         * names come from the default locale at load time.
         */
        val dateAppendFormatter: DateTimeFormatter = DateTimeFormatter.ofPattern("MMM-dd", Locale.getDefault())
    }
}

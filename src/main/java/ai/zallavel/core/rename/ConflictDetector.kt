package ai.zallavel.core.rename

import ai.zallavel.core.settings.ConflictPreferences
import ai.zallavel.core.settings.ConflictResolutionStrategy
import ai.zallavel.core.tmdb.TMDBMediaKind
import ai.zallavel.core.tmdb.TMDBSearchResult
import java.io.File
import java.time.Instant
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Detects filename conflicts before rename operations
 *
 * Features:
 * - Identifies when multiple files would be renamed to the same name
 * - Analyzes what differentiates conflicting files (quality, size, date, source, codec)
 * - Suggests resolution strategies based on file metadata
 * - Checks user preferences for auto-resolution rules
 *
 */
class ConflictDetector {

    // MARK: - Detection State

    val conflicts = MutableStateFlow<List<ConflictGroup>>(emptyList())

    val hasConflicts = MutableStateFlow<Boolean>(false)

    val totalConflictingFiles = MutableStateFlow<Int>(0)

    // MARK: - Detection

    /**
     * Detect conflicts in rename results
     *
     * @param results List of rename results to check for conflicts
     */
    fun detectConflicts(results: List<RenamerResult>) {
        // Group results by their new filename (without extension)
        val nameMap = mutableMapOf<String, MutableList<ConflictingFile>>()

        for (result in results) {
            // Files are grouped by the new name with its extension removed. Two targets such as
            // "Show.mkv" and "Show.mp4" therefore collide, even though the full names differ.
            val key = PathParts.deletingPathExtension(result.newURL.name)
            val metadata = FileMetadata(result.originalURL)
            val conflictingFile = ConflictingFile(
                url = result.originalURL,
                result = result,
                metadata = metadata
            )

            // Within each group, files keep the order in which they appear in the input.
            nameMap.getOrPut(key) { mutableListOf() }.add(conflictingFile)
        }

        // Find groups with more than one file
        val foundConflicts = nameMap
            .filter { it.value.size > 1 }
            .map { (conflictName, files) ->
                ConflictGroup(
                    targetName = conflictName,
                    files = files,
                    differences = analyzeDifferences(files)
                )
            }
            .sortedByDescending { it.severity }

        conflicts.value = foundConflicts
        hasConflicts.value = foundConflicts.isNotEmpty()
        // All three flows are set from the same list, so they stay consistent with one another;
        // clearConflicts resets them together.
        totalConflictingFiles.value = foundConflicts.sumOf { it.affectedCount }
    }

    /**
     * Detect potential conflicts before renaming
     *
     * @param files Pairs of (URL, proposed new name)
     */
    fun detectPotentialConflicts(files: List<Pair<File, String>>): List<ConflictGroup> {
        val nameMap = mutableMapOf<String, MutableList<File>>()

        for ((url, proposedName) in files) {
            // The key is built the same way as in detectConflicts, with the extension stripped,
            // but here nothing is published to the flows. The groups are only returned.
            val key = PathParts.deletingPathExtension(proposedName)
            nameMap.getOrPut(key) { mutableListOf() }.add(url)
        }

        return nameMap
            .filter { it.value.size > 1 }
            .map { (targetName, urls) ->
                val conflictingFiles = urls.map { url ->
                    val metadata = FileMetadata(url)
                    // A ConflictGroup needs a RenamerResult for each file, so a placeholder is
                    // built that points at the proposed target next to the original file.
                    val dummyResult = createDummyResult(url, targetName)
                    ConflictingFile(
                        url = url,
                        result = dummyResult,
                        metadata = metadata
                    )
                }
                ConflictGroup(
                    targetName = targetName,
                    files = conflictingFiles,
                    differences = analyzeDifferences(conflictingFiles)
                )
            }
            .sortedByDescending { it.severity }
    }

    // MARK: - Analysis

    /**
     * Analyze what differences exist between conflicting files
     */
    fun analyzeDifferences(files: List<ConflictingFile>): List<DifferenceType> {
        // With zero or one file there is nothing to compare, so an empty list is returned.
        if (files.size <= 1) return emptyList()

        val differences = mutableListOf<DifferenceType>()

        // Check quality differences
        val qualities = files.map { it.metadata.quality }
        // A null quality counts as a distinct value. So one file with a quality and one without
        // are reported as differing.
        if (qualities.toSet().size > 1) {
            differences.add(DifferenceType.Quality(qualities))
        }

        // Check file size differences
        val sizes = files.map { it.metadata.size }
        // Only files whose size is known take part in the threshold test, while the reported
        // FileSize values still list every file's size, unknown ones included.
        val knownSizes = files.filter { it.metadata.sizeKnown }.map { it.metadata.size }
        if (hasSignificantSizeDifference(knownSizes)) {
            differences.add(DifferenceType.FileSize(sizes))
        }

        // Check creation date differences
        val dates = files.map { it.metadata.creationDate }
        if (hasSignificantDateDifference(dates)) {
            differences.add(DifferenceType.CreationDate(dates))
        }

        // Check source differences
        val sources = files.map { it.metadata.source }
        if (sources.toSet().size > 1) {
            differences.add(DifferenceType.Source(sources))
        }

        // Check codec differences
        val codecs = files.map { it.metadata.codec }
        if (codecs.toSet().size > 1) {
            differences.add(DifferenceType.Codec(codecs))
        }

        // Check resolution differences
        val resolutions = files.map { it.metadata.resolution }
        if (resolutions.toSet().size > 1) {
            differences.add(DifferenceType.Resolution(resolutions))
        }

        return differences
    }

    private fun hasSignificantSizeDifference(sizes: List<Long>): Boolean {
        val minSize = sizes.minOrNull() ?: return false
        val maxSize = sizes.maxOrNull() ?: return false
        // Sizes of zero or below are treated as "no difference", which also keeps the division
        // below from dividing by zero. With a single known size, min equals max and the result is
        // false.
        if (minSize <= 0) return false
        // The difference is relative to the smallest file. For example, 1000 and 1150 bytes give
        // 150 / 1000 = 0.15, which is above 0.1 and so counts as significant.
        val percentDiff = (maxSize - minSize).toDouble() / minSize.toDouble()
        return percentDiff > SIZE_DIFFERENCE_THRESHOLD
    }

    private fun hasSignificantDateDifference(dates: List<Instant>): Boolean {
        val earliest = dates.minOrNull() ?: return false
        val latest = dates.maxOrNull() ?: return false
        // Days are counted between the two instants in the system time zone and truncated to whole
        // days. The difference must be more than 1, so two days or more are needed; a gap of 47
        // hours yields 1 and is ignored.
        val daysDiff = ChronoUnit.DAYS.between(
            earliest.atZone(ZoneId.systemDefault()),
            latest.atZone(ZoneId.systemDefault())
        )
        return daysDiff > 1
    }

    // MARK: - Resolution Helpers

    /**
     * Check if a conflict can be auto-resolved based on preferences
     */
    fun canAutoResolve(conflict: ConflictGroup, preferences: ConflictPreferences): Boolean {
        // Check if auto-resolve is disabled
        if (!preferences.autoResolveSimpleConflicts) return false

        // Only auto-resolve a single quality or source difference
        if (conflict.differences.size == 1) {
            val diff = conflict.differences.first()
            // Auto-resolving needs every file to carry a value. If any file has null, there is no
            // basis for choosing, and the result is false.
            return when (diff) {
                is DifferenceType.Quality -> diff.values.all { it != null }
                is DifferenceType.Source -> diff.values.all { it != null }
                else -> false
            }
        }

        // When there are no differences, or more than one kind, auto-resolve is always refused.
        return false
    }

    /**
     * Suggest best resolution strategy based on conflict analysis
     */
    fun suggestStrategy(conflict: ConflictGroup): ConflictResolutionStrategy {
        // True if any file has at least one of quality, source or codec. In that case, most kinds
        // of leading difference are resolved by preferring the highest quality.
        val hasQualityInfo = conflict.files.any {
            it.metadata.quality != null || it.metadata.source != null || it.metadata.codec != null
        }

        // If one primary difference, use suggested resolution
        if (conflict.differences.size == 1) {
            // With exactly one difference, that difference type's own suggestion takes priority
            // over the choices below.
            return conflict.differences[0].suggestedResolution
        }

        // Otherwise decide by the first difference found
        return when (conflict.differences.firstOrNull()) {
            is DifferenceType.Quality -> ConflictResolutionStrategy.PREFER_HIGHEST_QUALITY
            is DifferenceType.Source -> if (hasQualityInfo) {
                ConflictResolutionStrategy.PREFER_HIGHEST_QUALITY
            } else {
                ConflictResolutionStrategy.APPEND_SOURCE
            }
            is DifferenceType.Resolution -> if (hasQualityInfo) {
                ConflictResolutionStrategy.PREFER_HIGHEST_QUALITY
            } else {
                ConflictResolutionStrategy.APPEND_QUALITY
            }
            is DifferenceType.FileSize -> if (hasQualityInfo) {
                ConflictResolutionStrategy.PREFER_HIGHEST_QUALITY
            } else {
                ConflictResolutionStrategy.PREFER_LARGEST_FILE
            }
            is DifferenceType.Codec -> if (hasQualityInfo) {
                ConflictResolutionStrategy.PREFER_HIGHEST_QUALITY
            } else {
                ConflictResolutionStrategy.APPEND_CODEC
            }
            is DifferenceType.CreationDate -> ConflictResolutionStrategy.APPEND_DATE
            // No differences were found, so the files can only be told apart by numbering them.
            null -> ConflictResolutionStrategy.AUTO_NUMBER
        }
    }

    private fun createDummyResult(url: File, targetName: String): RenamerResult {
        // The target is resolved in the original file's own folder, so targetDirectory ends up as
        // that same folder.
        val targetURL = File(url.absoluteFile.parentFile, targetName)
        val dummyMatch = TMDBSearchResult(
            id = 0,
            title = "Preview",
            year = null,
            posterPath = null,
            overview = null,
            voteCount = 0,
            kind = TMDBMediaKind.SERIES
        )
        val dummyParsedInfo = ParsedInfo("Preview", null, null, null, null, null, MediaType.series)
        return RenamerResult(
            originalURL = url,
            newURL = targetURL,
            targetDirectory = targetURL.absoluteFile.parentFile,
            securityScopedURL = url,
            destinationScopedURL = null,
            chosenMatch = dummyMatch,
            alternativeResults = emptyList(),
            isAnime = false,
            audioLanguages = emptyList(),
            parsedInfo = dummyParsedInfo
        )
    }

    /**
     * Clear all conflicts
     */
    fun clearConflicts() {
        conflicts.value = emptyList()
        hasConflicts.value = false
        totalConflictingFiles.value = 0
    }

    private companion object {
        /** Threshold for significant size difference */
        const val SIZE_DIFFERENCE_THRESHOLD = 0.1  // 10% difference is significant
    }
}

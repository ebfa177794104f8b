/*
 * Consumes a stream of per-file rename results and records each one on the coordinator. Successes
 * are counted by effective media type and checked for an audio language mismatch, while failures
 * are logged, counted in statistics and, if set, trashed when the file is too short. Each item
 * appends one entry to results and one to beforeAfter and then sends progress. The counters are
 * Ref.IntRef boxes passed in, so whoever holds the same refs sees every increment. When auto-apply
 * is enabled, each item is applied as soon as it arrives.
 */
package ai.zallavel.core.rename

import ai.zallavel.core.logging.AppLogger
import java.io.File
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

class RenamerProcessCollector(
    private val filesDictionary: Map<File, File>,
    private val processedCount: Ref.IntRef,
    private val successCount: Ref.IntRef,
    private val coordinator: RenamerCoordinator,
    private val movieCount: Ref.IntRef,
    private val seriesCount: Ref.IntRef,
    private val animeCount: Ref.IntRef,
    private val failureCount: Ref.IntRef,
    private val totalFiles: Int
) : FlowCollector<RenamerStreamItem> {

    override suspend fun emit(value: RenamerStreamItem) {
        val (fileURL, result) = value
        // Items whose file is missing from filesDictionary are dropped before any counter changes,
        // and the mapped value becomes the scope URL of a failed row.
        val scopeURL = filesDictionary[fileURL] ?: return

        // Counted for every known item, whether it succeeded or failed, and sent as progress
        // further down.
        processedCount.element = processedCount.element + 1

        val success = result.getOrNull()
        val before: BeforeAfterItem

        if (success != null) {
            successCount.element = successCount.element + 1
            // The media counter that is incremented follows effectiveMediaType rather than any raw
            // field of the result.
            val mediaType = coordinator.processingService.effectiveMediaType(success)
            when (mediaType) {
                MediaType.movie  -> movieCount.element = movieCount.element + 1
                MediaType.series -> seriesCount.element = seriesCount.element + 1
                MediaType.anime  -> animeCount.element  = animeCount.element + 1
            }
            val mismatchInfo = coordinator.processingService.checkLanguageMismatch(success)
            // A mismatch is flagged only when a report exists and not all of its languages are
            // undetermined, and the flag decides both the message and the auto-apply path.
            val mismatch     = mismatchInfo != null && !mismatchInfo.allUndetermined

            before = BeforeAfterItem(
                beforeURL         = success.originalURL,
                scopeURL          = success.securityScopedURL,
                afterURL          = success.newURL,
                outcome           = BeforeAfterOutcome.renamed,
                message           = if (mismatch) "Audio language mismatch detected." else "Success.",
                mediaType         = mediaType,
                audioLanguages    = success.audioLanguages,
                languageMismatch  = mismatch,
                remappingNote     = success.remappingNote
            )
        } else {
            val failure = result.exceptionOrNull()!!
            failureCount.element = failureCount.element + 1
            // Each failure is recorded in statistics as MediaType.movie with a count of 1, no id
            // and a false flag.
            coordinator.statistics.recordRename(MediaType.movie, null, 1, false)
            val message = FailedRowReason.text(failure)
            AppLogger.warning("Could not rename '${fileURL.name}': ${RenamerCoordinator.run { failure.desc() }}")

            var trashSuffix = ""
            // Trashing happens only for a below-minimum-duration FileNotProcessable with the
            // setting on, and if the trash call throws, the error is only logged and the row
            // message gets no suffix.
            if (failure is RenamerError.FileNotProcessable
                && failure.isBelowMinimumDuration
                && coordinator.settings.trashShortDurationFiles
            ) {
                try {
                    coordinator.trasher.trashItem(fileURL)
                    AppLogger.info("File trashed — below duration threshold", "RC.1")
                    trashSuffix = " (trashed)"
                } catch (e: Exception) {
                    AppLogger.warning("Could not trash '${fileURL.name}': ${RenamerCoordinator.run { e.desc() }}")
                }
            }

            before = BeforeAfterItem(
                beforeURL         = fileURL,
                scopeURL          = scopeURL,
                afterURL          = null,
                outcome           = BeforeAfterOutcome.failed,
                message           = message + trashSuffix,
                mediaType         = null
            )
        }

        // The index is read before the append, so it addresses this item. For example, with 3
        // existing results, newIndex is 3. Results and beforeAfter grow in step, so the same index
        // fits both lists.
        val newIndex = coordinator.results.value.size
        coordinator.results.value     = coordinator.results.value + result
        coordinator.beforeAfter.value = coordinator.beforeAfter.value + before

        coordinator.notifications.sendProgress(processedCount.element, totalFiles)

        // Auto-apply needs autoApplyRenames on and warnBeforeRenaming off, and this check does not
        // look at whether the item succeeded.
        if (coordinator.settings.autoApplyRenames
            && !coordinator.conflictPreferences.value.warnBeforeRenaming
        ) {
            // A mismatched item goes to handleLanguageMismatch, while any other item replaces the
            // whole selection with just its index before applySelected runs.
            if (before.languageMismatch) {
                coordinator.handleLanguageMismatch(before, result, newIndex)
            } else {
                coordinator.selectedIndices.value = setOf(newIndex)
                coordinator.applySelected()
            }
        }
    }
}

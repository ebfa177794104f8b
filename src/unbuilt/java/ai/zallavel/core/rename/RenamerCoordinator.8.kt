package ai.zallavel.core.rename

import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.settings.ConflictResolutionStrategy
import ai.zallavel.core.settings.SettingsStore
import ai.zallavel.core.settings.UserRematchRecord
import ai.zallavel.core.tmdb.TMDBMediaKind
import ai.zallavel.core.tmdb.TMDBSearchResult
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow

// This file shows one part of the RenamerCoordinator class. This part handles applying conflict
// resolutions, deleting rows, starting rematches and manual matches, and running manual searches.
// Members used here and declared in other parts:
//   fun getManualMatchableIndex(): ManualMatchInfo?
//   fun updateRow(index: Int, transform: (BeforeAfterItem) -> BeforeAfterItem)
//   fun setResult(index: Int, result: Any)
//   fun dropRetryIfNothingLeft()
//   fun detectConflicts()
//   companion object (matchInfoFrom, desc)
class RenamerCoordinator(
    private val engine: AppRenamerEngine,
    private val settings: SettingsStore,
    private val statistics: StatisticsStore,
    private val analytics: AnalyticsManagerSeam?,
    private val processing: MutableStateFlow<Boolean>,
    private val results: MutableStateFlow<List<Result<RenamerResult>>>,
    private val beforeAfter: MutableStateFlow<List<BeforeAfterItem>>,
    private val selectedIndices: MutableStateFlow<Set<Int>>,
    private val itemIndexToRematch: MutableStateFlow<RematchIndex?>,
    private val itemIndexToManuallyMatch: MutableStateFlow<ManualMatchInfo?>,
    private val conflictDetector: MutableStateFlow<ConflictDetector>,
) {
    suspend fun resolveConflicts(strategy: ConflictResolutionStrategy) {
        val resolver = ConflictResolver()
        for (conflict in conflictDetector.value.conflicts.value) {
            val resolution = resolver.resolve(conflict, strategy)
            resolution.resolvedFiles.forEach { resolvedFile ->
                val index = results.value.indexOfFirst { it.getOrNull()?.originalURL == resolvedFile.original.url }
                if (index >= 0) {
                    val existingResult = results.value[index].getOrNull()
                    if (existingResult != null) {
                        val updatedResult = updateResultWithNewName(existingResult, resolvedFile.newName)
                        setResult(index, Result.success(updatedResult))
                        // results may be longer than beforeAfter, so the row update is guarded
                        // separately from the result update.
                        if (index < beforeAfter.value.size) {
                            updateRow(index) { item ->
                                item.copy(
                                    afterURL = updatedResult.newURL,
                                    outcome = BeforeAfterOutcome.renamed,
                                    message = "Resolved conflict",
                                )
                            }
                        }
                    }
                }
            }
            resolution.skippedFiles.forEach { skippedFile ->
                val index = results.value.indexOfFirst { it.getOrNull()?.originalURL == skippedFile.url }
                if (index >= 0 && index < beforeAfter.value.size) {
                    updateRow(index) { item ->
                        item.copy(
                            outcome = BeforeAfterOutcome.skipped,
                            message = "User chose to skip",
                        )
                    }
                }
            }
        }
        // Stale conflicts are cleared before the rescan, so detectConflicts sees only names that
        // still collide after the new names were applied.
        conflictDetector.value.clearConflicts()
        detectConflicts()
        AppLogger.info("Applied conflict resolution strategy: ${strategy.raw}")
    }

    private fun updateResultWithNewName(
        result: RenamerResult,
        newName: String,
    ): RenamerResult {
        val oldURL = result.newURL
        val parent = oldURL.parentFile
        // The new name stays in the folder of the current target, not the original file. With no
        // parent, the name is used as a relative path.
        val newURL = if (parent != null) File(parent, newName) else File(newName)
        return result.copy(newURL = newURL)
    }

    fun deleteItem(index: Int) {
        // Both parallel lists must hold the index, or one of the removeAt calls below would throw.
        if (index < 0 || index >= beforeAfter.value.size || index >= results.value.size) return
        // results and beforeAfter are indexed in parallel, so both lists drop the same position;
        // removing from only one would shift every later row out of step with its result.
        results.value = results.value.toMutableList().apply { removeAt(index) }
        beforeAfter.value = beforeAfter.value.toMutableList().apply { removeAt(index) }
        // Selected indices above the removed row shift down by one and the removed index itself is
        // dropped. For example, deleting index 2 from {1, 2, 5} leaves {1, 4}.
        selectedIndices.value =
            buildSet {
                for (i in selectedIndices.value) {
                    if (i < index) {
                        add(i)
                    } else if (i > index) {
                        add(i - 1)
                    }
                }
            }
        dropRetryIfNothingLeft()
    }

    fun userInitiatedRematch(index: Int) {
        if (index < 0 || index >= results.value.size) return
        val result = results.value[index].getOrNull() ?: return
        // The rematch picker only opens when there is more than one alternative, because with one
        // or none there is nothing else to choose.
        if (result.alternativeResults.size > 1) {
            itemIndexToRematch.value = RematchIndex(index)
        }
    }

    suspend fun acceptRematch(
        index: Int,
        selectedMatch: TMDBSearchResult,
    ) {
        if (index < 0 || index >= results.value.size || index >= beforeAfter.value.size) return
        val originalResult = results.value[index].getOrNull() ?: return

        statistics.recordRematch()
        analytics?.reportFeatureUsed("rematch", selectedMatch.title)

        val parsedTitle = originalResult.parsedInfo.title
        val originalMatch = matchInfoFrom(originalResult.chosenMatch)
        val overrideMatch = matchInfoFrom(selectedMatch)
        // The override is saved before the rematch is attempted, so it persists even if
        // rematchFile then fails.
        settings.saveUserRematch(
            UserRematchRecord(
                originalQueryTitle = parsedTitle,
                originalMatch = originalMatch,
                overrideMatch = overrideMatch,
            ),
        )

        // The row is captured before processing starts, so its id and URLs are still available to
        // rebuild the row if the engine call throws.
        val originalBeforeItem = beforeAfter.value[index]
        processing.value = true
        // The picker is dismissed before the suspending engine call, so it cannot be reopened for
        // the same row while the rematch runs.
        itemIndexToRematch.value = null

        try {
            val newResult =
                engine.rematchFile(
                    fileURL = originalResult.originalURL,
                    securityScope = originalResult.securityScopedURL,
                    selectedMatch = selectedMatch,
                    alternativeResults = originalResult.alternativeResults,
                )
            setResult(index, Result.success(newResult))
            // Anime takes precedence over the parsed media type when labelling the row.
            val mediaType = if (newResult.isAnime()) MediaType.anime else newResult.parsedInfo.mediaType
            updateRow(index) {
                BeforeAfterItem(
                    id = originalBeforeItem.id,
                    beforeURL = newResult.originalURL,
                    scopeURL = newResult.securityScopedURL,
                    afterURL = newResult.newURL,
                    outcome = BeforeAfterOutcome.renamed,
                    message = "Success (rematched).",
                    state = ProcessingState.ready,
                    mediaType = mediaType,
                    audioLanguages = newResult.audioLanguages,
                )
            }
        } catch (e: Exception) {
            // On failure the row keeps its original URLs and has no target. The result list keeps
            // the previous successful result.
            val errorItem =
                BeforeAfterItem(
                    id = originalBeforeItem.id,
                    beforeURL = originalBeforeItem.beforeURL,
                    scopeURL = originalBeforeItem.scopeURL,
                    afterURL = null,
                    outcome = BeforeAfterOutcome.failed,
                    message = "Rematch failed: ${FailedRowReason.text(e)}",
                    state = ProcessingState.ready,
                    mediaType = if (originalResult.isAnime()) MediaType.anime else originalResult.parsedInfo.mediaType,
                )
            updateRow(index) { errorItem }
            AppLogger.error("Rematch failed: ${desc(e)}")
        }

        // processing is reset after both the success and the failure path, but not if a
        // non-Exception throwable escapes.
        processing.value = false
    }

    fun userInitiatedManualMatch() {
        val info = getManualMatchableIndex() ?: return
        itemIndexToManuallyMatch.value = info
    }

    suspend fun acceptManualMatch(
        index: Int,
        parsedInfo: ParsedInfo,
        selectedMatch: TMDBSearchResult,
    ) {
        // Unlike rematch, only beforeAfter is bounds-checked, because the file URLs come from the
        // row rather than from an existing result.
        if (index < 0 || index >= beforeAfter.value.size) return
        val originalBeforeItem = beforeAfter.value[index]

        statistics.recordManualSearch()
        analytics?.reportFeatureUsed("manual_match", parsedInfo.title)

        // A manual match has no prior match to record, so originalMatch is null.
        settings.saveUserRematch(
            UserRematchRecord(
                originalQueryTitle = parsedInfo.title,
                originalMatch = null,
                overrideMatch = matchInfoFrom(selectedMatch),
            ),
        )

        processing.value = true
        itemIndexToManuallyMatch.value = null

        try {
            val newResult =
                engine.manualMatchFile(
                    fileURL = originalBeforeItem.beforeURL,
                    securityScope = originalBeforeItem.scopeURL,
                    originalInfo = parsedInfo,
                    selectedMatch = selectedMatch,
                )
            setResult(index, Result.success(newResult))
            val matchedMediaType =
                if (newResult.isAnime()) MediaType.anime else newResult.parsedInfo.mediaType
            updateRow(index) {
                BeforeAfterItem(
                    id = originalBeforeItem.id,
                    beforeURL = newResult.originalURL,
                    scopeURL = newResult.securityScopedURL,
                    afterURL = newResult.newURL,
                    outcome = BeforeAfterOutcome.renamed,
                    message = "Success (manual match).",
                    state = ProcessingState.ready,
                    mediaType = matchedMediaType,
                    audioLanguages = newResult.audioLanguages,
                )
            }
        } catch (e: Exception) {
            updateRow(index) {
                BeforeAfterItem(
                    id = originalBeforeItem.id,
                    beforeURL = originalBeforeItem.beforeURL,
                    scopeURL = originalBeforeItem.scopeURL,
                    afterURL = null,
                    outcome = BeforeAfterOutcome.failed,
                    message = "Manual match failed: ${FailedRowReason.text(e)}",
                    state = ProcessingState.ready,
                    mediaType = null,
                )
            }
            AppLogger.error("Manual match failed: ${desc(e)}")
        }
        processing.value = false
    }

    suspend fun searchForManualMatch(
        query: String,
        mediaKind: TMDBMediaKind,
    ): List<TMDBSearchResult> {
        // Each search query counts as a manual search here, and acceptManualMatch records one more
        // when a match is accepted.
        statistics.recordManualSearch()
        return engine.search(query, mediaKind)
    }
}

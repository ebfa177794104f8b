/*
 * Records a conflict group's outcome under one strategy, listing resolved and skipped files apart.
 */
package ai.zallavel.core.rename

import ai.zallavel.core.settings.ConflictResolutionStrategy

data class ResolutionResult(
    val originalConflict: ConflictGroup,
    val resolvedFiles: List<ResolvedFile>,
    val skippedFiles: List<ConflictingFile>,
    val strategy: ConflictResolutionStrategy
)

/*
 * Pairs a conflicting file with its new name and action, under a random default id.
 */
package ai.zallavel.core.rename

import java.util.UUID

data class ResolvedFile(
    val original: ConflictingFile,
    val newName: String,
    val action: ResolutionAction,
    val id: UUID = UUID.randomUUID()
)

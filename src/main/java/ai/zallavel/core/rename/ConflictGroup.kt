package ai.zallavel.core.rename

import java.util.UUID

/**
 * ConflictGroup
 *
 * A set of files that would be renamed to the same target name. Non-data class: equality and
 * hashing use the randomly generated `id` only.
 */
class ConflictGroup(
    val targetName: String,
    val files: List<ConflictingFile>,
    val differences: List<DifferenceType>
) {
    /**
     * A fresh id per instance, so two groups built from identical files and target name are never
     * equal; a set of groups never merges them.
     */
    val id: UUID = UUID.randomUUID()

    /**
     * Counts are strict lower bounds: 3 files is warning, 6 is high, 11 is critical; 0 to 2 files
     * are low.
     */
    val severity: ConflictSeverity
        get() = when {
            files.size > 10 -> ConflictSeverity.critical
            files.size > 5 -> ConflictSeverity.high
            files.size > 2 -> ConflictSeverity.warning
            else -> ConflictSeverity.low
        }

    val affectedCount: Int
        get() = files.size

    /**
     * Identity is the id alone, so targetName, files and differences play no part in equality or
     * hashing.
     */
    override fun equals(other: Any?): Boolean = other is ConflictGroup && other.id == id
    override fun hashCode(): Int = id.hashCode()
}

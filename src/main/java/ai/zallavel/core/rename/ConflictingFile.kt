/*
 * Pairs a file with its planned rename result and metadata, under a random per-instance UUID.
 */
package ai.zallavel.core.rename

import java.io.File
import java.util.UUID

class ConflictingFile(
    val url: File,
    val result: RenamerResult,
    val metadata: FileMetadata
) {
    val id: UUID = UUID.randomUUID()

    /**
     * Equality and hash use only the id, so two instances for the same file count as different.
     */
    override fun equals(other: Any?): Boolean {
        return other is ConflictingFile && other.id == id
    }

    override fun hashCode(): Int {
        return id.hashCode()
    }
}

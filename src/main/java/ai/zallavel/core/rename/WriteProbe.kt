package ai.zallavel.core.rename

import java.io.File
import java.nio.file.Files
import java.util.UUID

object WriteProbe {
    /**
     * Try to create and remove a file in [directory]. Returns true if writable;
     * false on failure (read-only mount, no permission, etc.).
     */
    fun canWrite(directory: File): Boolean {
        // A random UUID name avoids colliding with an existing file, which createFile would
        // reject.
        val probe = File(directory, ".orgo-write-test-${UUID.randomUUID()}")
        return try {
            Files.createFile(probe.toPath())
            true
        } catch (e: Exception) {
            false
        } finally {
            // Runs on success and failure; delete() on a file never created just returns false.
            probe.delete()
        }
    }
}

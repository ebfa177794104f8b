package ai.zallavel.core.rename

import java.nio.file.AccessDeniedException
import java.nio.file.FileSystemException
import java.nio.file.ReadOnlyFileSystemException

/** Error classification shared by the rename paths. */
internal object AppHelper {
    /**
     * Whether [error] (or a cause) is about access to the file system rather than the file's
     * content: denied access, a read-only volume, or a refused file operation. The second value
     * names what was found, for the log.
     */
    fun isFileAccessRelatedError(error: Throwable): Pair<Boolean, String> {
        var current: Throwable? = error
        // Walks the cause chain down to the root. Throwable.cause is null for a throwable that is
        // its own cause, so the loop ends.
        while (current != null) {
            when (current) {
                is AccessDeniedException -> return true to "accessDenied=${current.file}"
                is ReadOnlyFileSystemException -> return true to "readOnlyFileSystem"
                is SecurityException -> return true to "security=${current.message}"
                is FileSystemException -> {
                    // A null reason matches nothing, and the walk moves on to the cause.
                    val reason = current.reason?.lowercase() ?: ""
                    if ("denied" in reason || "permission" in reason || "read-only" in reason) {
                        return true to "fileSystem=${current.reason}"
                    }
                }
            }
            current = current.cause
        }
        // The log names the outermost error's type, not the root cause's.
        return false to "type=${error.javaClass.simpleName}"
    }
}

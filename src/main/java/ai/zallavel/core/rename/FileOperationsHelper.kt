package ai.zallavel.core.rename

import ai.zallavel.core.logging.AppLogger
import java.io.File
import java.io.IOException
import java.nio.file.Files

/** Folder creation for the move into the library. */
internal object FileOperationsHelper {
    data class CreateResult(val success: Boolean, val lastErrorMessage: String?)

    /**
     * Creates [path] and its parents, trying again after a short wait, since a network share or a
     * folder another program is creating at the same moment can refuse the first attempt.
     */
    fun createDirectoryWithRetry(path: String, operationName: String, attempts: Int = 3): CreateResult {
        var lastError: String? = null
        /**
         * With attempts at 0 or below nothing is tried, and the result is a failure with a null
         * message.
         */
        repeat(attempts) { attempt ->
            try {
                Files.createDirectories(File(path).toPath())
                // createDirectories also succeeds when the folder already exists.
                return CreateResult(true, null)
            } catch (e: IOException) {
                lastError = e.message ?: e.toString()
                AppLogger.warning("Could not create $operationName '$path' (attempt ${attempt + 1}): $lastError")
                // With 3 attempts this waits 200 ms, then 400 ms, with no wait after the last.
                // Thread.sleep blocks the calling thread.
                if (attempt < attempts - 1) Thread.sleep(200L * (attempt + 1))
            }
        }
        return CreateResult(false, lastError)
    }
}

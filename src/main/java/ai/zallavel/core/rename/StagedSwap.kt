package ai.zallavel.core.rename

import ai.zallavel.core.logging.AppLogger
import java.io.File
import java.nio.file.CopyOption
import java.nio.file.Files
import java.util.UUID

/**
 * Stage-first replacement swap: NEVER trash the original before the
 * replacement is safely staged.
 *
 * The replacement lands at a hidden staged name next to its final location
 * first; only then is the original handed to the [FileTrasher], and only then
 * is the replacement renamed into place. On failure past the destructive step
 * the error message tells the user exactly where their new file is.
 */
object StagedSwap {
    /**
     * Runs the stage-first swap and returns the new file's final location.
     * On a pre-destructive failure the [incoming] file is returned to its
     * original location and the original error propagates unchanged.
     *
     * @param incoming the fully prepared replacement (at its final content)
     * @param replacing the existing file being superseded
     * @param at the replacement's final location
     * @param trasher moves [replacing] out of the way
     */
    fun perform(incoming: File, replacing: File, at: File, trasher: FileTrasher): File {
        val parent = at.absoluteFile.parentFile
        // Hidden staging name in the destination's folder, keeping its extension.
        val staged = File(parent, ".orgo-incoming-${UUID.randomUUID().toString().uppercase()}.${at.swiftPathExtension}")
        // Staging must finish before anything destructive, so a failure here leaves both files
        // untouched.
        LockAwareMove.move(incoming, staged)
        if (PathRules.isWindowsHost) {
            // Hiding is best effort; the leading dot already hides the file on other hosts.
            runCatching { Files.setAttribute(staged.toPath(), "dos:hidden", true) }
        }
        try {
            trasher.trashItem(replacing) // the destructive step
        } catch (error: Exception) {
            // Pre-destructive failure: the original is untouched. Move the
            // staged file back to where it came from.
            try {
                LockAwareMove.move(staged, incoming)
            } catch (rollbackError: Exception) {
                // The staged path is reported because the file is now neither at incoming nor at
                // its final name.
                throw RenamerError.FileNotProcessable(
                    strandedMessage(
                        stagedAt = staged,
                        intendedName = at.name,
                        cause = "could not clear the file being replaced, and could not undo the staging either",
                    ),
                )
            }
            // The trasher's own error is rethrown, not wrapped, once the rollback succeeds.
            throw error
        }
        // Point of no return: the original has been trashed.
        return try {
            // From here on, a failure cannot restore the original, so the error names where the
            // staged file is.
            LockAwareMove.move(staged, at)
            if (PathRules.isWindowsHost) { // unhide the file now that it has its final name
                // A failure here is only logged, since the file is already at its final name.
                runCatching { Files.setAttribute(at.toPath(), "dos:hidden", false) }
                    .onFailure { AppLogger.warning("Could not clear the hidden flag on '${at.path}': ${it.message ?: it}") }
            }
            at
        } catch (error: Exception) {
            throw RenamerError.FileNotProcessable(
                strandedMessage(
                    stagedAt = staged,
                    intendedName = at.name,
                    cause = "the file being replaced was moved to the trash but the new one could not be renamed into place: ${localizedDescription(error)}",
                ),
            )
        }
    }

    fun strandedMessage(stagedAt: File, intendedName: String, cause: String): String =
        "The replacement could not be put in place. Your file is safe at " +
            "'${stagedAt.path}' — rename it to '$intendedName' to finish. ($cause)"

    internal fun localizedDescription(error: Throwable): String = error.message ?: error.toString()
}

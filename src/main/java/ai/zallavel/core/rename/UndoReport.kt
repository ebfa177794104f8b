/*
 * Turns the result of an undo, undo-all or redo attempt into the title and body of a user-facing
 * notification. `notification` counts the moved and failed items in an `UndoOutcome` and picks a
 * complete, failed or incomplete message. For failures it calls `reason`, which turns an exception
 * into a short message, often naming the last path component of the affected file.
 */
package ai.zallavel.core.rename

import java.io.File
import java.nio.file.AccessDeniedException
import java.nio.file.FileAlreadyExistsException
import java.nio.file.FileSystemException
import java.nio.file.NoSuchFileException

object UndoReport {
    enum class Action {
        undo,
        undoAll,
        redo;

        val displayName: String
            get() = when (this) {
                undo -> "Undo"
                undoAll -> "Undo All"
                redo -> "Redo"
            }

        val pastTense: String
            get() = when (this) {
                undo, undoAll -> "reverted"
                redo -> "redone"
            }
    }

    data class Notification(
        val title: String,
        val body: String,
        val isFailure: Boolean,
    )

    /** Build the result notification text for the attempted [Action]. */
    fun notification(action: Action, outcome: UndoOutcome): Notification {
        /**
         * For example, 3 moved and 2 failures give attempted = 5 and the body "Reverted 3 of 5
         * file(s)."
         */
        val attempted = outcome.moved.size + outcome.failures.size
        /**
         * Only the first failure is described; the "Unknown error" fallback applies only when
         * there are no failures, and that case takes the complete branch anyway.
         */
        val reason = outcome.failures.firstOrNull()?.let { reason(it) } ?: "Unknown error"
        return when {
            // Failures are checked before moved, so an outcome with nothing moved and nothing
            // failed reports "Complete" with 0 files.
            outcome.failures.isEmpty() -> Notification(
                title = "${action.displayName} Complete",
                body = "Successfully ${action.pastTense} ${outcome.moved.size} file(s).",
                isFailure = false,
            )
            outcome.moved.isEmpty() -> Notification(
                title = "${action.displayName} Failed",
                body = reason,
                isFailure = true,
            )
            else -> Notification(
                title = "${action.displayName} Incomplete",
                body = "${capitalized(action.pastTense)} " +
                    "${outcome.moved.size} of $attempted file(s). " +
                    "${outcome.failures.size} could not be moved and are unchanged, so you can try again. First reason: $reason",
                isFailure = true,
            )
        }
    }

    /** A short human-readable reason for [error]. */
    fun reason(error: Exception): String {
        // Stays empty unless the error is a FileSystemException that carries a file.
        val name = (error as? FileSystemException)?.file?.let { PathRules.lastComponent(it) } ?: ""
        return when {
            // The specific exception types come before the generic FileSystemException branch,
            // since they are its subclasses and would otherwise get only the raw reason.
            error is UndoError -> error.errorDescription
            error is FileAlreadyExistsException -> "An item named “$name” already exists in that location."
            error is NoSuchFileException ->
                UndoError.FileNotFound(error.file?.let(::File) ?: File(name)).errorDescription
            error is AccessDeniedException -> "You don’t have permission to move “$name”."
            // This sharing-violation check comes after the AccessDeniedException branch, so an
            // access-denied error gets the permission message even if it also matches here.
            PathRules.isSharingViolation(error) -> "“$name” is open in another app."
            error is FileSystemException -> error.reason ?: error.toString()
            else -> error.message ?: error.toString()
        }
    }

    // Lowercases every space-separated word and uppercases its first letter.
    private fun capitalized(value: String): String =
        value.split(" ").joinToString(" ") { part ->
            val lower = part.lowercase()
            // For example, "reverted" becomes "Reverted".
            lower.replaceFirstChar { it.uppercase() }
        }
}

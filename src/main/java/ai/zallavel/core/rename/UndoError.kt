package ai.zallavel.core.rename

import java.io.File

/**
 * Undo failures, with a description used as the exception message.
 */
sealed class UndoError : Exception() {
    /** The moved file no longer exists at the destination — cannot undo. */
    class FileNotFound(val url: File) : UndoError()
    /** The original directory could not be recreated for the undo move. */
    class CouldNotCreateDirectory(val url: File) : UndoError()

    /**
     * Exhaustive over the sealed subclasses, so a new case must add its text here or compilation
     * fails.
     */
    val errorDescription: String
        get() = when (this) {
            is FileNotFound -> "Could not perform undo because the file at ${url.path} no longer exists."
            is CouldNotCreateDirectory -> "Could not create the original directory at ${url.path} to undo the move."
        }

    /**
     * Overriding message makes getMessage and logging show the same text as errorDescription.
     */
    override val message: String get() = errorDescription
}

package ai.zallavel.core.rename

import java.io.File

sealed class RenamerError(message: String) : Exception(message) {
    /**
     * The message is never null for these subclasses, since each passes a string; the fallback
     * only satisfies the nullable type.
     */
    val errorDescription: String get() = message ?: ""

    class TmdbLookupFailed(val parsed: ParsedInfo) : RenamerError("Could not find a suitable match for this file.")
    /**
     * The kind defaults to OTHER, so only a caller that passes BELOW_MINIMUM_DURATION makes
     * isBelowMinimumDuration true.
     */
    class FileNotProcessable(val reason: String, val kind: Kind = Kind.OTHER) : RenamerError("File not processable: $reason") {
        enum class Kind { BELOW_MINIMUM_DURATION, OTHER }
        val isBelowMinimumDuration: Boolean get() = kind == Kind.BELOW_MINIMUM_DURATION
    }
    class SecurityScopeError(val url: File, val permission: String) : RenamerError("Could not get permission to $permission the file at ${url.path}. Try re-selecting the folder in Settings → Folders, or check System Settings → Privacy & Security → Files and Folders.")
    /**
     * The host check runs when each instance is built unless windows is passed in, which lets
     * callers pick the wording directly.
     */
    class PermissionRequired(val url: File, windows: Boolean = PathRules.isWindowsHost) : RenamerError(
        if (windows) "Windows won't let ZallaVel write to ${url.path}. " +
            "Check the folder isn't read-only and that your account can write to it " +
            "(Properties → Security), then try again."
        else "Write permission is required for the folder at ${url.path}. " +
            "Open Settings → Folders and re-select this directory to grant access.",
    )
    /**
     * The wording comes from fileInUseText, so it can be reused outside the exception.
     */
    class FileInUse(val filename: String) : RenamerError(fileInUseText(filename))

    /**
     * The resolved match could not be confirmed. Carries the reason and the parse.
     */
    class MatchVerificationFailed(val reason: String, val parsed: ParsedInfo) : RenamerError("Could not confirm a match: $reason")

    /**
     * The source was deleted before it could be moved, and nothing arrived in the library.
     * Distinct from [FileInUse], which means the source is still present but held open.
     */
    class SourceDeletedBeforeMove(val filename: String) : RenamerError("'$filename' was deleted before it could be organized, and nothing arrived in the library. The release is gone — request it again.")

    /** The source failed the playback check that runs before a move; the file stays where it is. */
    class PreRenameDurationCheckFailedError(message: String) : RenamerError(message)

    /** A directory could not be created or a file could not be reached for lack of access. */
    class FileSystemAccessError(message: String) : RenamerError(message)

    /** The media could not be read, so it is not moved into the library. */
    class MediaUnreadableError(message: String) : RenamerError(message)

    /** The file's running time does not match the matched content's. */
    class ContentDurationDiffersError(message: String) : RenamerError(message)

    /** A move that cannot be carried out as asked (for example onto itself). */
    class InvalidOperationError(message: String) : RenamerError(message)

    /** Any other failure while renaming, with the underlying error's text. */
    class ProcessingError(message: String) : RenamerError(message)
}

/**
 * Wording for a source that is held open by another program.
 */
internal fun fileInUseText(filename: String): String =
    "'$filename' is open in another program (a download client, Plex or antivirus), so Windows would not let ZallaVel move it. It will be tried again on the next scan."
